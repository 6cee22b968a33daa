/*
 * Startup screen that routes on extras. It first makes sure a language code exists: "it" when the
 * device's display language is "italiano", "en" otherwise. It then resets Variabili.connesso to 0,
 * reads courseID, type, requestID, title and message from the intent, and waits one second in
 * LongOperation. After the wait, type "course" restores the login state from preferences and
 * fetches the course through JSONAsyncTaskDettCorso. loadlistCorsi turns that reply into a
 * CourseDetail with its partners, tutors and lessons and hands it to DettaglioCorso. Type "news"
 * opens Main3Activity with the title and text, and anything else opens MainActivity and finishes.
 */
package time.com.pallesi.com.osmcorsi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import time.com.pallesi.com.osmcorsi.object.CourseDetail;
import time.com.pallesi.com.osmcorsi.object.Lessons;
import time.com.pallesi.com.osmcorsi.object.Partners;
import time.com.pallesi.com.osmcorsi.object.Tutors;

public class Main0Activity extends Activity {


    SharedPreferences settings;
    /**
     * text holds the saved user ID and text2 the saved email; either may be null.
     */
    String text, text2, textlingua;
    String type, courseID,requestId, titolo, messaggio;
    ImageView imageView;



    /**
     * Request code that onRequestPermissionsResult matches; results with any other code are
     * ignored.
     */
    final int MY_PERMISSIONS_REQUEST_ACCEPT = 30;

