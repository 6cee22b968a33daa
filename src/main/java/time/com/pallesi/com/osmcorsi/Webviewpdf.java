/*
 * Shows one course lesson as a PDF inside a WebView, lets the user step to neighbouring lessons,
 * and sends like, favorite and completion changes to the server. The CourseDetail and the lesson
 * index arrive as intent extras. Each handler reads and changes the lesson at indice in that
 * shared CourseDetail, which is handed on to the next activity so the changes travel with it.
 * Network calls run in three AsyncTask inner classes, whose onPostExecute updates the views and
 * the in-memory lesson from the server's "response" field. The current lesson and course are
 * serialized to the private file "myLezione" on create and on pause, and that file is overwritten
 * with null before moving to another lesson.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import time.com.pallesi.com.osmcorsi.object.CourseDetail;
import time.com.pallesi.com.osmcorsi.object.Lessons;
import time.com.pallesi.com.osmcorsi.object.UltimaLezione;

/**
 * Implements OnClickListener itself, so the back arrow, the lesson arrows, the completion button,
 * the like row and the favorite row all go through the single onClick switch on view id.
 */
public class Webviewpdf extends AppCompatActivity implements View.OnClickListener {
    String free;
    /**
     * Position of the shown lesson in courseDetail's lesson list; it is set from the "indice"
     * extra and stays 0 when the intent has no extras.
     */
    int indice = 0;
    /**
     * Cover button whose height is set to 10% of the screen height in portrait and 15% in
     * landscape by onConfigurationChanged.
     */
    Button copri;
    WebView webview;
    ProgressBar progressBar;
    ImageView cuore;
    TextView like;
    Display display;
    /**
     * height and width are filled only in onConfigurationChanged, from the display's size at that
     * moment.
     */
    int height;
    int width;
    Intent myIntent;
    LinearLayout lineacuore;
    Button b1;
    /**
     * Counts finished page loads in the WebViewClient: 0 means the initial blank page has just
     * finished, and any higher value means the PDF viewer page has finished.
     */
    int conta = 0;
    /**
     * Shared course model; the like, favorite and completion handlers change its current lesson in
     * place, and it is passed on whole to the next lesson's activity.
     */
    CourseDetail courseDetail;
    /**
     * Language code read from preferences with a null default; it is sent as the lang parameter of
     * the favorite request.
     */
    String textlingua;
    SharedPreferences settings;
    /**
     * Resources built in onCreate from the current display metrics and configuration; every
     * user-facing string in the handlers and tasks is looked up through it.
     */
    Resources resources;
    ImageView imagefavorite;
    LinearLayout linearfavorite;

