/*
 * Turns push messages into screens. A course message re-reads the user id and language from the
 * OSM preferences and copies the user id into Variabili.userId. A short-lived thread then builds
 * the courseDetail request and starts JSONAsyncTaskDettCorso. That task downloads the reply, takes
 * the body text and checks that it parses as JSON, then either hands it to loadlistCorsi or shows
 * a toast. loadlistCorsi builds a CourseDetail with its partners, tutors and lessons and opens
 * DettaglioCorso. Any other message that carries a notification block opens Main3Activity with its
 * body and title.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import time.com.pallesi.com.osmcorsi.object.CourseDetail;
import time.com.pallesi.com.osmcorsi.object.Lessons;
import time.com.pallesi.com.osmcorsi.object.Partners;
import time.com.pallesi.com.osmcorsi.object.Tutors;

/**
 * Handles incoming push messages. A "course" message fetches that course's detail and opens
 * DettaglioCorso. Any other message opens Main3Activity with the notification text.
 */
public class GCMNotificationIntentService extends FirebaseMessagingService {
    /**
     * id holds the course id of the latest course message and text the stored user id. Both are
     * overwritten by each new course message.
     */
    String text,id;
    SharedPreferences settings;
    /**
     * Language preference, sent as the lang parameter of the course request.
     */
    String textlingua;
    String text2;

