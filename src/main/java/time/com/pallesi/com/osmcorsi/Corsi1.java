/*
 * Shows a paged list of courses for one category. onCreate reads the saved language and the
 * category passed in the intent, then starts a background GET for course indices 0 to 9.
 * JSONAsyncTask2 downloads the body and reduces it to text with Jsoup. On the UI thread it parses
 * the JSON, appends each course to listCorsi, and either refreshes the existing adapter or, on the
 * first page, builds the RecyclerView, adapter and endless scroll listener. That listener asks for
 * the next ten indices while fewer items are loaded than the reported total, so indStart, indEnd,
 * totCorsi, listCorsi and mAdapter are shared by the activity and every task it starts.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import time.com.pallesi.com.osmcorsi.object.Corso0;

public class Corsi1 extends AppCompatActivity {


    /**
     * Private preferences file "OSM", read here only for the saved language.
     */
    SharedPreferences settings;
    Resources resources;

    ProgressBar pbar;
    ArrayList<String> nomecategoriaArr,titoloArr,descrizioneArr,urlArr,idCorsoArr,levelArr,freeArr;
    /**
     * Created by the first successful response and handed to the adapter, so later pages grow the
     * same list the adapter is showing.
     */
    List<Corso0> listCorsi;

    RecyclerView mRecyclerView;
    public CorsiAdapter mAdapter;
    /**
     * categoria is sent as categoryID and nomecategoria becomes the title; both stay null when the
     * intent carries no extras.
     */
    String categoria,nomecategoria;

    EndlessRecyclerViewScrollListener scrollListener;

    String textlingua;
    /**
     * totCorsi is the server's course count; indStart and indEnd are the from/to values of the
     * current page of ten: 0–9, then 10–19, 20–29 and so on.
     */
    int totCorsi=0,indStart=0,indEnd=9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences("OSM", MODE_PRIVATE);
        // Null when no language was saved; string concatenation then puts the literal "null" into
        // the lang parameter.
        textlingua = settings.getString(getString(R.string.lingua), null);
        Configuration conf = getResources().getConfiguration();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        resources = new Resources(getAssets(), dm, conf);
        setContentView(R.layout.activity_corsi1);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // let the window draw the status bar background
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        titoloArr=new ArrayList<String>();
        descrizioneArr=new ArrayList<String>();
        urlArr=new ArrayList<String>();
        idCorsoArr=new ArrayList<String>();
        levelArr=new ArrayList<String>();
        freeArr=new ArrayList<String>();
        pbar=findViewById(R.id.progressBar);
        TextView titolo=findViewById(R.id.titolo);

        final Bundle extra = getIntent().getExtras();
        if (extra != null) {
            categoria=extra.getString("categoria");
            nomecategoria=extra.getString("nomecategoria");
        }
        titolo.setText(nomecategoria);


        // First page request: category, range 0 to 9 and language go in the query string.
        new Corsi1.JSONAsyncTask2(this).execute(Variabili.url3+"coursesForCategory?encryptedKey=" + Variabili.md5("YOUR_API_KEY") + "&categoryID="+categoria+"&from="+indStart+"&to="+indEnd+"&lang="+textlingua);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the Up arrow, closes the activity.
        finish();
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner class, so it reads and writes the activity's paging state and views directly; activity
     * is kept only to pass to the adapter.
     */
    public class JSONAsyncTask2 extends AsyncTask<String, Void, String> {

        Corsi1 activity;
        int resCode = -1;
        BufferedReader in = null;
        /**
         * Set to 1 on any connection or close failure; onPostExecute checks it before parsing.
         */
        int error=0;

        OutputStream os = null;

        private JSONAsyncTask2(Corsi1 corsi1){
            activity=corsi1;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            StringBuilder sb = null;
            try {

                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();

                // A non-HTTP scheme is turned into an IOException so the catch below flags the
                // error.
                if (!(connection instanceof HttpURLConnection)) {
                    error = 1;
                    throw new IOException("URL is not an Http URL");
                }

                HttpURLConnection httpConnection = (HttpURLConnection) connection;

                httpConnection.setAllowUserInteraction(false);
                httpConnection.setInstanceFollowRedirects(true);
                // An 8 s read or 10 s connect timeout ends up as an IOException and sets error.
                httpConnection.setReadTimeout(8000);
                httpConnection.setConnectTimeout(10000);
                httpConnection.setRequestMethod("GET");
                httpConnection.setDoInput(true);
                httpConnection.setDoOutput(true);
                httpConnection.connect();
                resCode = httpConnection.getResponseCode();

                // For any status other than 200, sb stays null and the method returns "" with
                // error still 0. onPostExecute then fails to parse "" as JSON and shows the server
                // alert.
                if (resCode == HttpURLConnection.HTTP_OK) {

                    // If the stream cannot be opened, in stays null, the loop is skipped and an
                    // empty body is returned.
                    try {
                        in = new BufferedReader(
                                new InputStreamReader(
                                        connection.getInputStream()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    sb = new StringBuilder();
                    String line = "";

                    if (in != null) {
                        try {
                            // readLine drops line breaks, so the lines are joined with no
                            // separator.
                            while ((line = in.readLine()) != null) {
                                sb.append(line);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    String html = sb.toString();
                    // The JSON is taken from the body text, so markup around it is dropped and
                    // whitespace collapsed. The base URI only resolves relative links, which text
                    // extraction does not use.
                    Document doc = Jsoup.parse(html, "http://html.it/");

                    // Returning here still runs the finally block, which closes the reader.
                    return doc.select("body").text();

                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                error = 1;
            } catch (IOException e) {
                e.printStackTrace();
                error = 1;
            } finally {
                try {
                    if (in != null)
                        in.close();
                    if (os != null) {
                        os.close();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    error = 1;
                }

            }

            return sb != null ? sb.toString() : "";
        }


        @Override
        protected void onPostExecute(String result) {

            // The progress bar is hidden whatever the outcome.
            pbar.setVisibility(View.INVISIBLE);
            if (error == 0) {

                try {
                    // The result must be an object whose "response" is "success". A missing key or
                    // an unparsable result lands in the outer catch and shows the alert.
                    JSONObject obj = new JSONObject(result);
                    if (obj.getString("response").equals("success")){
                        // Later pages are added to the list already shown.
                        if (listCorsi == null) listCorsi=new ArrayList<Corso0>();
                        try {
                            // If the key is missing, the previous total is kept. On the first page
                            // that is 0, and then the scroll listener never loads more.
                            totCorsi = obj.getInt("totalCourses");

                        }catch (JSONException e) {
                            e.printStackTrace();
                        }

                        JSONArray rsp = null;
                        try {
                            // If "courses" is missing or not a valid array, rsp stays null and the
                            // loop adds nothing.
                            rsp = new JSONArray(obj.getString("courses"));
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }

                        for (int i = 0; rsp != null && i < rsp.length(); i++) {
                            JSONObject rec = null;
                            Corso0 corso = new Corso0();
                            try {
                                rec = rsp.getJSONObject(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Each field is cast to String. A missing key throws before add, so
                            // only that course is skipped, and a course is added only after all
                            // six setters succeed.
                            try {
                                corso.setTitle((String) rec.get("title"));
                                corso.setLevel((String) rec.get("level"));
                                corso.setDescription((String) rec.get("description"));
                                corso.setFree((String) rec.get("free"));
                                corso.setCourseID((String) rec.get("courseID"));
                                corso.setImage((String) rec.get("image"));

                                listCorsi.add(corso);


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }



                        pbar.setVisibility(View.INVISIBLE);
                        // On later pages the views are already built; returning here keeps a
                        // second scroll listener from being attached.
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                            return;
                        }
                        // Create the recycler view.
                        mRecyclerView = findViewById(R.id.recycler_view);
                        // The adapter holds the same list instance, so later appends only need
                        // notifyDataSetChanged.
                        mAdapter = new CorsiAdapter(listCorsi,activity,textlingua);
                        LinearLayoutManager lManager = new LinearLayoutManager(getApplicationContext());
                        mRecyclerView.setLayoutManager(lManager);
                        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                        mRecyclerView.setAdapter(mAdapter);

                        // Example with totCorsi 25: after 10 items it requests 10–19, after 20 it
                        // requests 20–29, and at 25 loaded the check fails and paging stops.
                        scrollListener=new EndlessRecyclerViewScrollListener(lManager) {
                            @Override
                            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                                // Triggered only when new data needs to be appended to the list
                                if(totalItemsCount<totCorsi) {
                                    indStart=indEnd+1;
                                    indEnd=indEnd+10;
                                    new Corsi1.JSONAsyncTask2(Corsi1.this).execute(Variabili.url3 + "coursesForCategory?encryptedKey=" + Variabili.md5("YOUR_API_KEY") + "&categoryID=" + categoria + "&from=" + indStart + "&to=" + indEnd + "&lang=" + textlingua);
                                }
                            }
                        };



                        // Adds the scroll listener to RecyclerView
                        mRecyclerView.addOnScrollListener(scrollListener);


                    } else {
                        pbar.setVisibility(View.INVISIBLE);
                        // The server answered with a response other than "success".
                        Metodi.getAlertErroreServer(Corsi1.this).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Metodi.getAlertErroreServer(Corsi1.this).show();
                }
            } else {
                // Reached when a connection or close failure set error.
                pbar.setVisibility(View.INVISIBLE);
                Metodi.getAlertErroreServer(Corsi1.this).show();
            }
        }
    }

}
