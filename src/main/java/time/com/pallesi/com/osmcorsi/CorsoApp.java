/*
 * Shows the lessons of one course from fields passed as intent extras. When an id extra is
 * present, JSONAsyncTask0 posts it to the userForCourse endpoint in the background, and the lesson
 * list is built in onPostExecute only if the reply's response is not "success". Without an id, the
 * list is built at once. Building parses the lessons JSON string into four parallel lists of
 * titles, urls, descriptions and types, which CustomAdapterLezione shows. The exit button opens
 * DettaglioCorso with the course fields, and terminato lets the adapter finish this activity after
 * it launches a lesson.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorsoApp extends AppCompatActivity implements View.OnClickListener{
    SharedPreferences settings;
    TextView txt;
    CustomAdapterLezione ad;
    ProgressBar pb;
    /**
     * Raw strings from the intent extras, kept to forward unchanged to CustomAdapterLezione and
     * DettaglioCorso; lessons holds the JSON array of lessons.
     */
    String corso,settore,titolo,descrizione,livello,lessons,partners,tutor,id;
    /**
     * Parallel lists: index i in each one describes the same lesson.
     */
    ArrayList<String> titolilezioni,linklezioni,descrixionilezioni,typelezioni;

    String textlingua;
    Resources resources;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The language can be null if it was never stored, and string concatenation then sends
        // "lang=null".
        settings = getSharedPreferences("OSM",MODE_PRIVATE);
        textlingua = settings.getString(getString(R.string.lingua),null);
        Configuration conf = getResources().getConfiguration();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        resources = new Resources(getAssets(), dm, conf);

        setContentView(R.layout.activity_corso_app);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        pb = findViewById(R.id.progressBar3);

        Bundle bundle = getIntent().getExtras();

        // Without extras every field stays null, including id, so the local branch below runs.
        if(bundle!=null){
            corso = bundle.getString("corso");
            settore = bundle.getString("settore");
            titolo = bundle.getString("titolo");
            descrizione = bundle.getString("descrizione");
            livello = bundle.getString("livello");
            lessons = bundle.getString("lessons");
            partners = bundle.getString("partner");
            tutor = bundle.getString("tutors");
            id = bundle.getString("id");
        }
        txt=findViewById(R.id.titolo1);

        Button exitButton = findViewById(R.id.exit);
        exitButton.setOnClickListener(this);
        // An id means the server is asked first; otherwise the lessons are shown straight from the
        // extras.
        if(id!=null) {
            JSONAsyncTask0 myJSONAsyncTask0 = new JSONAsyncTask0(this);
            // Positional arguments as doInBackground reads them: urls[0] is the endpoint, urls[1]
            // encryptedKey, urls[2] userID (empty here), urls[3] deviceID (Variabili.userId here)
            // and urls[4] courseID.
            myJSONAsyncTask0.execute(Variabili.url3+"userForCourse", Variabili.md5("ENCRYPTED_KEY_PLACEHOLDER"), "", Variabili.userId, id);
        } else {
            // There is no network wait on this path, so the progress bar is hidden immediately.
            pb.setVisibility(View.INVISIBLE);
            titolilezioni = new ArrayList<>();
            linklezioni = new ArrayList<>();
            descrixionilezioni = new ArrayList<>();
            typelezioni = new ArrayList<>();
            JSONArray tutti_corsi = null;
            try {
                tutti_corsi = new JSONArray(lessons);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The null check makes a lessons string that fails to parse yield empty lists.
            for (int i = 0; tutti_corsi!=null && i < tutti_corsi.length(); i++) {
                try {
                    JSONObject json = tutti_corsi.getJSONObject(i);
                    // The first lesson's title doubles as the page heading.
                    if (i == 0) {
                        txt.setText((String) json.get("title"));
                    }
                    // Lessons are numbered from 1: the lesson at i = 0 titled "Intro" is listed as
                    // "1. Intro".
                    titolilezioni.add((i+1)+". "+json.get("title"));
                    linklezioni.add((String) json.get("url"));
                    descrixionilezioni.add((String) json.get("description"));
                    typelezioni.add((String) json.get("type"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ListView listView=this.findViewById(R.id.listviewlezione);

            // The course fields are passed along so the adapter can forward them to the lesson
            // screens.
            ad=new CustomAdapterLezione(this,titolilezioni,descrixionilezioni,linklezioni,typelezioni,corso,settore,titolo,descrizione,livello,lessons,partners,tutor);
            listView.setAdapter(ad);
        }
    }
    /**
     * Called by CustomAdapterLezione right after it starts a lesson activity.
     */
    public void terminato(){
        finish();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit:
                // Sends the stored course fields on to DettaglioCorso. This activity stays open,
                // since finish is not called here.
                Intent intent = new Intent(this, DettaglioCorso.class);
                intent.putExtra("settore", settore);
                intent.putExtra("corso", corso);
                intent.putExtra("partners", partners);
                intent.putExtra("tutors", tutor);
                intent.putExtra("lessons", lessons);
                intent.putExtra("titolocorso", titolo);
                intent.putExtra("descrizionecorso", descrizione);
                intent.putExtra("livellocorso", livello);
                startActivity(intent);
                break;
        }
    }
    /**
     * An inner, non-static task, so it reads textlingua and writes the activity's lists and views
     * directly. onPostExecute runs on the UI thread, where touching views is allowed.
     */
    class JSONAsyncTask0 extends AsyncTask<String, Void, String> {
        BufferedReader in = null;
        int resCode = -1;
        int error=0;
        OutputStream os = null;
        CorsoApp login;
        private JSONAsyncTask0(CorsoApp login){
            this.login=login;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... urls) {
            // Builds a form body from the positional arguments plus the language; for example,
            // courseID 42 appears as &courseID=42.
            String params = "encryptedKey=" + urls[1] + "&userID=" + urls[2] + "&deviceID=" + urls[3] + "&courseID=" + urls[4]+"&lang="+textlingua;
            // The length is taken from the UTF-8 bytes rather than the characters, because
            // Content-Length counts bytes; a letter such as è adds two.
            byte[] postData = params.getBytes(Charset.forName("UTF-8"));
            int postDataLength = postData.length;
            URL url = null;
            try {
                url = new URL(urls[0]);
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
            // Redirects are not followed, so a redirect reply is read as it comes.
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

            DataOutputStream wr = null;
            try {
                wr = new DataOutputStream(conn.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                wr.write(postData);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // HttpURLConnection throws here for error statuses such as 404 or 500. That leaves in
            // null, and the task then returns an empty string.
            try {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            StringBuilder sb = new StringBuilder();
            String line = null;
            if (in != null) {
                try {
                    // Lines are joined without separators, which does not change a JSON body.
                    while ((line = in.readLine()) != null)
                        sb.append(line);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String page = sb.toString();
            return page;
        }
        @Override
        protected void onPostExecute(String s) {
            if (error == 0) {
                try {
                    // An empty or non-JSON body throws JSONException, caught at the end, so no
                    // list is built and the progress bar stays visible.
                    JSONObject jsonRootObject = new JSONObject(s);
                    String response = jsonRootObject.getString("response");
                    // A "success" reply ends here with the progress bar still shown and no list.
                    // Any other response value builds the list from the lessons extra with the
                    // same steps as the no-id path in onCreate.
                    if (response.equals("success")) {
                        return;
                    } else {
                        pb.setVisibility(View.INVISIBLE);
                        titolilezioni = new ArrayList<>();
                        linklezioni = new ArrayList<>();
                        descrixionilezioni = new ArrayList<>();
                        typelezioni = new ArrayList<>();
                        JSONArray tutti_corsi = null;
                        try {
                            tutti_corsi = new JSONArray(lessons);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        for (int i = 0; tutti_corsi != null && i < tutti_corsi.length(); i++) {
                            try {
                                JSONObject json = tutti_corsi.getJSONObject(i);
                                if (i == 0) {
                                    txt.setText((String) json.get("title"));
                                }
                                titolilezioni.add((i + 1) + ". " + json.get("title"));
                                linklezioni.add((String) json.get("url"));
                                descrixionilezioni.add((String) json.get("description"));
                                typelezioni.add((String) json.get("type"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        ListView listView = (ListView) findViewById(R.id.listviewlezione);
                        // login is the activity; inside the task, this would refer to the task
                        // rather than to a Context.
                        ad = new CustomAdapterLezione(login, titolilezioni, descrixionilezioni, linklezioni, typelezioni, corso, settore, titolo, descrizione, livello, lessons, partners, tutor);
                        listView.setAdapter(ad);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