    public GCMNotificationIntentService(

    ){
        // The service has no context yet, so the preferences lookup throws a NullPointerException,
        // which is swallowed. textlingua is read again when a course message arrives.
        try {
            settings = getSharedPreferences("OSM", MODE_PRIVATE);
            textlingua = settings.getString(getString(R.string.lingua), null);
        }catch (NullPointerException ex){

        }
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        // A message with no type key gives null here and goes to the notification branch.
        String tipo= remoteMessage.getData().get("type");

            if(tipo!=null&&tipo.equals("course")){
                id=remoteMessage.getData().get("courseID");
                // The preferences are read again for each course message, so a user or language
                // change made after the service started is picked up.
                settings = getSharedPreferences("OSM", MODE_PRIVATE);
                text = settings.getString(getString(R.string.userid), null);
                text2= settings.getString(getString(R.string.email), null);
                textlingua = settings.getString(getString(R.string.lingua), null);
                // Set before runThread because the request URL reads the static Variabili.userId,
                // not the text field.
                Variabili.userId=text;
                runThread();
            }
            // A data-only message of another type has no notification to show.
            else if(remoteMessage.getNotification()!=null){
            Intent i=new Intent(this,Main3Activity.class);
            if(remoteMessage.getNotification().getBody()!=null) {
                i.putExtra("testo", remoteMessage.getNotification().getBody());
            }
            i.putExtra("titolo", remoteMessage.getNotification().getTitle());
            // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK, or
            // startActivity throws.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }
    private void runThread() {
        // This thread only builds the URL and starts the task. The download happens in
        // doInBackground. It keeps the course id of its own message, which a later one overwrites.
        final String id = this.id;
        new Thread() {
            public void run() {

                // textlingua is read when the thread runs, not captured. A missing preference is
                // null, which Java string concatenation appends as the text null.
                String scarica = Variabili.url3 + "courseDetail?encryptedKey=" +
                        Variabili.md5("ENCRYPTED_KEY_PLACEHOLDER") + "&userID=" + Variabili.userId + "&courseID=" + id + "&lang=" + textlingua;
                JSONAsyncTaskDettCorso connessione = new JSONAsyncTaskDettCorso();
                // The id goes in as the second parameter so the task keeps the course id alongside
                // its URL.
                connessione.execute(scarica,id);
            }
        }.start();
    }
    /**
     * Returns false only when the reply parses as JSON and its response field is not success. Both
     * a started DettaglioCorso and a JSONException caught in the last block end in true.
     */
    public boolean loadlistCorsi(String result, String id2){
        JSONObject data = null;
        try {
            data = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String  conferma = null;
        try {
            if (data != null) {
                conferma = data.getString("response");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply is parsed a second time here. If it was not JSON, this throws before the
        // success check and goes to the catch below.
        try {
            JSONObject jsonobj = new JSONObject(result);
            if ("success".equals(conferma)) {
                // Every key read below must be present. getString or getJSONArray throws on a
                // missing key, and then no activity is started.
                JSONObject corso=jsonobj.getJSONObject("course");
                CourseDetail courseDetail=new CourseDetail();
                courseDetail.setCourseID(corso.getString("courseID"));
                courseDetail.setCategoryID(corso.getString("categoryID"));
                courseDetail.setCategory(corso.getString("category"));
                courseDetail.setLevel(corso.getString("level"));
                courseDetail.setTitle(corso.getString("title"));
                courseDetail.setDescription(corso.getString("description"));
                courseDetail.setImage(corso.getString("image"));
                courseDetail.setFree(corso.getString("free"));

                JSONArray listaPartner=corso.getJSONArray("partners");
                ArrayList<Partners> listaPartnerObject=new ArrayList<>();
                for(int i=0; i<listaPartner.length();i++){
                    JSONObject partner=listaPartner.getJSONObject(i);

                    listaPartnerObject.add(new Partners(partner.getString("partnerID"),partner.getString("url"),partner.getString("image")));
                }
                courseDetail.setListaPartner(listaPartnerObject);


                JSONArray listaTutors=corso.getJSONArray("tutors");
                ArrayList<Tutors> listaTutorsObject=new ArrayList<>();
                for(int i=0; i<listaTutors.length();i++){
                    JSONObject tutor=listaTutors.getJSONObject(i);

                    listaTutorsObject.add(new Tutors(tutor.getString("tutorID"),tutor.getString("name"),tutor.getString("url"),tutor.getString("image")));
                }
                courseDetail.setListaTutors(listaTutorsObject);


                JSONArray listaLessons=corso.getJSONArray("lessons");
                ArrayList<Lessons> listaLessonsObject=new ArrayList<>();
                for(int i=0; i<listaLessons.length();i++){
                    JSONObject lesson=listaLessons.getJSONObject(i);
                    // Each lesson gets its own likes list. For example, a likes array of two ids
                    // gives a two-element list, and an empty array gives an empty list.
                    ArrayList <String> likes=new ArrayList<>();
                    JSONArray apilikes=lesson.getJSONArray("likes");
                    for (int i2=0;i2<apilikes.length();i2++){
                        likes.add(apilikes.getString(i2));
                    }
                    listaLessonsObject.add(new Lessons(lesson.getString("lessonID"),lesson.getString("completed"),lesson.getString("title"),lesson.getString("description"),lesson.getString("type"),lesson.getString("url"),likes,lesson.getString("favorited")));
                }
                courseDetail.setListaLessons(listaLessonsObject);

                Intent intent=new Intent(this, DettaglioCorso.class);
                // The whole course, with its three lists, travels to DettaglioCorso as one extra.
                intent.putExtra("CourseDetail", courseDetail);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                } else {
                return false;
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Inner class, so onPostExecute can call the service's loadlistCorsi and
     * getApplicationContext.
     */
    public class JSONAsyncTaskDettCorso extends AsyncTask<String, Void, String> {

        BufferedReader in = null;

        /**
         * Set from params[1] in doInBackground and read again in onPostExecute.
         */
        String id;

        int resCode = -1;
        /**
         * Stays 0 only when no exception was caught and the reply was 200. onPostExecute uses it
         * to choose between parsing the result and showing the toast.
         */
        int error =0;

        OutputStream os = null;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... params) {
            StringBuilder sb=null;
            try {
                String urlStr=params[0];
                id=params[1];

                URL url = new URL(urlStr);
                URLConnection urlConn = url.openConnection();

                // A URL whose scheme does not give an HTTP connection is rejected here. The throw
                // is caught below as an IOException.
                if (!(urlConn instanceof HttpURLConnection)) {
                    error = 1;
                    throw new IOException("URL is not an Http URL");
                }

                HttpURLConnection httpConn = (HttpURLConnection)urlConn;

                httpConn.setAllowUserInteraction(false);
                httpConn.setInstanceFollowRedirects(true);
                // Timeouts are in milliseconds: 10 s to connect and 8 s for each read.
                httpConn.setReadTimeout(8000);
                httpConn.setConnectTimeout(10000);
                httpConn.setRequestMethod("GET");
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);
                httpConn.connect();
                resCode = httpConn.getResponseCode();

                // A non-200 response sets error and returns "", so the toast is shown.
                if (resCode == HttpURLConnection.HTTP_OK) {
                    try {
                        in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    sb = new StringBuilder();
                    String line = null;

                    if (in != null) {
                        try {
                            while ((line = in.readLine()) != null)
                                sb.append(line);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Jsoup wraps whatever text arrives in an html and body structure. body.text()
                    // therefore returns the reply with any HTML markup stripped and its whitespace
                    // normalised, and a bare JSON reply comes through as its own text.
                    Document doc=Jsoup.parse(sb.toString(),"http://html.it/");
                    Element body=doc.select("body").first();
                    String jsonText=body.text();

                    // throws if the body text is not valid JSON
                    JSONObject data = new JSONObject(jsonText);
                    // The only return whose value onPostExecute goes on to parse. Every other way
                    // out of doInBackground sets error to 1.
                    return jsonText;
                } else {
                    error = 1;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace(); error = 1;
            } catch (IOException e) {
                e.printStackTrace(); error = 1;
            } catch (JSONException e) {
                e.printStackTrace(); error = 1;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace(); error = 1;
                }
            }
            // Reached only after a path that set error, so onPostExecute shows the toast and
            // ignores this text.
            if (sb != null) {
                return sb.toString();
            } else {
                return "";
            }
        }

        protected void onPostExecute(String result) {
            // error is 0 only after the JSON check above succeeded, so result is the body text and
            // never the fallback string.
            if (error == 0) {
                loadlistCorsi(result,id);
            } else {
                Toast.makeText(getApplicationContext(), "Impossibile contattare il server", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
