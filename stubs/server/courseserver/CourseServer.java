// A stand-in for the app's course server, which can't be had here. It implements the contract in
// shared/API.md on 127.0.0.1, with data seeded from stubs/seed.json and every change kept in
// memory, per user, for as long as the server runs. Tests and the launcher point Variabili.url
// and Variabili.url3 at url().
package courseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CourseServer {

    static final String SEED = "stubs/seed.json";
    static final String IMAGE = "stubs/image.png";
    static final String SUCCESS = "success";
    static final String RESTORED = "Stato lezione ripristinato";

    // ---- the catalogue, as loaded from the seed ----

    static final class Category {
        String id;
        Object name;                       // a string, or {"it":…, "en":…}
        final List<Course> courses = new ArrayList<>();
    }

    static final class Course {
        String id, level, free, image;
        Object title, description;
        Category category;
        final List<JSONObject> partners = new ArrayList<>();
        final List<JSONObject> tutors = new ArrayList<>();
        final List<Lesson> lessons = new ArrayList<>();
    }

    static final class Lesson {
        String id, type, url;
        Object title, description;
        Course course;
        final Set<String> likes = new LinkedHashSet<>();
        JSONObject test;                   // only for type "Test"
    }

    static final class User {
        String id, name, surname, mail, password;
        final Set<String> favorites = new LinkedHashSet<>();   // lesson ids
        final Set<String> completed = new LinkedHashSet<>();   // lesson ids
        final Set<String> purchases = new LinkedHashSet<>();   // course ids or "allCourses"
    }

    private final Object lock = new Object();
    private final List<Category> categories = new ArrayList<>();
    private final Map<String, Course> courses = new LinkedHashMap<>();
    private final Map<String, Lesson> lessons = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<JSONObject> banner = new ArrayList<>();

    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> outbox = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> uploads = Collections.synchronizedList(new ArrayList<>());

    private final SecureRandom random = new SecureRandom();
    private final byte[] png;
    private HttpServer http;
    private ExecutorService pool;
    private String base;

    private CourseServer(JSONObject seed, byte[] png) throws JSONException {
        this.png = png;
        load(seed);
    }

    // ---- public API ----

    /** Loads stubs/seed.json and stubs/image.png from the working directory and starts listening. */
    public static CourseServer start() {
        try {
            JSONObject seed = new JSONObject(read(Paths.get(SEED)));
            byte[] png = Files.readAllBytes(Paths.get(IMAGE));
            CourseServer server = new CourseServer(seed, png);
            server.listen();
            server.resolveUrls();
            return server;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("course server could not start: " + e, e);
        }
    }

    /** The base url, ending in "/", e.g. http://127.0.0.1:PORT/. */
    public String url() {
        return base;
    }

    /** Mails "sent" so far, each as "mail password". */
    public List<String> outbox() {
        synchronized (outbox) {
            return new ArrayList<>(outbox);
        }
    }

    /** The last password mailed to this address, or null. */
    public String lastPassword(String mail) {
        String prefix = mail.trim().toLowerCase(Locale.ROOT) + " ";
        synchronized (outbox) {
            for (int i = outbox.size() - 1; i >= 0; i--) {
                if (outbox.get(i).startsWith(prefix)) return outbox.get(i).substring(prefix.length());
            }
        }
        return null;
    }

    /** Every request so far: "METHOD /path?query" followed by " body" when there is a body. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The accepted uploadTest.php bodies, in order. */
    public List<JSONObject> uploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    /** Runs the server until the process is ended. */
    // ---- HTTP ----

    private void listen() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "course-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
            String query = uri.getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(method + " " + path + (query != null ? "?" + query : "")
                    + (body.isEmpty() ? "" : " " + body));

            String name = path.startsWith("/") ? path.substring(1) : path;
            if (name.equals("image.png")) {
                send(ex, 200, "image/png", png);
                return;
            }
            if (name.startsWith("pdf/") && name.endsWith(".pdf")) {
                String title = pdfTitle(name);
                if (title == null) sendJson(ex, 404, message("Unknown file"));
                else send(ex, 200, "application/pdf", pdf(title));
                return;
            }

            Map<String, String> p = new LinkedHashMap<>();
            form(query, p);
            JSONObject json = null;
            if (name.equals("uploadTest.php")) {
                try {
                    json = new JSONObject(body);
                } catch (JSONException e) {
                    json = null;
                }
            } else {
                form(body, p);
            }
            JSONObject reply;
            synchronized (lock) {
                reply = route(name, p, json);
            }
            if (reply == null) sendJson(ex, 404, message("Unknown endpoint"));
            else sendJson(ex, 200, reply);
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, message("Server error"));
        } finally {
            ex.close();
        }
    }

    private JSONObject route(String name, Map<String, String> p, JSONObject json) throws JSONException {
        switch (name) {
            case "categories": return categories(p);
            case "coursesForCategory": return coursesForCategory(p);
            case "courseDetail": return courseDetail(p);
            case "getBanner": return getBanner();
            case "likeDislikeLesson": return likeDislikeLesson(p);
            case "setFavoritedLesson": return setFavoritedLesson(p);
            case "completedLesson": return completedLesson(p);
            case "favoritedLessons": return favoritedLessons(p);
            case "authenticateUser": return authenticateUser(p);
            case "registrateUser": return registrateUser(p);
            case "forgotPassword": return forgotPassword(p);
            case "purchasedCourses": return purchasedCourses(p);
            case "userForCourse": return userForCourse(p);
            case "validatePurchase": return validatePurchase(p);
            case "testDetail": return testDetail(p);
            case "uploadTest.php": return uploadTest(json);
            default: return null;
        }
    }

    // ---- catalogue ----

    private JSONObject categories(Map<String, String> p) throws JSONException {
        String lang = lang(p);
        int[] range = range(p);
        if (range == null) return message("Invalid range");
        JSONArray list = new JSONArray();
        for (int i = Math.max(0, range[0]); i <= range[1] && i < categories.size(); i++) {
            for (Course c : categories.get(i).courses) {
                JSONObject o = new JSONObject();
                o.put("categoryID", c.category.id);
                o.put("category", text(c.category.name, lang));
                o.put("courseID", c.id);
                o.put("level", c.level);
                o.put("title", text(c.title, lang));
                o.put("description", text(c.description, lang));
                o.put("image", c.image);
                o.put("free", c.free);
                list.put(o);
            }
        }
        JSONObject r = success();
        r.put("totalCategories", String.valueOf(categories.size()));
        r.put("courses", list);
        return r;
    }

    private JSONObject coursesForCategory(Map<String, String> p) throws JSONException {
        String lang = lang(p);
        Category cat = null;
        for (Category c : categories) if (c.id.equals(p.get("categoryID"))) cat = c;
        if (cat == null) return message("Unknown category");
        int[] range = range(p);
        if (range == null) return message("Invalid range");
        JSONArray list = new JSONArray();
        for (int i = Math.max(0, range[0]); i <= range[1] && i < cat.courses.size(); i++) {
            Course c = cat.courses.get(i);
            JSONObject o = new JSONObject();
            o.put("title", text(c.title, lang));
            o.put("level", c.level);
            o.put("description", text(c.description, lang));
            o.put("free", c.free);
            o.put("courseID", c.id);
            o.put("image", c.image);
            list.put(o);
        }
        JSONObject r = success();
        r.put("totalCourses", cat.courses.size());
        r.put("courses", list);
        return r;
    }

    private JSONObject courseDetail(Map<String, String> p) throws JSONException {
        String lang = lang(p);
        Course c = courses.get(p.get("courseID"));
        if (c == null) return message("Unknown course");
        User u = users.get(p.get("userID"));
        JSONObject o = new JSONObject();
        o.put("courseID", c.id);
        o.put("categoryID", c.category.id);
        o.put("category", text(c.category.name, lang));
        o.put("level", c.level);
        o.put("title", text(c.title, lang));
        o.put("description", text(c.description, lang));
        o.put("image", c.image);
        o.put("free", c.free);
        JSONArray partners = new JSONArray();
        for (JSONObject x : c.partners) partners.put(new JSONObject(x.toString()));
        o.put("partners", partners);
        JSONArray tutors = new JSONArray();
        for (JSONObject x : c.tutors) tutors.put(new JSONObject(x.toString()));
        o.put("tutors", tutors);
        JSONArray list = new JSONArray();
        for (Lesson l : c.lessons) {
            JSONObject lo = new JSONObject();
            lo.put("lessonID", l.id);
            lo.put("completed", u != null && u.completed.contains(l.id) ? "Si" : "No");
            lo.put("title", text(l.title, lang));
            lo.put("description", text(l.description, lang));
            lo.put("type", l.type);
            lo.put("url", l.url);
            JSONArray likes = new JSONArray();
            for (String id : l.likes) likes.put(id);
            lo.put("likes", likes);
            lo.put("favorited", u != null && u.favorites.contains(l.id) ? "yes" : "no");
            list.put(lo);
        }
        o.put("lessons", list);
        JSONObject r = success();
        r.put("course", o);
        return r;
    }

    private JSONObject getBanner() throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject b : banner) list.put(new JSONObject(b.toString()));
        JSONObject r = success();
        r.put("banner", list);
        return r;
    }

    // ---- per-user lesson state ----

    private JSONObject likeDislikeLesson(Map<String, String> p) throws JSONException {
        User u = users.get(p.get("userID"));
        if (u == null) return message("Unknown user");
        Lesson l = lesson(p);
        if (l == null) return message("Unknown lesson");
        String type = p.get("type");
        if ("like".equals(type)) l.likes.add(u.id);
        else if ("dislike".equals(type)) l.likes.remove(u.id);
        else return message("Unknown type");
        return success();
    }

    private JSONObject setFavoritedLesson(Map<String, String> p) throws JSONException {
        User u = users.get(p.get("userID"));
        if (u == null) return message("Unknown user");
        Lesson l = lesson(p);
        if (l == null) return message("Unknown lesson");
        String type = p.get("type");
        if ("yes".equals(type)) u.favorites.add(l.id);
        else if ("no".equals(type)) u.favorites.remove(l.id);
        else return message("Unknown type");
        return success();
    }

    private JSONObject completedLesson(Map<String, String> p) throws JSONException {
        User u = users.get(p.get("userID"));
        if (u == null) return message("Unknown user");
        Lesson l = lesson(p);
        if (l == null) return message("Unknown lesson");
        if (u.completed.remove(l.id)) return message(RESTORED);
        u.completed.add(l.id);
        return success();
    }

    private JSONObject favoritedLessons(Map<String, String> p) throws JSONException {
        String lang = lang(p);
        User u = users.get(p.get("userID"));
        JSONArray list = new JSONArray();
        for (Course c : courses.values()) {
            JSONArray ls = new JSONArray();
            for (int i = 0; i < c.lessons.size(); i++) {
                Lesson l = c.lessons.get(i);
                if (u == null || !u.favorites.contains(l.id)) continue;
                JSONObject lo = new JSONObject();
                lo.put("lessonID", l.id);
                lo.put("title", text(l.title, lang));
                lo.put("favorite", "yes");
                lo.put("index", i + 1);
                ls.put(lo);
            }
            if (ls.length() == 0) continue;
            JSONObject co = new JSONObject();
            co.put("courseID", c.id);
            co.put("categoryID", c.category.id);
            co.put("category", text(c.category.name, lang));
            co.put("level", c.level);
            co.put("title", text(c.title, lang));
            co.put("image", c.image);
            JSONObject entry = new JSONObject();
            entry.put("course", co);
            entry.put("lessons", ls);
            list.put(entry);
        }
        JSONObject r = success();
        r.put("courses", list);
        return r;
    }

    // ---- users ----

    private JSONObject authenticateUser(Map<String, String> p) throws JSONException {
        User u = userByMail(p.get("mail"));
        if (u == null) return message("Unknown mail");
        if (!u.password.equals(p.get("password"))) return message("Wrong password");
        JSONObject r = success();
        r.put("userID", u.id);
        r.put("mail", u.mail);
        return r;
    }

    private JSONObject registrateUser(Map<String, String> p) throws JSONException {
        String mail = p.get("mail") == null ? "" : p.get("mail").trim();
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return message("Invalid mail");
        if (userByMail(mail) != null) return message("Mail already registered");
        int next = 1;
        for (String id : users.keySet()) {
            try {
                next = Math.max(next, Integer.parseInt(id) + 1);
            } catch (NumberFormatException ignored) {
                // non-numeric ids do not take part in numbering
            }
        }
        User u = new User();
        u.id = String.valueOf(next);
        u.name = p.getOrDefault("name", "");
        u.surname = p.getOrDefault("surname", "");
        u.mail = mail;
        u.password = newPassword();
        users.put(u.id, u);
        mail(u);
        return success();
    }

    private JSONObject forgotPassword(Map<String, String> p) throws JSONException {
        User u = userByMail(p.get("mail"));
        if (u == null) return message("Unknown mail");
        u.password = newPassword();
        mail(u);
        return success();
    }

    // ---- purchases ----

    private JSONObject purchasedCourses(Map<String, String> p) throws JSONException {
        String lang = lang(p);
        User u = users.get(p.get("userID"));
        JSONArray list = new JSONArray();
        for (Course c : courses.values()) {
            if (!"No".equals(c.free)) continue;
            JSONObject o = new JSONObject();
            o.put("courseID", c.id);
            o.put("title", text(c.title, lang));
            o.put("description", text(c.description, lang));
            o.put("image", c.image);
            o.put("purchased", owns(u, c.id) ? "Si" : "no");
            list.put(o);
        }
        JSONObject r = success();
        r.put("courses", list);
        return r;
    }

    private JSONObject userForCourse(Map<String, String> p) throws JSONException {
        User u = users.get(p.get("userID"));
        if (u == null) return message("Unknown user");
        if (!courses.containsKey(p.get("courseID"))) return message("Unknown course");
        return owns(u, p.get("courseID")) ? success() : message("Course not purchased");
    }

    private JSONObject validatePurchase(Map<String, String> p) throws JSONException {
        User u = users.get(p.get("userID"));
        if (u == null) return message("Unknown user");
        String id = p.get("courseID");
        if (!"allCourses".equals(id) && !courses.containsKey(id)) return message("Unknown course");
        u.purchases.add(id);
        return success();
    }

    // ---- tests ----

    private JSONObject testDetail(Map<String, String> p) throws JSONException {
        String lang = lang(p);
        Lesson l = lessons.get(p.get("lessonID"));
        if (l == null || l.test == null) return message("Unknown test");
        JSONObject t = new JSONObject();
        t.put("testID", l.test.getString("testID"));
        t.put("lessonID", l.id);
        JSONArray qs = new JSONArray();
        JSONArray src = l.test.getJSONArray("questions");
        for (int i = 0; i < src.length(); i++) {
            JSONObject sq = src.getJSONObject(i);
            JSONObject q = new JSONObject();
            q.put("questionID", sq.getString("questionID"));
            q.put("question", text(sq.get("question"), lang));
            JSONArray as = new JSONArray();
            JSONArray sa = sq.getJSONArray("answers");
            for (int j = 0; j < sa.length(); j++) {
                JSONObject a = new JSONObject();
                a.put("answerID", sa.getJSONObject(j).getString("answerID"));
                a.put("text", text(sa.getJSONObject(j).get("text"), lang));
                as.put(a);
            }
            q.put("answers", as);
            q.put("rightAnswer", sq.getString("rightAnswer"));
            qs.put(q);
        }
        t.put("questions", qs);
        JSONObject r = success();
        r.put("test", t);
        return r;
    }

    private JSONObject uploadTest(JSONObject json) throws JSONException {
        if (json == null) return message("Invalid request");
        if (!users.containsKey(json.optString("userID", null))) return message("Unknown user");
        JSONObject test = json.optJSONObject("test");
        if (test == null || test.optJSONArray("questions") == null) return message("Invalid test");
        Lesson l = lessons.get(test.optString("lessonID", null));
        if (l == null || l.test == null) return message("Unknown test");
        uploads.add(json);
        return success();
    }

    // ---- helpers ----

    private Lesson lesson(Map<String, String> p) {
        Lesson l = lessons.get(p.get("lessonID"));
        if (l == null || !l.course.id.equals(p.get("courseID"))) return null;
        return l;
    }

    private User userByMail(String mail) {
        if (mail == null) return null;
        for (User u : users.values()) if (u.mail.equalsIgnoreCase(mail.trim())) return u;
        return null;
    }

    private static boolean owns(User u, String courseID) {
        return u != null && (u.purchases.contains(courseID) || u.purchases.contains("allCourses"));
    }

    private String newPassword() {
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private void mail(User u) {
        String entry = u.mail.toLowerCase(Locale.ROOT) + " " + u.password;
        outbox.add(entry);
        System.out.println("[course server] mail to " + u.mail + ": your password is " + u.password);
    }

    private static String lang(Map<String, String> p) {
        return "en".equals(p.get("lang")) ? "en" : "it";
    }

    /** Inclusive from/to, or null when either is not a number. */
    private static int[] range(Map<String, String> p) {
        try {
            return new int[]{Integer.parseInt(p.get("from").trim()), Integer.parseInt(p.get("to").trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A plain string, or the lang entry of an {"it":…, "en":…} object (Italian when missing). */
    private static String text(Object v, String lang) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.has(lang)) return o.optString(lang);
            return o.optString("it");
        }
        return v == null || v == JSONObject.NULL ? "" : v.toString();
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("response", SUCCESS);
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("response", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Splits a query or form body; values are URL-decoded when they can be, else kept raw. */
    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    private static void sendJson(HttpExchange ex, int code, JSONObject o) throws IOException {
        // Several replies go through Jsoup's body text: keep '<', '>' and '&' out of the markup by
        // escaping them (they can only occur inside JSON strings, so this stays the same JSON).
        String s = o.toString().replace("<", "\\u003c").replace(">", "\\u003e").replace("&", "\\u0026");
        send(ex, code, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    // ---- seed ----

    private void load(JSONObject seed) throws JSONException {
        Map<String, JSONObject> partners = new LinkedHashMap<>();
        JSONArray pa = seed.optJSONArray("partners");
        for (int i = 0; pa != null && i < pa.length(); i++) {
            JSONObject s = pa.getJSONObject(i);
            JSONObject o = new JSONObject();
            o.put("partnerID", s.getString("partnerID"));
            o.put("url", s.getString("url"));
            o.put("image", "");                 // filled in once the base url is known
            o.put("imageSeed", s.optString("image", "image.png"));
            partners.put(s.getString("partnerID"), o);
        }
        Map<String, JSONObject> tutors = new LinkedHashMap<>();
        JSONArray ta = seed.optJSONArray("tutors");
        for (int i = 0; ta != null && i < ta.length(); i++) {
            JSONObject s = ta.getJSONObject(i);
            JSONObject o = new JSONObject();
            o.put("tutorID", s.getString("tutorID"));
            o.put("name", s.getString("name"));
            o.put("url", s.getString("url"));
            o.put("image", "");
            o.put("imageSeed", s.optString("image", "image.png"));
            tutors.put(s.getString("tutorID"), o);
        }
        JSONArray ba = seed.optJSONArray("banner");
        for (int i = 0; ba != null && i < ba.length(); i++) {
            JSONObject s = ba.getJSONObject(i);
            JSONObject o = new JSONObject();
            o.put("image", s.optString("image", "image.png"));
            o.put("url", s.getString("url"));
            banner.add(o);
        }
        JSONArray ca = seed.getJSONArray("categories");
        for (int i = 0; i < ca.length(); i++) {
            JSONObject sc = ca.getJSONObject(i);
            Category cat = new Category();
            cat.id = sc.getString("categoryID");
            cat.name = sc.get("category");
            categories.add(cat);
            JSONArray cs = sc.getJSONArray("courses");
            for (int j = 0; j < cs.length(); j++) {
                JSONObject s = cs.getJSONObject(j);
                Course c = new Course();
                c.id = s.getString("courseID");
                c.category = cat;
                c.level = s.getString("level");
                c.free = s.getString("free");
                c.title = s.get("title");
                c.description = s.get("description");
                c.image = s.optString("image", "image.png");
                JSONArray ps = s.optJSONArray("partners");
                for (int k = 0; ps != null && k < ps.length(); k++) c.partners.add(ref(partners, ps.getString(k), "partner"));
                JSONArray ts = s.optJSONArray("tutors");
                for (int k = 0; ts != null && k < ts.length(); k++) c.tutors.add(ref(tutors, ts.getString(k), "tutor"));
                JSONArray ls = s.getJSONArray("lessons");
                for (int k = 0; k < ls.length(); k++) {
                    JSONObject sl = ls.getJSONObject(k);
                    Lesson l = new Lesson();
                    l.id = sl.getString("lessonID");
                    l.course = c;
                    l.type = sl.getString("type");
                    l.title = sl.get("title");
                    l.description = sl.get("description");
                    l.url = sl.optString("url", "");
                    JSONArray likes = sl.optJSONArray("likes");
                    for (int m = 0; likes != null && m < likes.length(); m++) l.likes.add(likes.getString(m));
                    l.test = sl.optJSONObject("test");
                    if (lessons.put(l.id, l) != null) throw new JSONException("duplicate lessonID " + l.id);
                    c.lessons.add(l);
                }
                if (courses.put(c.id, c) != null) throw new JSONException("duplicate courseID " + c.id);
                cat.courses.add(c);
            }
        }
        JSONArray ua = seed.optJSONArray("users");
        for (int i = 0; ua != null && i < ua.length(); i++) {
            JSONObject s = ua.getJSONObject(i);
            User u = new User();
            u.id = s.getString("userID");
            u.name = s.optString("name", "");
            u.surname = s.optString("surname", "");
            u.mail = s.getString("mail");
            u.password = s.getString("password");
            strings(s.optJSONArray("favorites"), u.favorites);
            strings(s.optJSONArray("completed"), u.completed);
            strings(s.optJSONArray("purchases"), u.purchases);
            users.put(u.id, u);
        }
    }

    /** Makes the seed's relative image and file urls absolute on this server's base url. */
    private void resolveUrls() throws JSONException {
        synchronized (lock) {
            for (JSONObject b : banner) b.put("image", absolute(b.getString("image")));
            for (Course c : courses.values()) {
                c.image = absolute(c.image);
                List<JSONObject> people = new ArrayList<>(c.partners);
                people.addAll(c.tutors);
                for (JSONObject o : people) {
                    if (o.has("imageSeed")) {
                        o.put("image", absolute(o.getString("imageSeed")));
                        o.remove("imageSeed");
                    }
                }
                for (Lesson l : c.lessons) if (!l.url.isEmpty()) l.url = absolute(l.url);
            }
        }
    }

    private String absolute(String url) {
        if (url == null || url.isEmpty()) url = "image.png";
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        return base + (url.startsWith("/") ? url.substring(1) : url);
    }

    /** The title of the PDF lesson served at this path, or null when there is none. */
    private String pdfTitle(String name) {
        synchronized (lock) {
            for (Lesson l : lessons.values()) {
                if ("PDF".equals(l.type) && l.url.equals(base + name)) return text(l.title, "it");
            }
        }
        return null;
    }

    /** A one-page PDF showing the title. */
    private static byte[] pdf(String title) {
        StringBuilder t = new StringBuilder();
        for (char ch : title.toCharArray()) {
            if (ch == '(' || ch == ')' || ch == '\\') t.append('\\').append(ch);
            else if (ch >= 32 && ch < 127) t.append(ch);
            else t.append('?');
        }
        String content = "BT /F1 20 Tf 72 720 Td (" + t + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                + " /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) out.append(String.format(Locale.ROOT, "%010d 00000 n \n", off));
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\n")
            .append("startxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static JSONObject ref(Map<String, JSONObject> from, String id, String what) throws JSONException {
        JSONObject o = from.get(id);
        if (o == null) throw new JSONException("unknown " + what + " " + id);
        return o;
    }

    private static void strings(JSONArray a, Set<String> into) throws JSONException {
        for (int i = 0; a != null && i < a.length(); i++) into.add(a.getString(i));
    }
}
