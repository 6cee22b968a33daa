/*
 * Shows the user's favorite lessons, grouped under their courses, and lets the user open a lesson
 * or remove it from the favorites. onCreate sends a GET to favoritedLessons through
 * JSONAsyncTask2, which turns the JSON reply into one flat arrayList (each course row followed by
 * its lesson rows) and binds it to a CorsiPreferitiAdapter. Opening a lesson runs load_corso, then
 * JSONAsyncTaskCorso (fills courseDetail), then JSONAsyncTask0 (checks access), and finally starts
 * a lesson screen or the purchase screen. Removing runs rimuoviLezione, then
 * SendsetFavoritedLesson, which calls aggiorna on success. The static Variabili.ripristino is set
 * to 2 whenever a lesson screen starts, and onResume then reloads the list once.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import time.com.pallesi.com.osmcorsi.object.Corso2;
import time.com.pallesi.com.osmcorsi.object.CourseDetail;
import time.com.pallesi.com.osmcorsi.object.Lessons;
import time.com.pallesi.com.osmcorsi.object.Partners;
import time.com.pallesi.com.osmcorsi.object.Tutors;

/**
 * The adapter gets this activity and calls back into aggiorna, load_corso, rimuoviLezione and
 * annullarimuoviLezione; the list, courseDetail and the tasks' results all live on the main
 * thread, since they are touched only from onPostExecute and lifecycle methods.
 */
public class CorsiPreferiti extends AppCompatActivity {
    ProgressBar pbar;
    /**
     * Language code read from the preferences and sent as the lang parameter of every request; if
     * the key was never saved it is null and the URLs carry the text "null".
     */
    String textlingua;
    /**
     * Built from the app assets, the current display metrics and configuration; used for localized
     * alert and toast strings and handed to the adapter.
     */
    Resources resources;
    SharedPreferences settings;
    /**
     * Flat list of course header rows and lesson rows, in server order; JSONAsyncTask2 replaces it
     * on every load.
     */
    ArrayList<Corso2> arrayList;
    RecyclerView mRecyclerView;
    /**
     * Course loaded most recently by JSONAsyncTaskCorso; JSONAsyncTask0 and onActivityResult both
     * read it, so it must be set before either runs.
     */
    CourseDetail courseDetail;
    public static final int REQUEST_ACQUISTO = 140;
    /**
     * Set only when JSONAsyncTask2 finishes, so aggiorna and annullarimuoviLezione depend on a
     * completed first load.
     */
    CorsiPreferitiAdapter mAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Private preferences file "OSM", the same name the language key is read from below.
        settings=getSharedPreferences("OSM", MODE_PRIVATE);