    /**
     * Extra keys; they must match the names used by whoever starts this activity.
     */
    String CORSO = "courseID";
    String TYPE = "type";
    String REQUEST = "requestID";
    String TITOLO = "title";
    String BODY = "message";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main0);
        settings = getSharedPreferences("OSM", MODE_PRIVATE);
        text = settings.getString(getString(R.string.userid), null);
        text2 = settings.getString(getString(R.string.email), null);
        textlingua = settings.getString(getString(R.string.lingua), null);

        // Runs only while no language is saved, so an existing choice is never overwritten here.
        if(textlingua==null){
            Log.d("fix",Locale.getDefault().getDisplayLanguage());
            // getDisplayLanguage names the language in the default locale's own language, so an
            // Italian device yields "italiano"; for example "English" maps to "en".
            if(Locale.getDefault().getDisplayLanguage().equals("italiano")){
                SharedPreferences.Editor editor = getSharedPreferences("OSM", MODE_PRIVATE).edit();
                editor.putString(getString(R.string.lingua), "it");
                editor.commit();
            }else{
                SharedPreferences.Editor editor = getSharedPreferences("OSM", MODE_PRIVATE).edit();
                editor.putString(getString(R.string.lingua), "en");
                editor.commit();

            }
        }


        // Start as logged out; the course branch sets it back to 1 when a stored email is present.
        Variabili.connesso = 0;

        // With no extras type stays null, so after the delay the else branch opens MainActivity.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            courseID = extras.getString(CORSO);
            type = extras.getString(TYPE);
            requestId = extras.getString(REQUEST);
            titolo = extras.getString(TITOLO);
            messaggio = extras.getString(BODY);
        }
        imageView = findViewById(R.id.imageview);

        imageView.setImageResource(R.mipmap.startimage);
        new LongOperation(getApplicationContext()).execute("");

    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],int[] grantResults)
    {
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_ACCEPT:
            {
                // Both outcomes restart the same splash flow.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    imageView.setImageResource(R.mipmap.startimage);
                    new LongOperation(getApplicationContext()).execute("");
                }
                else
                {
                    // the splash continues even without the permission
                    imageView.setImageResource(R.mipmap.startimage);
                    new LongOperation(getApplicationContext()).execute("");
                }
            }
        }
    }

    /**
     * Builds the courseDetail GET URL from the key, the current Variabili.userId, the course id
     * and the language code, and passes the id again so the task can hand it on to loadlistCorsi.
     */
    private void runThread(final String id) {

        new Thread() {
            public void run() {
                JSONAsyncTaskDettCorso connessione = new JSONAsyncTaskDettCorso();
                connessione.execute(Variabili.url3 + "courseDetail?encryptedKey=" + Variabili.md5("API_KEY_PLACEHOLDER") + "&userID=" + Variabili.userId + "&courseID=" + id + "&lang=" + textlingua, id);
            }
        }.start();


    }



    /**
     * id and error are set in doInBackground and read in onPostExecute.
     */
    public class JSONAsyncTaskDettCorso extends AsyncTask<String, Void, String> {

        String id;
        String urlcorso;
        BufferedReader in = null;
        int resCode = -1;
        int error = 0;
        OutputStream os = null;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {
            String response="";
            StringBuilder sb = null;
            try {

                String url = params[0];
                String id = params[1];


                this.id = id;
                this.urlcorso = url;
                URL urlObj = new URL(url);
                URLConnection conn = urlObj.openConnection();

                // A non-HTTP scheme throws here; the IOException catch below keeps error at 1, so
                // the fallback main screen opens.
                if (!(conn instanceof HttpURLConnection)) {
                    error=1;
                    throw new IOException("URL is not an Http URL");
                }

                HttpURLConnection httpConn = (HttpURLConnection) conn;




                httpConn.setAllowUserInteraction(false);
                httpConn.setInstanceFollowRedirects(true);
                // Connect waits up to 10 s and read up to 8 s; a timeout throws an IOException,
                // which sets error.
                httpConn.setReadTimeout(8000);
                httpConn.setConnectTimeout(10000);
                httpConn.setRequestMethod("GET");
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);
                httpConn.connect();
                resCode = httpConn.getResponseCode();
                // Any status other than 200 leaves response empty without setting error.
                if (resCode == HttpURLConnection.HTTP_OK) {
                    try {
                        in= new BufferedReader(
                                new InputStreamReader(conn.getInputStream()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    sb = new StringBuilder();
                    String line = null;

                    if (in != null) {
                        try {
                            while ((line = in.readLine()) != null) {
                                sb.append(line);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Jsoup parses the reply as HTML and keeps only the body text, so markup
                    // around the JSON is removed; the base URI only affects resolving relative
                    // links.
                    Document doc = Jsoup.parse(sb.toString(), "http://html.it/");
                    response = doc.select("body").text();



                }


            } catch (MalformedURLException e) {
                e.printStackTrace();

                error = 1;
            } catch (IOException e) {
                e.printStackTrace();

                error = 1;
            } finally {


                // The reader is closed here on every path, and a failure while closing also counts
                // as an error.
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



            return response;
        }

        @Override
        protected void onPostExecute(String result) {

            // On success the body goes to loadlistCorsi; on any failure MainActivity opens so the
            // user is not left on the splash.
            if (error == 0) {
                loadlistCorsi(result, id);


            } else {
                Intent intent1 = new Intent(Main0Activity.this, MainActivity.class);
                startActivity(intent1);
            }
        }

    }
    /**
     * Returns false only when the parsed response is not "success"; it returns true otherwise,
     * including when a JSON error stops the parsing partway.
     */
    public boolean loadlistCorsi(String result, String idcourse) {

        // The first parse only extracts "response"; if it fails, response stays null.
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String response = null;
        try {
            if (jsonObj != null) {
                response = jsonObj.getString("response");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JSONObject jsonObj1 = null;
        try {
            // Parsed again for the body; "success".equals(response) is false for null without
            // throwing.
            jsonObj1 = new JSONObject(result);
            if ("success".equals(response)) {


                //recupero il json del singolo corso
                JSONObject corsosingolo = jsonObj1.getJSONObject("course");

                //costruisco l'oggetto corso
                CourseDetail corso = new CourseDetail();
                corso.setCourseID(corsosingolo.getString("courseID"));
                corso.setCategoryID(corsosingolo.getString("categoryID"));
                corso.setCategory(corsosingolo.getString("category"));
                corso.setLevel(corsosingolo.getString("level"));
                corso.setTitle(corsosingolo.getString("title"));
                corso.setDescription(corsosingolo.getString("description"));
                corso.setImage(corsosingolo.getString("image"));
                corso.setFree(corsosingolo.getString("free"));

                //costruisco la lista di partner del corso
                JSONArray partners = corsosingolo.getJSONArray("partners");
                ArrayList<Partners> lista_partner = new ArrayList<Partners>();
                // Each partner needs partnerID, url and image; a missing key throws and abandons
                // the whole course, so no screen opens.
                for (int k = 0; k < partners.length(); k++) {

                    JSONObject c4 = partners.getJSONObject(k);

                    Partners partner = new Partners(c4.getString("partnerID"), c4.getString("url"), c4.getString("image"));
                    lista_partner.add(partner);

                }

                corso.setListaPartner(lista_partner);


                //costruisco la lista di tutor del corso
                JSONArray tutors = corsosingolo.getJSONArray("tutors");
                ArrayList<Tutors> lista_tutor = new ArrayList<Tutors>();
                for (int j = 0; j < tutors.length(); j++) {

                    JSONObject c3 = tutors.getJSONObject(j);

                    Tutors tutor = new Tutors(c3.getString("tutorID"), c3.getString("name"), c3.getString("url"), c3.getString("image"));
                    lista_tutor.add(tutor);

                }

                corso.setListaTutors(lista_tutor);


                //creo l'arry di lezioni

                JSONArray lessons = corsosingolo.getJSONArray("lessons");
                ArrayList<Lessons> lista_lezioni = new ArrayList<Lessons>();
                for (int i = 0; i < lessons.length(); i++) {

                    JSONObject c2 = lessons.getJSONObject(i);

                    ArrayList<String> likes = new ArrayList<String>();
                    JSONArray apilikes = c2.getJSONArray("likes");
                    // The likes are copied as strings in the order the server sends them.
                    for (int w = 0; w < apilikes.length(); w++) {

                        String like = apilikes.getString(w);
                        likes.add(like);

                    }


                    // The arguments follow the order of the Lessons constructor: id, completed,
                    // title, description, type, url, likes, favorited.
                    Lessons lez = new Lessons(c2.getString("lessonID"), c2.getString("completed"), c2.getString("title"), c2.getString("description"), c2.getString("type"), c2.getString("url"), likes, c2.getString("favorited"));
                    lista_lezioni.add(lez);

                }

                corso.setListaLessons(lista_lezioni);


                Intent intent = new Intent(Main0Activity.this, DettaglioCorso.class);
                // putExtra with an object compiles only if CourseDetail is Serializable or
                // Parcelable; DettaglioCorso reads it under the key "CourseDetail".
                intent.putExtra("CourseDetail", corso);

                startActivity(intent);



            } else {
                return false;
            }


        } catch (JSONException e) {

            e.printStackTrace();
        }

        return true;


    }


    /**
     * Holds only the context used for the fallback intent; the routing below reads the activity's
     * fields.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {

        Context ctx;

        public LongOperation(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected String doInBackground(String... params) {
            // splash delay of 1 second
            try {
                // An interruption just ends the wait early.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // After the delay, open the content matching the notification type

            if(type!=null && type.equals("course")){

                settings = getSharedPreferences("OSM", MODE_PRIVATE);
                text = settings.getString(getString(R.string.userid), null);
                text2 = settings.getString(getString(R.string.email), null);

                // A stored email of "no" counts as logged out, the same as a missing one.
                if (text2 != null && !text2.equals("no")){
                    Variabili.connesso = 1;
                }

                // Set even when null, since runThread puts this value into the request URL.
                Variabili.userId = text;
                runThread(courseID);

            }else if(type!=null && type.equals("news")){

                Intent intent = new Intent(Main0Activity.this, Main3Activity.class);
                intent.putExtra("titolo",titolo);
                intent.putExtra("testo",messaggio);
                // Unlike the fallback branch, this one does not finish the splash.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }else{

                Intent intent = new Intent(ctx, MainActivity.class);
                startActivity(intent);
                finish();

            }

        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(Void... values) {}
    }




}