    /**
     * courseDetail and indice must be read from the intent before saveLesson and before the
     * lookups of the current lesson, because all of those read these two fields.
     */
    @Override
    protected void onCreate( final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        settings = getSharedPreferences("OSM",MODE_PRIVATE);
        textlingua = settings.getString(getString(R.string.lingua),null);

        Configuration c = getResources().getConfiguration();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The Resources object is built from the app assets, this display's metrics and the
        // current configuration, and is kept in the resources field for later string lookups.
        resources = new Resources(getAssets(), metrics, c);


        setContentView(R.layout.activity_pdf);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Setting the status bar colour needs API 21, so older devices keep the default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimary));
        }

        ImageView freccia = findViewById(R.id.back);
        freccia.setOnClickListener(this);


        lineacuore = findViewById(R.id.lineacuore);
        lineacuore.setOnClickListener(this);
        cuore = findViewById(R.id.imagelike);
        like = findViewById(R.id.textnlike);

        progressBar = findViewById(R.id.progressBar);
        copri = findViewById(R.id.btncopri);
        b1 = findViewById(R.id.lezionebtn);
        b1.setOnClickListener(this);




        linearfavorite = findViewById(R.id.lineafavoriti);
        linearfavorite.setOnClickListener(this);
        imagefavorite = findViewById(R.id.imagefavorite);

        display = getWindowManager().getDefaultDisplay();

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            indice = extras.getInt("indice");
            // The course arrives as a Serializable extra, so this activity works on its own
            // deserialized copy of the course.
            courseDetail = (CourseDetail) getIntent().getSerializableExtra("CourseDetail");

        }


        // Records this lesson as the last one opened, with a video time of 0 because a PDF has no
        // playback position.
        saveLesson(0);
        // The like count is the size of the lesson's list of user IDs that liked it.
        like.setText(String.valueOf(courseDetail.getListaLessons().get(indice).getLikes().size()));

        // The image tag holds the liked state as "1" or "0"; the like row's click handler and
        // SendRequest read this tag to choose between like and dislike and then flip it.
        if(courseDetail.getListaLessons().get(indice).getLikes().contains(Variabili.userId))
        {
            cuore.setImageResource(R.mipmap.like_selected);
            cuore.setTag("1");

        }
        else
        {
            cuore.setTag("0");
        }

        // Favorite state is the text "yes" or "no"; any value other than "yes" shows the plain
        // favorite icon.
        if(courseDetail.getListaLessons().get(indice).getFavorite().equals("yes"))
        {
            imagefavorite.setImageResource(R.mipmap.favorite_selected);
        }
        else
        {
            imagefavorite.setImageResource(R.mipmap.favorite);
        }




        // With an undefined orientation the completion button is hidden; onConfigurationChanged
        // makes it visible again when the screen turns to portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_UNDEFINED) {

            b1.setVisibility(View.INVISIBLE);
        }
        TextView titolo = findViewById(R.id.titolo1);
        titolo.setText(courseDetail.getListaLessons().get(indice).getTitle());
        ImageView backlessons = findViewById(R.id.backlessons);
        backlessons.setOnClickListener(this);

        ImageView forwardlessons = findViewById(R.id.forwardlessons);
        forwardlessons.setOnClickListener(this);
        webview = findViewById(R.id.webview1);
        // Blank page first, so that its onPageFinished callback in the client set below can start
        // the real PDF load.
        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl("about:blank");


        final String finalLink = courseDetail.getListaLessons().get(indice).getUrl();
        Log.d("fix", "link: " + finalLink);

        // This client replaces the plain one set above; its onPageFinished chains the blank page
        // into the PDF viewer page.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // After the blank page, load the PDF through the embedded Google viewer; hide the spinner once that finishes
                if (conta == 0) {
                    webview.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(finalLink));
                    conta++;
                } else {

                    // Every finish after the first one, which includes the viewer page itself,
                    // hides the spinner.
                    progressBar.setVisibility(View.INVISIBLE);

                }
            }
        });

    }


    /**
     * Runs after onCreate and on every return to the screen, so the completion button's look is
     * rebuilt from the lesson's current completed flag each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("prova", "resume");
        if(like!=null) {
            // If the like counter shows the literal text "null", the user is sent to MainActivity
            // and this activity is closed.
            if (like.getText().toString().equals("null")) {
                Log.d("fix", "valore null");
                Intent i = new Intent(this, MainActivity.class);
                startActivity(i);
                finish();

            }
        }
        // Completed is stored as "Si"; a completed lesson shows the style and text for marking it
        // as not finished, and any other value shows the style and text for marking it finished.
        if(courseDetail.getListaLessons().get(indice).getCompleted().equals("Si")) {
            b1.setBackgroundResource(R.drawable.buttoncorner2);
            b1.setText(resources.getString(R.string.segnacomelezionedaterminare));
        }
        else{
            b1.setBackgroundResource(R.drawable.buttoncorner);
            b1.setText(resources.getString(R.string.segnacomelezioneterminata));
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving again on pause means the file holds the latest courseDetail, including like,
        // favorite and completion changes made while the screen was open.
        saveLesson(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }



    @Override
    public void onConfigurationChanged(final Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        Log.d("prova", "cambio schermo");

        // Only portrait and landscape are handled; any other orientation leaves the cover button
        // as it was.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            b1.setVisibility(View.VISIBLE);

            Point size = new Point();

            // getRealSize includes system bars; on older platform versions without that method the
            // NoSuchMethodError falls back to getSize.
            try {
                display.getRealSize(size);
            } catch (NoSuchMethodError err) {
                display.getSize(size);
            }


            width = size.x;
            height = size.y;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) copri.getLayoutParams();


            // The height is divided by 100 before multiplying, so the remainder is dropped: a
            // height of 1920 gives 19 * 10 = 190 pixels.
            params.height = (height / 100) * 10;
            copri.setLayoutParams(params);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Point size = new Point();

            try {
                display.getRealSize(size);
            } catch (NoSuchMethodError err) {
                display.getSize(size);
            }


            width = size.x;
            height = size.y;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) copri.getLayoutParams();


            // Landscape uses 15%: a height of 1080 gives 10 * 15 = 150 pixels.
            params.height = (height / 100) * 15;
            copri.setLayoutParams(params);
        }
    }

    /**
     * Any menu item, the toolbar home button included, leaves this screen. Variabili.ripristino 1
     * is reset to 0 and the activity just finishes; any other value opens Lezione with index -2
     * and the same course.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item) {

        if (Variabili.ripristino == 1) {
            Variabili.ripristino = 0;
            finish();
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
        }
        else {
            myIntent = new Intent(Webviewpdf.this, Lezione.class);
            // NO_HISTORY keeps the Lezione activity off the back stack once the user leaves it.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            myIntent.putExtra("indice", -2);
            myIntent.putExtra("CourseDetail", courseDetail);
            startActivity(myIntent);
            finish();
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
        }

        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every key press calls the empty onBackPressed before the default key handling, so the back
     * key does not close the screen through it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        onBackPressed();
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Left empty on purpose to replace the default finish; the user leaves only through the back
     * arrow, the menu or the lesson arrows.
     */
    @Override
    public void onBackPressed() {

    }


    /**
     * The lesson type must be "PDF", "YouTube" or "Test". Any other value opens nothing and keeps
     * this activity open. Otherwise this activity is closed after the next one starts.
     */
    private void changeLesson(int i) {



        Intent intent = null;

        // The three checks are separate, but a type is only one of these strings, so at most one
        // intent is built: a "YouTube" lesson at i opens Lezione, for example.
        if (courseDetail.getListaLessons().get(i).getType().equals("PDF")) {
            intent = new Intent(Webviewpdf.this, Webviewpdf.class);

        }
        if (courseDetail.getListaLessons().get(i).getType().equals("YouTube")) {
            intent = new Intent(Webviewpdf.this, Lezione.class);

        }
        if (courseDetail.getListaLessons().get(i).getType().equals("Test")) {
            intent = new Intent(Webviewpdf.this, TestActivity.class);

        }
        // Any other type opens nothing.
        if (intent == null) return;
        // The same courseDetail object is passed on, so like, favorite and completion changes made
        // here reach the next lesson's screen.
        intent.putExtra("indice", i);
        intent.putExtra("CourseDetail", courseDetail);
        startActivity(intent);
        finish();

        // No slide animation between lessons, unlike the slide-down used when leaving to Lezione.
        overridePendingTransition(R.anim.no_change, R.anim.no_change);
    }

   @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Three exits by Variabili.ripristino: 2 finishes and keeps the value, 1 resets it to
            // 0 and finishes, and any other value opens Lezione with index -2 and NO_HISTORY
            // before finishing.
            case R.id.back:

                if (Variabili.ripristino == 2) {

                    finish();
                    overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);

                }
                else if (Variabili.ripristino == 1) {
                    Variabili.ripristino = 0;
                    finish();
                    overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);

                }

                else {
                    myIntent = new Intent(Webviewpdf.this, Lezione.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    myIntent.putExtra("indice", -2);
                    myIntent.putExtra("CourseDetail", courseDetail);
                    startActivity(myIntent);
                    finish();

                    overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
                }


                break;




            case R.id.backlessons:
                // Clear the saved last lesson before switching
                try {
                    // A serialized null replaces the saved UltimaLezione; a failed write is only
                    // logged, so navigation still goes ahead.
                    FileOutputStream fos = openFileOutput("myLezione",
                            Context.MODE_PRIVATE);
                    ObjectOutputStream os = new ObjectOutputStream(fos);
                    os.writeObject(null);
                    os.close();
                } catch (Exception e) {

                    e.printStackTrace();

                }

                // The file is cleared before this bound check, so at the first lesson (indice 0
                // gives -1) it is emptied and nothing else happens; onPause saves the lesson again
                // later.
                int backlessons = indice - 1;

                if (backlessons > -1) {
                    changeLesson(backlessons);
                }

                break;



            case R.id.forwardlessons:
                // Clear the saved last lesson before switching
                try {
                    FileOutputStream fos = openFileOutput("myLezione",
                            Context.MODE_PRIVATE);
                    ObjectOutputStream os = new ObjectOutputStream(fos);
                    os.writeObject(null);
                    os.close();
                } catch (Exception e) {

                    e.printStackTrace();

                }
                // Moves only while inside the list: with 5 lessons and indice 4, the value 5 is
                // not below 5, so nothing opens.
                int forwardlessons = indice + 1;


                if (forwardlessons < courseDetail.getListaLessons().size()) {
                    changeLesson(forwardlessons);

                }


                break;



            case R.id.lezionebtn:

                // A free course ("Si") cannot record completion: a toast is shown and no request
                // is sent.
                if(courseDetail.getFree().equals("Si"))
                {
                    Toast toast = Toast.makeText(this,resources.getString(R.string.GENERAL_ERROR_NO_FUNCTION_FREE_COURSE),Toast.LENGTH_SHORT);
                    toast.show();
                    break;

                }


                // Arguments are, in order: endpoint URL, hashed key, user ID, course ID, lesson
                // ID, and "1" for an already completed lesson or "2" otherwise. The task stores
                // the last one as caso, and the result is chosen from the server's response text.
                if(courseDetail.getListaLessons().get(indice).getCompleted().equals("Si"))
                {  new JSONAsyncTask00().execute(Variabili.url3+"completedLesson",Variabili.md5("API_KEY_PLACEHOLDER"),Variabili.userId,courseDetail.getCourseID(),
                        courseDetail.getListaLessons().get(indice).getLessonID(),"1");
                }
                else {
                    new JSONAsyncTask00().execute(Variabili.url3+"completedLesson",Variabili.md5("API_KEY_PLACEHOLDER"),Variabili.userId,courseDetail.getCourseID(),
                            courseDetail.getListaLessons().get(indice).getLessonID(),"2");
                }

                break;


            // A tag of "1" means the user already likes the lesson, so the request asks for a
            // dislike; a tag of "0" asks for a like.
            case R.id.lineacuore:
                String tipo;
                if (cuore.getTag().equals("1")) {
                    tipo="dislike";

                } else {
                    tipo="like";
                }
                String url = Variabili.url3+"likeDislikeLesson?";
                // The values are joined into the parameter string as they are, without URL
                // encoding.
                String urlParameters = "encryptedKey=" + Variabili.md5("API_KEY_PLACEHOLDER") + "&userID=" + Variabili.userId+
                        "&courseID=" + courseDetail.getCourseID()+
                        "&lessonID=" + courseDetail.getListaLessons().get(indice).getLessonID()+
                        "&type=" + tipo;

                // SendRequest receives the heart image and the counter so that, on success, it can
                // flip the tag and icon and change the count by one.
                new SendRequest(cuore,like).execute(url,urlParameters);
                break;

            case R.id.lineafavoriti:

                String urlfavorite = Variabili.url3+"setFavoritedLesson?";
                String tipo2;
                // tipo2 is the requested new state, the opposite of the lesson's current favorite
                // flag, and it also tells SendsetFavoritedLesson which icon to show on success.
                if (courseDetail.getListaLessons().get(indice).getFavorite().equals("yes")) {
                    tipo2 = "no";
                }
                else{
                    tipo2 = "yes";
                }

                String urlParametersFavorite = "encryptedKey=" + Variabili.md5("API_KEY_PLACEHOLDER") + "&lang="+textlingua+"&userID=" + Variabili.userId+
                        "&courseID=" + courseDetail.getCourseID()+
                        "&lessonID=" + courseDetail.getListaLessons().get(indice).getLessonID()+
                        "&type=" + tipo2;


                Log.d("fix", urlParametersFavorite);

                new SendsetFavoritedLesson(imagefavorite,tipo2).execute(urlfavorite,urlParametersFavorite);

                break;



        }
    }


    /**
     * Sends the completion request as a form POST over HttpURLConnection, reads the whole reply in
     * the background, and on the UI thread marks the current lesson completed or not completed
     * from the reply.
     */
    class JSONAsyncTask00 extends AsyncTask<String, Void, String> {

        BufferedReader in = null;
        /**
         * error becomes 1 when building the URL, opening the connection, setting the method,
         * writing the body or reading the reply throws; onPostExecute then shows a toast instead
         * of parsing.
         */
        int error=0, resCode = -1;
        OutputStream os = null;
        String lezionId;
        String caso;

        private JSONAsyncTask00() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground( String... params) {
            // The lesson ID and the mode flag are kept from the arguments; the form body below
            // sends the course ID and lesson ID from the arguments but the user ID from Variabili.
            lezionId = params[4];
            caso=params[5];

            String urlParameters = "encryptedKey=" + params[1] + "&userID=" + Variabili.userId+
                    "&courseID=" + params[3]+
                    "&lessonID=" + params[4];

            // Content-Length must count bytes, not characters, so the length is taken from the
            // UTF-8 bytes: "è" counts as 2.
            byte[] postData = urlParameters.getBytes(Charset.forName("UTF-8"));
            int postDataLength = postData.length;

            URL url = null;
            try {
                url = new URL(params[0]);
            } catch (MalformedURLException e) {


                error=1;
                e.printStackTrace();
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                error=1;
                e.printStackTrace();
            }
            connection.setDoOutput(true);
            // Redirects are not followed, so the reply is read from the first response the server
            // sends.
            connection.setInstanceFollowRedirects(false);
            try {
                connection.setRequestMethod("POST");
            } catch (ProtocolException e) {
                error=1;
                e.printStackTrace();
            }
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            connection.setUseCaches(false);

            DataOutputStream wr = null;
            try {
                // If the output stream cannot be opened, wr stays null and the write below is
                // skipped.
                wr = new DataOutputStream(connection.getOutputStream());
            } catch (IOException e) {

                e.printStackTrace();
            }
            if (postData != null && wr != null) {
                try {
                    wr.write(postData);
                    wr.close();
                } catch (IOException e) {
                    error=1;
                    e.printStackTrace();
                }
            }

            // HttpURLConnection throws an IOException here for error status codes, which sets
            // error and leaves in null, so no reply is read.
            try {
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            } catch (IOException e) {
                error=1;
                e.printStackTrace();
            }
            StringBuilder sb = new StringBuilder();
            String line = null;
            if (in != null) {
                try {
                    // readLine drops line breaks and the lines are joined without a separator,
                    // which leaves a JSON reply intact.
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    error=1;
                }
            }
            connection.disconnect();

            // Returns an empty string when nothing was read; with error still 0, new JSONObject
            // then throws and the server error alert is shown.
            return sb.toString();

        }



        @Override
        protected void onPostExecute(final String result) {


            if(error==0) {
                try {
                JSONObject jsonResponse = new JSONObject(result);
                String campo = jsonResponse.getString("response");
                // On "success" the lesson is marked "Si" and the button switches to the "mark as
                // not finished" look before a dialog is shown.
                if (campo.equals("success")) {

                    ArrayList<Lessons> lista = courseDetail.getListaLessons();
                    Lessons singolalezione  = lista.get(indice);
                    singolalezione.setCompleted("Si");
                    lista.set(indice,singolalezione);
                    courseDetail.setListaLessons(lista);
                    b1.setBackgroundResource(R.drawable.buttoncorner2);
                    b1.setText(resources.getString(R.string.segnacomelezionedaterminare));
                    // getCorsiCompleti checks the updated lesson list; when it returns true the
                    // dialog names the course as completed by appending its title, and otherwise
                    // it reports only the lesson.
                    if(Variabili.getCorsiCompleti(courseDetail.getListaLessons()))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Webviewpdf.this);
                        builder.setTitle(resources.getString(R.string.LESSONS_CONGRATULATIONS));
                        builder.setMessage(resources.getString(R.string.LESSONS_COURSE_COMPLETED)+courseDetail.getTitle());

                        builder.setCancelable(true);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                            }
                        });

                        AlertDialog alert2 = builder.create();
                        alert2.show();
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Webviewpdf.this);
                        builder.setTitle(resources.getString(R.string.LESSONS_CONGRATULATIONS));
                        builder.setMessage(resources.getString(R.string.LESSONS_LESSON_COMPLETED));
                        builder.setCancelable(true);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                            }
                        });

                        AlertDialog alert2 = builder.create();
                        alert2.show();
                    }

                } else  if (campo.equals("Stato lezione ripristinato")) {

                    b1.setBackgroundResource(R.drawable.buttoncorner);
                    b1.setText(resources.getString(R.string.segnacomelezioneterminata));
                    ArrayList<Lessons> lista = courseDetail.getListaLessons();
                    Lessons singolalezione  = lista.get(indice);
                    singolalezione.setCompleted("No");
                    lista.set(indice,singolalezione);
                    courseDetail.setListaLessons(lista);

                }

            } catch (JSONException e) {
                e.printStackTrace();
                AlertDialog.Builder builder = Metodi.getAlertErroreServer(Webviewpdf.this);
                AlertDialog alert11 = builder.create();
                alert11.show();
            }

        }

            else {

                // Reached when any step of the request set error to 1.
                String text = resources.getString(R.string.impossibilecontattareilserver);
                int duration = Toast.LENGTH_SHORT;

                Toast toast = Toast.makeText(Webviewpdf.this, text, duration);
                toast.show();
            }


    }


    }

    /**
     * Writes an UltimaLezione holding indice, the given video time and the whole courseDetail to
     * "myLezione". MODE_PRIVATE replaces the old file content, so only the last lesson is kept. A
     * failed write, including an object that cannot be serialized, is only logged.
     */
    public void saveLesson(int currentTimeVideo)
    {
        UltimaLezione ultimaLezione =new UltimaLezione();
        ultimaLezione.setIndice(indice);
        ultimaLezione.setTimevideo(currentTimeVideo);
        ultimaLezione.setCourseDetail(courseDetail);
        try {
            FileOutputStream fos = openFileOutput("myLezione",
                    Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);

            os.writeObject(ultimaLezione);
            os.close();
        } catch (Exception e) {

            e.printStackTrace();

        }
    }



    /**
     * Sends the like or dislike request through Metodi.getPost2 and, on success, updates the given
     * heart image, the counter and the lesson's likes list together.
     */
    public class SendRequest extends AsyncTask<String, Void, String> {
        BufferedReader in = null;
        int error = 0;
        StringBuilder total;
        TextView textView;
        ImageView imageView;

        private SendRequest(ImageView imageView,TextView textView)  {

            this.imageView = imageView;
            this.textView=textView;
        }
        @Override
        protected String doInBackground(String... info) {
            // execute gets (url, parameters) while getPost2 takes them in the reverse order,
            // parameters first.
            return Metodi.getPost2(info[1], info[0]);
        }

        @Override
        protected void onPostExecute(final String results) {
            Log.d("fix", "Risposta like/dislike: " + results);
            try {
                JSONObject jsonResponse = new JSONObject(results);
                if (jsonResponse.getString("response").equals("success")) {
                    // The counter is changed from its shown value instead of being fetched again:
                    // 12 becomes 11 on dislike or 13 on like.
                    int valore = Integer.valueOf(textView.getText().toString());
                    if (imageView.getTag().equals("1"))
                    {
                        Log.d("fix", "non mi piace più");
                        imageView.setTag("0");
                        imageView.setImageResource(R.mipmap.likes);
                        textView.setText(String.valueOf(valore-1));

                        ArrayList<String> listaLikes = courseDetail.getListaLessons().get(indice).getLikes();
                        // remove(Object) takes out the first occurrence of this user's ID from the
                        // likes list.
                        listaLikes.remove(Variabili.userId);

                        // The updated likes list is set back on the lesson and the lesson back
                        // into courseDetail, so onPause saves the new state.
                        ArrayList<Lessons> lista = courseDetail.getListaLessons();
                        Lessons singolalezione  =  lista.get(indice);
                        singolalezione.setLikes(listaLikes);
                        lista.set(indice,singolalezione);
                        courseDetail.setListaLessons(lista);
                    }
                    else
                    {
                        Log.d("fix", "mi piace ");
                        imageView.setTag("1");
                        imageView.setImageResource(R.mipmap.like_selected);
                        textView.setText(String.valueOf(valore+1));

                        ArrayList<String> listaLikes = courseDetail.getListaLessons().get(indice).getLikes();
                        // The user ID is appended, keeping the list size equal to the counter just
                        // raised by one.
                        listaLikes.add(Variabili.userId);

                        ArrayList<Lessons> lista = courseDetail.getListaLessons();
                        Lessons singolalezione  =  lista.get(indice);
                        singolalezione.setLikes(listaLikes);
                        lista.set(indice,singolalezione);
                        courseDetail.setListaLessons(lista);
                    }


                }
                else {
                    AlertDialog.Builder builder = Metodi.getAlertErroreServer(Webviewpdf.this);
                    AlertDialog alert11 = builder.create();
                    alert11.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                AlertDialog.Builder builder = Metodi.getAlertErroreServer(Webviewpdf.this);
                AlertDialog alert11 = builder.create();
                alert11.show();

            }


        }
    }

    /**
     * Sends the favorite request and, on success, sets the icon and the lesson's favorite flag to
     * caso, the state requested by the click handler ("yes" or "no").
     */
    public class SendsetFavoritedLesson extends AsyncTask<String, Void, String> {
        BufferedReader in = null;
        int error = 0;
        StringBuilder total;
        ImageView imageView;
        String caso;

        private SendsetFavoritedLesson(ImageView mImageView,String caso)  {

         imageView=mImageView;
         this.caso=caso;
        }
        @Override
        protected String doInBackground(String... info) {
            // Same argument swap as in SendRequest: parameters first, then the URL.
            return Metodi.getPost2(info[1], info[0]);
        }

        @Override
        protected void onPostExecute(final String results) {

            try {
                JSONObject jsonResponse = new JSONObject(results);
                if (jsonResponse.getString("response").equals("success")) {
                    // caso "no" means the lesson was removed from favorites; any other value is
                    // treated as "yes".
                    if (caso.equals("no"))
                    {
                        imageView.setImageResource(R.mipmap.favorite);
                        ArrayList<Lessons> lista = courseDetail.getListaLessons();
                        Lessons singolalezione  =  lista.get(indice);
                        singolalezione.setFavorite("no");
                        lista.set(indice,singolalezione);
                        courseDetail.setListaLessons(lista);
                    }
                    else
                    {
                        imageView.setImageResource(R.mipmap.favorite_selected);
                        ArrayList<Lessons> lista = courseDetail.getListaLessons();
                        Lessons singolalezione  =  lista.get(indice);
                        singolalezione.setFavorite("yes");
                        lista.set(indice,singolalezione);
                        courseDetail.setListaLessons(lista);
                    }


                }
                else {
                    // A non-success reply is shown to the user as is, under the "attenzione"
                    // title, and the favorite state is left unchanged.
                    AlertDialog.Builder builder = Metodi.getAlertRispostaServer(resources.getString(R.string.attenzione),jsonResponse.getString("response"),Webviewpdf.this);
                    AlertDialog alert11 = builder.create();
                    alert11.show();
                }
            } catch (JSONException e) {
                // A reply that cannot be parsed as JSON shows the generic server error alert
                // instead.
                e.printStackTrace();
                AlertDialog.Builder builder = Metodi.getAlertErroreServer(Webviewpdf.this);
                AlertDialog alert11 = builder.create();
                alert11.show();

            }


        }
    }
}