        textlingua=settings.getString(getString(R.string.lingua), null);
        Configuration conf = getResources().getConfiguration();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The Resources instance is built before setContentView and is kept for localized strings
        // used later by the tasks and the adapter.
        resources = new Resources(getAssets(), dm, conf);
        setContentView(R.layout.activity_corsi02);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Status bar colouring runs only above API 20, since setStatusBarColor exists from
        // Lollipop (API 21) onward.
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT_WATCH) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.whiteunderscore));
        }
        // The up arrow exists because of setDisplayHomeAsUpEnabled above; it is tinted black so it
        // shows on the toolbar.
        final Drawable navigationIcon = myToolbar.getNavigationIcon();
        navigationIcon.setColorFilter(getResources().getColor(R.color.colorblack), PorterDuff.Mode.SRC_ATOP);

        pbar=findViewById(R.id.progressBar);

        // GET request with the hashed key, user id and language in the query string; onResume
        // builds the same URL.
        String url= Variabili.url+"favoritedLessons?encryptedKey="+Variabili.md5("YOUR_API_KEY")+"&userID="+Variabili.userId+"&lang="+textlingua;
        // The activity is passed in so the task can give it to the adapter as its callback target.
        new JSONAsyncTask2(this).execute(url);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A value of 2 means a lesson screen was started from here; it is reset to 0 first so
        // later resumes do not reload again.
        if (Variabili.ripristino==2) {
            pbar=findViewById(R.id.progressBar);
            Variabili.ripristino=0;
            if (arrayList!=null) {
                // Only empties the old list; JSONAsyncTask2 then assigns a fresh list and a new
                // adapter.
                arrayList.clear();
            }
            String url= Variabili.url+"favoritedLessons?encryptedKey="+Variabili.md5("YOUR_API_KEY")+"&userID="+Variabili.userId+"&lang="+textlingua;
            new JSONAsyncTask2(this).execute(url);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the toolbar up arrow included, closes this screen.
        CorsiPreferiti.this.finish();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes the row position to the adapter's update; SendsetFavoritedLesson calls it for a
     * removed lesson and for its emptied course header.
     */
    public void aggiorna(int indice) {
        mAdapter.update(indice);
    }

    /**
     * indice_lezione is the lesson's position in the full lesson list of course corsoid; it
     * travels to both tasks as text and becomes an index into courseDetail's lessons.
     */
    public void load_corso(String corsoid, int indice_lezione) {
        Log.d("fix","indice lezione: "+indice_lezione);
        new JSONAsyncTaskCorso().execute(Variabili.url3 + "courseDetail?encryptedKey=" + Variabili.md5("YOUR_API_KEY") + "&userID=" + Variabili.userId + "&courseID=" + corsoid + "&lang=" + textlingua,String.valueOf(indice_lezione));
        return;
    }

    @Override
   protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 is the one used when JSONAsyncTask0 opens Appinpurchase; any other code,
        // a cancelled result or missing data is ignored.
        if (requestCode==10 && resultCode==RESULT_OK && data!=null ) {
            // The index comes back as a String extra; if it is absent, getStringExtra gives null
            // and Integer.valueOf throws NumberFormatException.
            int indice=Integer.valueOf(data.getStringExtra("indice"));
            Intent intent = null;
            // The lesson type picks the screen: "PDF" goes to Webviewpdf, "YouTube" goes to
            // Lezione and "Test" goes to TestActivity, the same mapping JSONAsyncTask0 uses.
            if (courseDetail.getListaLessons().get(indice).getType().equals("PDF")) {
                intent = new Intent(this, Webviewpdf.class);
            }
            if (courseDetail.getListaLessons().get(indice).getType().equals("YouTube")) {
                intent = new Intent(this, Lezione.class);
            }
            if (courseDetail.getListaLessons().get(indice).getType().equals("Test")) {
                intent = new Intent(this, TestActivity.class);
            }
            // Any other type opens nothing.
            if (intent == null) return;
            intent.putExtra("indice",Integer.valueOf(indice));
            // Uses courseDetail as left by the last JSONAsyncTaskCorso run, so the index must
            // point into that course's lessons.
            intent.putExtra("CourseDetail", (CourseDetail) courseDetail);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            // Makes onResume reload the favorites when the user comes back from the lesson.
            Variabili.ripristino = 2;
        }
    }

    /**
     * Redraws one row without touching the list or the server, bringing it back to how the data
     * still shows it.
     */
    public void annullarimuoviLezione(int position) {
        mAdapter.notifyItemChanged(position);
    }

    /**
     * Form body with type=no, meaning the lesson is removed from the favorites; the list and index
     * go to the task so it can tidy up the rows once the server agrees.
     */
    public void rimuoviLezione(String corsoid, String lezioneid, ArrayList<Corso2> arrayList, int indice) {
        String url= Variabili.url3+"setFavoritedLesson?";
        String post="encryptedKey="+Variabili.md5("YOUR_API_KEY")+"&lang="+textlingua+"&userID="+Variabili.userId+"&courseID="+corsoid+"&lessonID="+lezioneid+"&type=no";
        Log.d("fix",post);
        new SendsetFavoritedLesson("no",arrayList,indice).execute(url,post);
    }

    /**
     * POSTs a favorite change and, on a "success" reply of type "no", updates the removed lesson's
     * row and, if needed, its course header row. Execute it with the URL first and the form body
     * second.
     */
    public class SendsetFavoritedLesson extends AsyncTask<String, Void, String> {
        BufferedReader in = null;
        int error = 0;
        StringBuilder total;
        ImageView imageView;
        String caso;
        ArrayList<Corso2> corsiArr;
        int indice;

        private SendsetFavoritedLesson(String tipo, ArrayList<Corso2> arrayList, int indice) {
            this.caso=tipo;
            this.corsiArr=arrayList;
            this.indice=indice;
        }

        @Override
        protected String doInBackground(String... arg0) {
            // The arguments go to getPost2 in the order body, URL, the reverse of the execute
            // order.
            return Metodi.getPost2(arg0[1], arg0[0]);
        }

        @Override
        protected void onPostExecute(String results) {
            try {
                JSONObject jObj = new JSONObject(results);
                if (jObj.getString("response").equals("success")) {
                    // Only the "no" case is handled; any other caso with a success reply changes
                    // nothing on screen.
                    if (caso.equals("no")) {
                        aggiorna(indice);
                        // the course header right before the lesson goes too when no lesson of
                        // that course follows it
                        if (corsiArr.get(indice-1).getCategory()!=null && (indice==corsiArr.size() || corsiArr.get(indice).getCategory()!=null)) {
                            aggiorna(indice-1);
                        }
                    }
                } else {
                    // The server's response text is shown as the message under a localized
                    // "attention" title.
                    Metodi.getAlertRispostaServer(resources.getString(R.string.attenzione), jObj.getString("response"), CorsiPreferiti.this).show();
                }
            } catch (JSONException e) {
                // A reply that is not JSON, including an empty string, ends here with the generic
                // server error alert.
                e.printStackTrace();
                Metodi.getAlertErroreServer(CorsiPreferiti.this).show();
            }
        }
    }

    /**
     * Loads the full course detail for one lesson's course, then hands on to JSONAsyncTask0, which
     * checks the purchase. It stores the result in courseDetail for later use by onActivityResult.
     */
    public class JSONAsyncTaskCorso extends AsyncTask<String, Void, String> {
        BufferedReader in = null;
        int resCode = -1;
        int error = 0;
        OutputStream os = null;
        /**
         * Lesson position taken from arg0[1] in doInBackground and read again in onPostExecute.
         */
        String indice;
        String free;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected String doInBackground(String... arg0) {
            // Stays null unless the server answers 200, so any other status returns "" with error
            // still 0.
            StringBuilder total = null;
            try {
                String urlx=arg0[0];
                indice=arg0[1];
                URL url = new URL(urlx);
                URLConnection conn = url.openConnection();
                // A non-HTTP connection is flagged as an error and then rethrown into the
                // IOException handler below.
                if (!(conn instanceof HttpURLConnection)) {
                    error = 1;
                    throw new IOException("URL is not an Http URL");
                }
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                httpConn.setAllowUserInteraction(false);
                httpConn.setInstanceFollowRedirects(true);
                // Waits up to 8 s between reads and 10 s to connect; a timeout arrives as an
                // IOException and sets error.
                httpConn.setReadTimeout(8000);
                httpConn.setConnectTimeout(10000);
                httpConn.setRequestMethod("GET");
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);
                httpConn.connect();

                resCode = httpConn.getResponseCode();
                // A non-200 code such as 404 returns "" without setting error; onPostExecute then
                // fails on new JSONObject("") and shows the generic alert.
                if (resCode == HttpURLConnection.HTTP_OK) {
                    try {
                        in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    total = new StringBuilder();
                    String line;
                    if (in != null) {
                        try {
                            while ((line = in.readLine()) != null) {
                                total.append(line);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The reply is parsed as HTML and only the text of its body is kept, so JSON
                    // inside HTML markup and plain JSON both reduce to the JSON text. Runs of
                    // whitespace collapse to one space, also inside string values. The base URI
                    // affects only relative links.
                    Document doc = Jsoup.parse(total.toString(), "http://html.it/");
                    total = new StringBuilder(doc.select("body").text());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                error = 1;
            } catch (IOException e) {
                e.printStackTrace();
                error = 1;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error = 1;
                }
            }

            if (total!=null) {
                return total.toString();
            } else {
                return "";
            }

        }

        protected void onPostExecute(String results) {
            // error is 1 only for a bad URL, I/O failure or close failure; everything else goes to
            // JSON parsing.
            if (error == 0) {
                Log.d("fix",results);
                try {
                    JSONObject jObj = new JSONObject(results);
                    if (jObj.getString("response").equals("success")) {
                        JSONObject course=jObj.getJSONObject("course");

                        // A new object replaces the previous course on every successful load.
                        courseDetail =new CourseDetail();
                        courseDetail.setCourseID(course.getString("courseID"));
                        courseDetail.setCategoryID(course.getString("categoryID"));
                        courseDetail.setCategory(course.getString("category"));
                        courseDetail.setLevel(course.getString("level"));
                        courseDetail.setTitle(course.getString("title"));
                        courseDetail.setDescription(course.getString("description"));
                        courseDetail.setImage(course.getString("image"));
                        // Later compared with "Si" in JSONAsyncTask0 to let free courses through.
                        courseDetail.setFree(course.getString("free"));

                        JSONArray partners= course.getJSONArray("partners");
                        ArrayList<Partners> listapartner=new ArrayList<>();
                        // Each partner needs partnerID, url and image; a missing key throws
                        // JSONException and the whole load falls to the generic alert.
                        for (int i = 0; i < partners.length(); i++) {
                            JSONObject e = partners.getJSONObject(i);
                            Partners p=new Partners(e.getString("partnerID"),e.getString("url"),e.getString("image"));
                            listapartner.add(p);
                        }
                        courseDetail.setListaPartner(listapartner);

                        JSONArray tutors= course.getJSONArray("tutors");
                        ArrayList<Tutors> listatutor=new ArrayList<>();
                        for (int i = 0; i < tutors.length(); i++) {
                            JSONObject e = tutors.getJSONObject(i);
                            Tutors tutor=new Tutors(e.getString("tutorID"),e.getString("name"),e.getString("url"),e.getString("image"));
                            listatutor.add(tutor);
                        }
                        courseDetail.setListaTutors(listatutor);

                        JSONArray lessons= course.getJSONArray("lessons");
                        ArrayList<Lessons> listaLessons=new ArrayList<>();
                        for (int i = 0; i < lessons.length(); i++) {
                            JSONObject lezione = lessons.getJSONObject(i);
                            ArrayList<String> likes=new ArrayList<>();
                            JSONArray like_array=lezione.getJSONArray("likes");
                            // The likes array is copied value by value into a list of strings for
                            // each lesson.
                            for (int j=0;j<like_array.length();j++) {
                                likes.add(like_array.getString(j));
                            }
                            // Eight keys are read per lesson, and favorited is kept as text; the
                            // list order is the server order, which the index from load_corso
                            // refers to.
                            Lessons l=new Lessons(lezione.getString("lessonID"),lezione.getString("completed"),lezione.getString("title"),lezione.getString("description"),lezione.getString("type"),lezione.getString("url"),likes,lezione.getString("favorited"));
                            listaLessons.add(l);
                        }
                        courseDetail.setListaLessons(listaLessons);
                        // indice is a position in the full lesson list of the course just loaded,
                        // as passed in from load_corso. JSONAsyncTask0 checks the user's access
                        // to the course, then opens the lesson or the purchase screen.
                        Log.d("fix","carica: "+courseDetail.getListaLessons().get(Integer.valueOf(indice)).getTitle());
                        // Arguments by position: 0 URL, 1 hashed key, 2 user id, 4 course id and 5
                        // lesson index; doInBackground reads these.
                        new JSONAsyncTask0(CorsiPreferiti.this).execute(Variabili.url3 + "userForCourse", Variabili.md5("YOUR_API_KEY"), Variabili.userId, "prova", courseDetail.getCourseID(), indice);
                    } else {
                        // A reply that is not "success" is shown to the user, and no access check
                        // is made.
                        Metodi.getAlertRispostaServer(getString(R.string.attenzione), jObj.getString("response"), CorsiPreferiti.this).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Metodi.getAlertErroreServer(CorsiPreferiti.this).show();
                }
            } else {
                Metodi.getAlertErroreServer(CorsiPreferiti.this).show();
            }
        }
    }

    /**
     * POSTs a form to userForCourse to find out whether the user may open courseDetail's course,
     * then opens the lesson or Appinpurchase. Needs courseDetail to be filled before it runs.
     */
    class JSONAsyncTask0 extends AsyncTask<String, Void, String> {
        BufferedReader in = null;
        int resCode = -1;
        int error = 0;
        OutputStream os = null;
        String indice;
        String corsoid;
        CorsiPreferiti login;

        private JSONAsyncTask0(CorsiPreferiti corsiPreferiti) {
            super();
            this.login = corsiPreferiti;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected String doInBackground(String... arg0) {
            StringBuilder total = null;
            DataOutputStream dos = null;
            // Course id and lesson index are saved in fields because onPostExecute cannot see the
            // arguments.
            corsoid=arg0[4];
            indice=arg0[5];
            // deviceID is fixed in the body, and lang comes from the activity's textlingua.
            String postData="encryptedKey="+arg0[1]+"&userID="+arg0[2]+"&deviceID="+"prova"+"&courseID="+arg0[4]+"&lang="+textlingua;
            // Encoded as UTF-8 before the length is taken, so Content-Length counts bytes, not
            // characters: "è" counts as 2.
            byte[] postDataBytes = postData.getBytes(Charset.forName("UTF-8"));
            int postDataLength = postDataBytes.length;

            // Defined URL  where to send data
            URL url = null;
            try {
                url = new URL(arg0[0]);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }
            conn.setDoOutput(true);
            // Redirects are not followed for this POST, so a 3xx reply is read as it arrives.
            conn.setInstanceFollowRedirects(false);
            try {
                conn.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
            }
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            conn.setUseCaches(false);

            try {
                dos = new DataOutputStream(conn.getOutputStream()) ;
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // If the output stream could not be opened, nothing is written and the request
                // still goes on to read a reply.
                if (dos != null) dos.write(postDataBytes) ;
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            total = new StringBuilder();
            String line;
            if (in != null) {
                try {
                    while ((line = in.readLine()) != null) {
                        total.append(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Failures in this method do not set error, so an empty result reaches onPostExecute
            // and fails JSON parsing, which shows the toast.
            return total.toString();
        }

        protected void onPostExecute(String results) {
            if (error == 0) {
                try {
                    JSONObject jObj = new JSONObject(results);
                    // Parsed once for the extras, while the type checks below parse indice again.
                    int index=Integer.valueOf(indice);
                    // "success", or a free course ("Si"), opens the lesson directly. Any other
                    // response sends the user to Appinpurchase with the course details, under
                    // request code 10, and closes this screen.
                    if (jObj.getString("response").equals("success") || courseDetail.getFree().equals("Si")) {
                        Log.d("fix","utente abilitato corsoid: "+corsoid+ " indice: "+indice);
                        Intent intent = null;
                        if (courseDetail.getListaLessons().get(Integer.valueOf(indice)).getType().equals("PDF")) {
                            intent = new Intent(CorsiPreferiti.this, Webviewpdf.class);
                        }
                        if (courseDetail.getListaLessons().get(Integer.valueOf(indice)).getType().equals("YouTube")) {
                            intent = new Intent(CorsiPreferiti.this, Lezione.class);
                        }
                        if (courseDetail.getListaLessons().get(Integer.valueOf(indice)).getType().equals("Test")) {
                            intent = new Intent(CorsiPreferiti.this, TestActivity.class);
                        }
                        intent.putExtra("indice",Integer.valueOf(index));
                        intent.putExtra("CourseDetail", (CourseDetail)courseDetail);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                        // Makes onResume reload the favorites when the user comes back.
                        Variabili.ripristino = 2;
                    } else {
                        Intent intent = new Intent(CorsiPreferiti.this, Appinpurchase.class);
                        intent.putExtra("descrizione",courseDetail.getDescription());
                        intent.putExtra("image",courseDetail.getImage());
                        intent.putExtra("id",courseDetail.getCourseID());
                        intent.putExtra("CourseDetail", (CourseDetail)courseDetail);
                        intent.putExtra("corso",courseDetail.getTitle());
                        intent.putExtra("indice",index);
                        // The purchase screen is started for result with request code 10, matching
                        // the check in onActivityResult.
                        startActivityForResult(intent, 10);
                        finish();
                        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reached when the reply is not JSON or lacks "response"; the message comes
                    // from the localized resources.
                    Toast.makeText(getApplicationContext(), resources.getString(R.string.impossibilecontattareilserver), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), resources.getString(R.string.impossibilecontattareilserver), Toast.LENGTH_SHORT).show();
            }
        }


    }

    /**
     * Fetches the favorite courses and lessons, builds arrayList and binds a new adapter. Each
     * outcome (success, server refusal, bad JSON or network error) hides the progress bar and
     * binds an adapter.
     */
    public class JSONAsyncTask2 extends AsyncTask<String, Void, String> {
        BufferedReader in = null;
        int resCode = -1;
        int error = 0;
        OutputStream os = null;
        /**
         * Activity handed to the adapter as its callback target.
         */
        CorsiPreferiti cx;

        private JSONAsyncTask2(CorsiPreferiti corsiPreferiti) {
                cx=corsiPreferiti;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... arg0) {
            StringBuilder total = null;
            try {
                String urlx=arg0[0];
                // Same GET, HTML-stripping and empty-on-non-200 handling as JSONAsyncTaskCorso.
                Log.d("prova","url: "+urlx);
                URL url = new URL(urlx);
                URLConnection conn = url.openConnection();
                if (!(conn instanceof HttpURLConnection)) {
                    error = 1;
                    throw new IOException("URL is not an Http URL");
                }
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                httpConn.setAllowUserInteraction(false);
                httpConn.setInstanceFollowRedirects(true);
                httpConn.setReadTimeout(8000);
                httpConn.setConnectTimeout(10000);
                httpConn.setRequestMethod("GET");
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);
                httpConn.connect();

                resCode = httpConn.getResponseCode();
                if (resCode == HttpURLConnection.HTTP_OK) {
                    try {
                        in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    total = new StringBuilder();
                    String line;
                    if (in != null) {
                        try {
                            while ((line = in.readLine()) != null) {
                                total.append(line);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                   // Only the text of the HTML body is kept, with whitespace runs collapsed.
                   Document doc = Jsoup.parse(total.toString(), "http://html.it/");
                   total = new StringBuilder(doc.select("body").text());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                error = 1;
            } catch (IOException e) {
                e.printStackTrace();
                error = 1;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error = 1;
                }
            }

            if (total!=null) {
                return total.toString();
            } else {
                return "";
            }

        }

        protected void onPostExecute(String results) {
            JSONObject jObj = null;
            // Hidden first, because every branch below ends the loading.
            pbar.setVisibility(View.INVISIBLE);
            JSONArray corsi;
            // A fresh list is assigned before parsing, so a failure part way leaves the rows
            // already added, and the catch branch shows them.
            arrayList=new ArrayList<>();
            JSONArray lezioni;
            if (error == 0) {
                try {
                    jObj = new JSONObject(results);
                    Log.d("fix",results);
                    String response = jObj.getString("response");
                    if (response.equals("success")) {
                        corsi = jObj.getJSONArray("courses");
                        for (int i = 0; i < corsi.length(); i++) {
                            JSONObject e = corsi.getJSONObject(i);
                            // The course field is read as text and parsed again into its own
                            // object.
                            JSONObject course=new JSONObject(e.getString("course"));
                            // Header row: the six-argument constructor marks a course entry, which
                            // the removal check recognizes by a non-null category.
                            Corso2 corso = new Corso2(course.getString("courseID"),
                                    course.getString("categoryID"),
                                    course.getString("category"),
                                    course.getString("level"),
                                    course.getString("title"),
                                    course.getString("image"));
                            arrayList.add(corso);
                            lezioni=e.getJSONArray("lessons");
                            // Each course's lesson labels start again at 1: the second lesson of
                            // any course shows "2. ".
                            for (int j=0;j<lezioni.length();j++) {
                                JSONObject l = lezioni.getJSONObject(j);
                                String lessonid=l.getString("lessonID");
                                String titolo=l.getString("title");
                                String favorite=l.getString("favorite");
                                int indice=l.getInt("index");
                                // The last argument is the lesson's index as sent by the server,
                                // not its position in this list.
                                Corso2 c =new Corso2(lessonid,titolo,favorite,course.getString("courseID"),String.valueOf(j+1)+". ",indice);
                                arrayList.add(c);
                            }
                        }
                        // The view setup is the same in every branch, so the list is always bound
                        // to a fresh adapter and LinearLayoutManager.
                        mRecyclerView = findViewById(R.id.recycler_view);
                        mAdapter = new CorsiPreferitiAdapter(arrayList,cx,textlingua,resources);
                        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
                        mRecyclerView.setLayoutManager(mLayoutManager);
                        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                        mRecyclerView.setAdapter(mAdapter);
                    } else {
                        // Server refusal: its response text is shown, and the list stays empty
                        // because nothing was parsed.
                        pbar.setVisibility(View.INVISIBLE);
                        Metodi.getAlertRispostaServer(resources.getString(R.string.attenzione), response, CorsiPreferiti.this).show();
                        mRecyclerView = findViewById(R.id.recycler_view);
                        mAdapter = new CorsiPreferitiAdapter(arrayList,cx,textlingua,resources);
                        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
                        mRecyclerView.setLayoutManager(mLayoutManager);
                        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                        mRecyclerView.setAdapter(mAdapter);
                    }
               } catch (JSONException e) {
                    // Bad JSON: courses parsed before the failure stay in the list and are shown
                    // under the error alert.
                    e.printStackTrace();
                    Log.d("fix","errore: "+e.toString());
                    Metodi.getAlertErroreServer(CorsiPreferiti.this).show();
                    mRecyclerView = findViewById(R.id.recycler_view);
                    mAdapter = new CorsiPreferitiAdapter(arrayList,cx,textlingua,resources);
                    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
                    mRecyclerView.setLayoutManager(mLayoutManager);
                    mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                    mRecyclerView.setAdapter(mAdapter);
                }
            } else {
                // Network or HTTP failure: the generic alert shows, with an empty list behind it.
                pbar.setVisibility(View.INVISIBLE);
                Metodi.getAlertErroreServer(CorsiPreferiti.this).show();
                mRecyclerView = findViewById(R.id.recycler_view);
                mAdapter = new CorsiPreferitiAdapter(arrayList,cx,textlingua,resources);
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
                mRecyclerView.setLayoutManager(mLayoutManager);
                mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                mRecyclerView.setAdapter(mAdapter);
            }
        }
    }
}
