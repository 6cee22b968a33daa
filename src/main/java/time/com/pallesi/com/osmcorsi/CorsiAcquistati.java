/*
 * Shows the user's purchased-course list and opens either a course's detail screen or its purchase
 * screen from it. onCreate starts JSONAsyncTask2, which fetches the list over HTTP GET. Its
 * onPostExecute fills arrayList and attaches a CorsiAcquistatiAdapter to the RecyclerView on every
 * outcome, with an empty list on failure. The adapter calls load_acquisto for rows whose purchased
 * flag is "no" and load_corso for the others. After a successful purchase, onActivityResult marks
 * that course in arrayList, refreshes the adapter and runs JSONAsyncTaskCorso, which parses the
 * course detail and opens DettaglioCorso.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Context;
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
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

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

import time.com.pallesi.com.osmcorsi.object.Corso;
import time.com.pallesi.com.osmcorsi.object.CourseDetail;
import time.com.pallesi.com.osmcorsi.object.Lessons;
import time.com.pallesi.com.osmcorsi.object.Partners;
import time.com.pallesi.com.osmcorsi.object.Tutors;

@SuppressWarnings("deprecation")
public class CorsiAcquistati extends AppCompatActivity {
    /**
     * Request code that load_acquisto passes to startActivityForResult; onActivityResult checks it
     * to recognise the purchase screen's result.
     */
    public static final int REQUEST_ACQUISTO = 140;
    /**
     * Language read from preferences in onCreate and sent as the lang parameter of both requests.
     * When nothing is stored it is null, and string concatenation then writes the text "null".
     */
    String textlingua;
    Resources resources;
    SharedPreferences settings;
    /**
     * Rows shown in the list. JSONAsyncTask2.onPostExecute creates it and onActivityResult edits
     * it in place, so it is null until the list request has finished.
     */
    ArrayList<Corso> arrayList;
    /**
     * Assigned only when the list request completes; onActivityResult calls update on it.
     */
    CorsiAcquistatiAdapter mAdapter;
    RecyclerView mRecyclerView;
    /**
     * Id of the course last sent to the purchase screen; onActivityResult uses it to find the
     * matching row.
     */
    String corsoload;
    ProgressBar pbar;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // App-private preferences file "OSM"; the key for the language is itself a string
        // resource.
        settings = getSharedPreferences( "OSM", Context.MODE_PRIVATE );
        textlingua = settings.getString( getString( R.string.lingua ), null );

        Configuration conf = getResources().getConfiguration();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( dm );
        // Builds a Resources object from the app assets, the current display metrics and the
        // current configuration.
        resources = new Resources( getAssets(), dm, conf );

        setContentView( R.layout.activity_corsi01 );


        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        if ( getSupportActionBar() != null ) {
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );
            getSupportActionBar().setDisplayShowHomeEnabled( true );
        }

        // setStatusBarColor exists only from Lollipop on, hence the version check.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            Window window = getWindow();
            window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
            window.setStatusBarColor( ContextCompat.getColor( this, R.color.whiteunderscore ) );
        }

        Drawable upArrow = toolbar.getNavigationIcon();
        // SRC_ATOP tints only the icon's opaque pixels, turning the up arrow black.
        upArrow.setColorFilter( getResources().getColor( R.color.colorblack ), PorterDuff.Mode.SRC_ATOP );

        pbar = findViewById( R.id.progressBar );

        // The task receives this activity so that the adapter it builds can call load_acquisto and
        // load_corso back on it.
        JSONAsyncTask2 task2 = new JSONAsyncTask2( this );
        task2.execute( prepareJSONAsyncTask2() );

    }

    private String prepareJSONAsyncTask2() {
        // Joins the base Variabili.url, an MD5 digest from Variabili.md5, the user id and the
        // language into a query string; the values are concatenated without URL encoding.
        return Variabili.url + "purchasedCourses?encryptedKey=" + Variabili.md5( "API_SECRET_PLACEHOLDER" ) + "&userID=" + Variabili.userId + "&lang=" + textlingua;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // finish() runs before the item is examined, so any menu item, the up arrow included,
        // closes this screen.
        finish();
        switch ( item.getItemId() ) {
        }
        return super.onOptionsItemSelected( item );
    }

    /**
     * Called by the adapter when a row flagged "no" is tapped. The four values go to Appinpurchase
     * as extras, and idcorso is kept so the result can be matched to its row.
     */
    public void load_acquisto( String immagine, String descrizione, String idcorso, String titolo ) {

        corsoload = idcorso;

        Intent i = new Intent( CorsiAcquistati.this, Appinpurchase.class );
        i.putExtra( "image", immagine );
        i.putExtra( "descrizione", descrizione );
        i.putExtra( "id", idcorso );
        i.putExtra( "corso", titolo );
        startActivityForResult( i, REQUEST_ACQUISTO );
        overridePendingTransition( R.anim.slide_in_up, R.anim.slide_out_up );


    }

    /**
     * Called by the adapter for rows not flagged "no", and by onActivityResult right after a
     * purchase; the detail is fetched in the background.
     */
    public void load_corso( String course ) {

        JSONAsyncTaskCorso task2 = new JSONAsyncTaskCorso();
        task2.execute( prepareJSONAsyncTaskCorso( course ) );

    }

    private String prepareJSONAsyncTaskCorso( String course ) {
        // Same shape as the list URL, but on Variabili.url3 and with an extra courseID parameter.
        return Variabili.url3 + "courseDetail?encryptedKey=" + Variabili.md5( "API_SECRET_PLACEHOLDER" ) + "&userID=" + Variabili.userId + "&courseID=" + course + "&lang=" + textlingua;
    }

    /**
     * Downloads one course's detail and, on success, opens DettaglioCorso with it. An AsyncTask
     * runs only once, so load_corso creates a new task for each request.
     */
    public class JSONAsyncTaskCorso extends AsyncTask<String, Void, String> {

        BufferedReader in = null;
        int resCode = -1;
        /**
         * Set to 1 on any connection or stream failure; onPostExecute then shows the generic
         * server-error alert instead of parsing.
         */
        int errore = 0;
        OutputStream os = null;
        String gratuito;

        public JSONAsyncTaskCorso() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected String doInBackground( String... urls ) {

            StringBuilder sb = null;
            try {
                String urlStr = urls[0];
                URL url = new URL( urlStr );

                URLConnection conn = url.openConnection();

                if ( conn instanceof HttpURLConnection ) {
                    // Gestisci solo URL HTTP
                    // Non fare il cast per URL FILE
                    HttpURLConnection connessioneHttp = (HttpURLConnection) conn;

                    connessioneHttp.setAllowUserInteraction( false );
                    connessioneHttp.setInstanceFollowRedirects( true );
                    // Read timeout is 8 s and connect timeout is 10 s; a timeout arrives as an
                    // IOException caught below.
                    connessioneHttp.setReadTimeout( 8000 );
                    connessioneHttp.setConnectTimeout( 10000 );
                    connessioneHttp.setRequestMethod( "GET" );
                    connessioneHttp.setDoInput( true );
                    connessioneHttp.setDoOutput( true );
                    connessioneHttp.connect();
                    resCode = connessioneHttp.getResponseCode();
                    // For a non-200 status, "" is returned while errore stays 0. onPostExecute
                    // then parses "" as JSON, which throws JSONException and shows the
                    // server-error alert.
                    if ( resCode == HttpURLConnection.HTTP_OK ) {
                        try {
                            in = new BufferedReader( new InputStreamReader( conn.getInputStream() ) );
                        } catch ( IOException e ) {
                            e.printStackTrace();
                        }
                        sb = new StringBuilder();
                        String line = null;
                        if ( in != null ) {
                            try {
                                // readLine drops line terminators, so the lines are joined with
                                // nothing between them.
                                while ( ( line = in.readLine() ) != null ) {
                                    sb.append( line );
                                }
                            } catch ( IOException e ) {
                                e.printStackTrace();
                            }
                        }

                        // Parsing the reply as HTML and taking the body text strips any markup and
                        // decodes entities. text() also collapses runs of whitespace. The base URI
                        // only affects relative links, which are not read here.
                        Document doc = Jsoup.parse( sb.toString(), "http://html.it/" );


                        return doc.select( "body" ).text();
                    } else {
                        return "";
                    }

                } else {
                    errore = 1;
                    // Thrown only to reach the IOException handler below, which records the
                    // failure.
                    throw new IOException( "URL is not an Http URL" );
                }
            } catch ( MalformedURLException e ) {
                e.printStackTrace();
                errore = 1;

            } catch ( IOException e ) {
                e.printStackTrace();
                errore = 1;

            } finally {
                // Closes the reader on every path; a failure while closing also marks the task as
                // failed.
                try {
                    if ( in != null ) {
                        in.close();
                    }
                    if ( os != null ) {
                        os.close();
                    }
                } catch ( Exception e ) {
                    e.printStackTrace();
                    errore = 1;
                }
            }

            // Only reached after a caught exception. Every such exception is thrown before sb is
            // created, so this path yields "" with errore set to 1.
            if ( sb != null ) {
                return sb.toString();
            } else {
                return "";
            }

        }

        @Override
        protected void onPostExecute( String output ) {

            if ( errore == 0 ) {
                try {
                    // Expects a top-level "response". On "success" it also expects a "course"
                    // object with string fields and "partners", "tutors" and "lessons" arrays. Any
                    // missing key or wrong type throws JSONException and ends in the generic error
                    // alert.
                    JSONObject json = new JSONObject( output );
                    String response = json.getString( "response" );
                    if ( response.equals( "success" ) ) {
                        JSONObject json2 = json.getJSONObject( "course" );
                        String courseID = json2.getString( "courseID" );
                        String categoryID = json2.getString( "categoryID" );
                        String category = json2.getString( "category" );
                        String level = json2.getString( "level" );
                        String title = json2.getString( "title" );
                        String description = json2.getString( "description" );
                        String image = json2.getString( "image" );
                        String free = json2.getString( "free" );
                        JSONArray partners = json2.getJSONArray( "partners" );
                        ArrayList<Partners> listapartner = new ArrayList<>();
                        for ( int t = 0; t < partners.length(); t++ ) {
                            JSONObject partner = partners.getJSONObject( t );
                            String partnerID = partner.getString( "partnerID" );
                            String partnerUrl = partner.getString( "url" );
                            String partnerImage = partner.getString( "image" );
                            Partners partners1 = new Partners( partnerID, partnerUrl, partnerImage );
                            listapartner.add( partners1 );
                        }
                        JSONArray tutors = json2.getJSONArray( "tutors" );
                        ArrayList<Tutors> listatutors = new ArrayList<>();
                        for ( int t = 0; t < tutors.length(); t++ ) {
                            JSONObject tutor = tutors.getJSONObject( t );
                            String tutorID = tutor.getString( "tutorID" );
                            String tutorName = tutor.getString( "name" );
                            String tutorUrl = tutor.getString( "url" );
                            String tutorImage = tutor.getString( "image" );
                            Tutors tutors1 = new Tutors( tutorID, tutorName, tutorUrl, tutorImage );
                            listatutors.add( tutors1 );
                        }
                        JSONArray lessons = json2.getJSONArray( "lessons" );
                        ArrayList<Lessons> listalessons = new ArrayList<>();
                        for ( int t = 0; t < lessons.length(); t++ ) {
                            JSONObject lesson = lessons.getJSONObject( t );
                            String lessonID = lesson.getString( "lessonID" );
                            String completed = lesson.getString( "completed" );
                            String lessonTitle = lesson.getString( "title" );
                            String lessonDescription = lesson.getString( "description" );
                            String type = lesson.getString( "type" );
                            String lessonUrl = lesson.getString( "url" );
                            ArrayList<String> likes = new ArrayList<>();

                            // Each lesson's "likes" array of strings is copied into a list of its
                            // own for that lesson.
                            JSONArray array = lesson.getJSONArray( "likes" );
                            for ( int i = 0; i < array.length(); i++ ) {
                                String like = array.getString( i );
                                likes.add( like );
                            }
                            String favorited = lesson.getString( "favorited" );
                            Lessons lessons1 = new Lessons( lessonID, completed, lessonTitle, lessonDescription, type, lessonUrl, likes, favorited );
                            listalessons.add( lessons1 );
                        }

                        CourseDetail courseDetail = new CourseDetail();
                        courseDetail.setCourseID( courseID );
                        courseDetail.setCategoryID( categoryID );
                        courseDetail.setCategory( category );
                        courseDetail.setLevel( level );
                        courseDetail.setTitle( title );
                        courseDetail.setDescription( description );
                        courseDetail.setImage( image );
                        courseDetail.setFree( free );
                        courseDetail.setListaPartner( listapartner );
                        courseDetail.setListaTutors( listatutors );
                        courseDetail.setListaLessons( listalessons );

                        Intent intent = new Intent( CorsiAcquistati.this, DettaglioCorso.class );
                        // The whole parsed course, with partners, tutors and lessons, travels as
                        // one extra under the key "CourseDetail".
                        intent.putExtra( "CourseDetail", courseDetail );
                        startActivity( intent );

                    } else {
                        // Any response other than "success" is shown to the user as the alert's
                        // message text.
                        Metodi.getAlertRispostaServer( getString( R.string.attenzione ), json.getString( "response" ), CorsiAcquistati.this ).show();
                    }

                } catch ( JSONException e ) {
                    e.printStackTrace();
                    Metodi.getAlertErroreServer( CorsiAcquistati.this ).show();
                }
            } else {
                Metodi.getAlertErroreServer( CorsiAcquistati.this ).show();
            }
        }

    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );

        // Only RESULT_OK with a non-null data intent changes the list; a cancelled purchase or a
        // missing intent leaves everything as it was.
        if ( requestCode == REQUEST_ACQUISTO ) {
            if ( resultCode == RESULT_OK ) {
                if ( data != null ) {


                    pbar = findViewById( R.id.progressBar );
                    // With no remembered course id there is no row to mark and no detail to load.
                    if ( corsoload != null ) {
                        // Sets "Si" on every row whose id matches. Because "Si" is not "no", the
                        // adapter switches those rows to the layout that opens the detail.
                        // Example: rows A, B, C with corsoload B → only B changes, and
                        // load_corso(B) then fetches its detail.
                        for ( int i = 0; i < arrayList.size(); i++ ) {
                            Corso corso = arrayList.get( i );
                            if ( corso.getCourseID().equals( corsoload ) ) {
                                corso.setPurchased( "Si" );
                                arrayList.set( i, corso );
                            }
                        }

                        // arrayList is the same list the adapter already holds, so update mainly
                        // triggers a full redraw.
                        mAdapter.update( arrayList );
                        load_corso( corsoload );
                    }
                }

            }

        }
    }

    /**
     * Downloads the purchased-course list and builds the RecyclerView from it. The download
     * follows the same steps as JSONAsyncTaskCorso.
     */
    public class JSONAsyncTask2 extends AsyncTask<String, Void, String> {

        BufferedReader in = null;
        int resCode = -1;
        int errore = 0;
        OutputStream os = null;
        /**
         * Handed to the adapter as its Context; the adapter casts it back to CorsiAcquistati for
         * row clicks.
         */
        CorsiAcquistati cx;

        private JSONAsyncTask2( CorsiAcquistati cx ) {
            super();
            this.cx = cx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected String doInBackground( String... urls ) {

            StringBuilder sb = null;
            try {
                String urlStr = urls[0];
                URL url = new URL( urlStr );

                URLConnection conn = url.openConnection();

                if ( conn instanceof HttpURLConnection ) {
                    // Gestisci solo URL HTTP
                    // Non fare il cast per URL FILE
                    HttpURLConnection connessioneHttp = (HttpURLConnection) conn;

                    connessioneHttp.setAllowUserInteraction( false );
                    connessioneHttp.setInstanceFollowRedirects( true );
                    connessioneHttp.setReadTimeout( 8000 );
                    connessioneHttp.setConnectTimeout( 10000 );
                    connessioneHttp.setRequestMethod( "GET" );
                    connessioneHttp.setDoInput( true );
                    connessioneHttp.setDoOutput( true );
                    connessioneHttp.connect();
                    resCode = connessioneHttp.getResponseCode();
                    if ( resCode == HttpURLConnection.HTTP_OK ) {
                        try {
                            in = new BufferedReader( new InputStreamReader( conn.getInputStream() ) );
                        } catch ( IOException e ) {
                            e.printStackTrace();
                        }
                        sb = new StringBuilder();
                        String line = null;
                        if ( in != null ) {
                            try {
                                while ( ( line = in.readLine() ) != null ) {
                                    sb.append( line );
                                }
                            } catch ( IOException e ) {
                                e.printStackTrace();
                            }
                        }

                        Document doc = Jsoup.parse( sb.toString(), "http://html.it/" );


                        return doc.select( "body" ).text();
                    } else {
                        return "";
                    }

                } else {
                    errore = 1;
                    throw new IOException( "URL is not an Http URL" );
                }
            } catch ( MalformedURLException e ) {
                e.printStackTrace();
                errore = 1;

            } catch ( IOException e ) {
                e.printStackTrace();
                errore = 1;

            } finally {
                try {
                    if ( in != null ) {
                        in.close();
                    }
                    if ( os != null ) {
                        os.close();
                    }
                } catch ( Exception e ) {
                    e.printStackTrace();
                    errore = 1;
                }
            }

            if ( sb != null ) {
                return sb.toString();
            } else {
                return "";
            }

        }

        @Override
        protected void onPostExecute( String output ) {
            // The progress bar is hidden first, whatever the outcome.
            pbar.setVisibility( View.INVISIBLE );
            // A new empty list on each run, so even failed loads leave arrayList non-null with an
            // empty adapter attached.
            arrayList = new ArrayList<>();
            if ( errore == 0 ) {
                try {
                    JSONObject json = new JSONObject( output );
                    String response = json.getString( "response" );
                    if ( response.equals( "success" ) ) {
                        JSONArray array = json.getJSONArray( "courses" );
                        for ( int i = 0; i < array.length(); i++ ) {
                            JSONObject as = array.getJSONObject( i );
                            // Each course object is turned back into JSON text and handed to the
                            // Corso constructor.
                            String jsonCourse = as.toString();

                            Corso corso = new Corso( jsonCourse );
                            arrayList.add( corso );
                        }
                        mRecyclerView = findViewById( R.id.recycler_view );

                        mAdapter = new CorsiAcquistatiAdapter( arrayList, cx );
                        // LinearLayoutManager defaults to a vertical list.
                        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager( getApplicationContext() );

                        mRecyclerView.setLayoutManager( mLayoutManager );
                        mRecyclerView.setItemAnimator( new DefaultItemAnimator() );

                        mRecyclerView.setAdapter( mAdapter );

                    } else {
                        // Unlike the detail task, a non-success reply shows the generic error
                        // alert instead of the server's text, then attaches the empty list.
                        pbar.setVisibility( View.INVISIBLE );

                        Metodi.getAlertErroreServer( CorsiAcquistati.this ).show();


                        mRecyclerView = findViewById( R.id.recycler_view );

                        mAdapter = new CorsiAcquistatiAdapter( arrayList, cx );
                        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager( getApplicationContext() );

                        mRecyclerView.setLayoutManager( mLayoutManager );
                        mRecyclerView.setItemAnimator( new DefaultItemAnimator() );

                        mRecyclerView.setAdapter( mAdapter );
                    }

                } catch ( JSONException e ) {
                    e.printStackTrace();
                    // Reached for malformed output, including the "" returned on a non-200 status.
                    Metodi.getAlertErroreServer( CorsiAcquistati.this ).show();

                    mRecyclerView = findViewById( R.id.recycler_view );

                    mAdapter = new CorsiAcquistatiAdapter( arrayList, cx );
                    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager( getApplicationContext() );

                    mRecyclerView.setLayoutManager( mLayoutManager );
                    mRecyclerView.setItemAnimator( new DefaultItemAnimator() );

                    mRecyclerView.setAdapter( mAdapter );
                }
            } else {
                // Download failed: the error alert is shown and the empty list is attached so the
                // screen still has an adapter.
                pbar.setVisibility( View.INVISIBLE );

                Metodi.getAlertErroreServer( CorsiAcquistati.this ).show();


                mRecyclerView = findViewById( R.id.recycler_view );

                mAdapter = new CorsiAcquistatiAdapter( arrayList, cx );
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager( getApplicationContext() );

                mRecyclerView.setLayoutManager( mLayoutManager );
                mRecyclerView.setItemAnimator( new DefaultItemAnimator() );

                mRecyclerView.setAdapter( mAdapter );

            }
        }

    }


}
