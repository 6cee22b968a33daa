/*
 * Shows either one lesson of a course or, when the "indice" extra is -1 or -2, the course's full
 * lesson list. In lesson mode, onCreate builds the player screen and hosts a YouTubeFragment in
 * R.id.frame, with a LezioneCopyAdapter list scrolled to the current lesson. It also wires buttons
 * that onClick routes to lesson changes, the full-screen toggle, likes, favorites and completion
 * requests. In list mode, JSONAsyncTask0 asks the server about access, then shows a
 * LezioneCopyAdapter2 or opens Appinpurchase. The completion, like and favorite tasks change the
 * shared courseDetail in place, and saveLesson keeps the last lesson and video time in the private
 * file "myLezione".
 */
package time.com.pallesi.com.osmcorsi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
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
 * The activity is its own click listener, so every view registered in onCreate arrives in the
 * single onClick switch, which branches on the view id.
 */
public class Lezione extends AppCompatActivity implements View.OnClickListener{

        /**
         * Course taken from the "CourseDetail" extra. Its lesson list is edited in place by the
         * background tasks, and it is passed on whenever another lesson screen or the list screen
         * is started.
         */
        CourseDetail courseDetail;
        RecyclerView lv;
        RelativeLayout linearLayout;
        TextView txt;
        TextView like;
        String id;
        String image;
        String free;
        ProgressBar progressBar;
        Button b01;
        ImageView b1;
        ImageView b2;
        ImageView back;
        ImageView cuore;
        ProgressBar pb;
        LinearLayout cuorequadrato;
        AppBarLayout appbar;
        int nlezione;
        /**
         * Position of the shown lesson in courseDetail's lesson list. The values -1 and -2 instead
         * select the lesson-list mode, and the Back button of a lesson reopens this activity with
         * -2.
         */
        int indice;
        /**
         * Full-screen toggle whose tag records the state: "0" is the normal layout and "1" is full
         * screen. onConfigurationChanged only resizes views while the tag is "0".
         */
        ImageView imagefull;
        View view;
        View viewinpausa;
        LezioneCopyAdapter ad;
        /**
         * Set only after JSONAsyncTask0 grants access. onOptionsItemSelected hands its course back
         * as the activity result.
         */
        LezioneCopyAdapter2 ad2;
        Intent myIntent;
        /**
         * Last video position passed to saveLesson. onPause and the Back button write the resume
         * point again only while this is above zero.
         */
        int timevideo;
        SharedPreferences settings;
        String textlingua;
        /**
         * Resources built in onCreate from the assets, display metrics and current configuration.
         * Most user-visible strings in this class are read through it.
         */
        Resources resources;
        /**
         * Auto-advance dialog created by setAlertFinish. It stays null until that method first
         * runs, hence the null check in onPause.
         */
        AlertDialog OptionDialog = null;
        /**
         * Seven-second countdown started by setAlertFinish. When it ends it opens the next lesson,
         * unless it was cancelled first.
         */
        CountDownTimer gt;
        LinearLayout lineacuorealtezza;
        YouTubeFragment fragment;
        View v1;
        LinearLayout linearfavorite;
        ImageView imagefavorite;

    /**
     * Chooses the layout from indice, finds and wires the views, then either sets up the player
     * and lesson list or starts the access check for the list mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = getSharedPreferences("OSM", MODE_PRIVATE);

        // Language code saved under the R.string.lingua key, or null if none was saved. It is sent
        // as the lang parameter, and a null is concatenated as the text "null".
        textlingua=settings.getString(getString(R.string.lingua), null);

        Configuration conf = getResources().getConfiguration();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // A separate Resources object built from the same assets, metrics and configuration. Later
        // string lookups go through it rather than through getResources().
        resources = new Resources(getAssets(),dm,conf);

        // Starting at zero means a lesson that was never played is not saved by onPause.
        timevideo=0;

        // Without extras, indice keeps its default 0 and courseDetail stays null, so the lesson
        // branch below is taken.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            indice = bundle.getInt("indice");
            courseDetail = (CourseDetail) getIntent().getSerializableExtra("CourseDetail");

        }

            // Any index other than -1 and -2 selects the lesson layout with its own back,
            // full-screen and favorite controls. The list layout instead gets an up arrow on its
            // toolbar.
            if(indice!=-1 && indice!=-2) {
                setContentView(R.layout.activity_lezione);

                back=findViewById(R.id.back);
                back.setOnClickListener(this);

                imagefull=findViewById(R.id.fullscreen);
                imagefull.setOnClickListener(this);
                // Starts in the normal, non-full-screen state, which onConfigurationChanged and
                // the full-screen case both test.
                imagefull.setTag("0");

                lineacuorealtezza= findViewById(R.id.lineacuorealtezza);

                progressBar = findViewById(R.id.progressBar);

                view=findViewById(R.id.viewload);

                viewinpausa=findViewById(R.id.viewinpausa);

                linearfavorite=findViewById(R.id.lineafavoriti);
                linearfavorite.setOnClickListener(this);

                imagefavorite=findViewById(R.id.imagefavorite);


            }else{
                setContentView(R.layout.activity_lezione2);
                Toolbar toolbar = findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);

                if(getSupportActionBar()!=null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                }
            }

            // The video container and the completion button exist only in the lesson layout, so
            // they are looked up only there.
            if(indice!=-1 && indice!=-2) {
                linearLayout = findViewById(R.id.linearvideo);
                b01 = findViewById(R.id.lezionebtn);
                b01.setOnClickListener(this);
            }

            appbar = findViewById(R.id.appbar);

            Toolbar toolbar = findViewById(R.id.toolbar);

            setSupportActionBar(toolbar);

            // setStatusBarColor exists only from API 21, so older devices keep the default status
            // bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                // Here is where you set the color of the Status Bar
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));

            }

            pb = findViewById(R.id.progressBar3);

            txt = findViewById(R.id.titolo1);

        if(indice!=-1 && indice!=-2){

            txt.setText(courseDetail.getListaLessons().get(indice).getTitle());

            // The window starts without the full-screen flag and gets it only when launched in
            // landscape. A weight of 100 gives the video container the whole height, against 45 in
            // portrait.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,100));
            }

            b1 = findViewById(R.id.backlessons);
            b1.setOnClickListener(this);

            b2 = findViewById(R.id.forwardlessons);
            b2.setOnClickListener(this);

        pb.setVisibility(View.INVISIBLE);

        // The fragment receives the same index and course through its arguments. replace puts it
        // into R.id.frame, and the arguments are attached before commit.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Bundle arguments = new Bundle();
        arguments.putInt("indice", indice);
        arguments.putSerializable("CourseDetail", courseDetail );

        fragment = new YouTubeFragment();
        fragmentTransaction.replace(R.id.frame, fragment);

        fragment.setArguments(arguments);
        fragmentTransaction.commit();

        // The button always offers the opposite of the current state. A lesson whose completed
        // flag is "Si" offers to mark it unfinished; any other value offers to mark it finished.
        if(indice!=-1 && indice!=-2) {
            if (courseDetail.getListaLessons().get(indice).getCompleted().equals("Si")) {
                b01.setBackgroundResource(R.drawable.buttoncorner2);
                b01.setText(resources.getString(R.string.segnacomelezionedaterminare));
            } else {
                b01.setBackgroundResource(R.drawable.buttoncorner);
                b01.setText(resources.getString(R.string.segnacomelezioneterminata));
            }

            // The heart and its container are wired only when Variabili.connesso is 1.
            if(Variabili.connesso==1) {

                cuore=findViewById(R.id.imagelike);

                cuorequadrato=findViewById(R.id.lineacuore);
                cuorequadrato.setOnClickListener(this);


            // The heart's tag mirrors whether the user's id is in the lesson's likes: "1" means
            // liked, "0" means not. SendRequest reads this tag to choose between like and dislike.
            if(courseDetail.getListaLessons().get(indice).getLikes().contains(Variabili.userId)){
                    cuore.setImageResource(R.mipmap.like_selected);
                    cuore.setTag("1");
                }else {
                    cuore.setTag("0");
                }


                // Only the exact value "yes" shows the selected favorite icon; any other value
                // shows the plain one.
                if(courseDetail.getListaLessons().get(indice).getFavorite().equals("yes")){
                    imagefavorite.setImageResource(R.mipmap.favorite_selected);
                }else{
                    imagefavorite.setImageResource(R.mipmap.favorite);
                }

            }


            like = findViewById(R.id.textnlike);

            // The count is the size of the likes list, so three user ids show "3". SendRequest
            // later adds or subtracts one from this text.
            like.setText(String.valueOf(courseDetail.getListaLessons().get(indice).getLikes().size()));

       }


                    // The side list of lessons is scrolled so the current lesson is visible. The
                    // adapter gets the index and can mark it.
                    lv = findViewById(R.id.listlez);
                    ad = new LezioneCopyAdapter(this,courseDetail,indice);

                    RecyclerView.LayoutManager lM = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
                    lv.setLayoutManager(lM);
                    lv.setAdapter(ad);
                    lv.scrollToPosition(indice);
        }else{//lista lezioni del corso
            // List mode is locked to portrait, so onConfigurationChanged's lesson branches never
            // apply here.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            txt.setText(courseDetail.getTitle());


            // The parameters go in order as URL, key, user id, device id and course id. This
            // matches params[0] to params[4] in JSONAsyncTask0.doInBackground.
            JSONAsyncTask0 jsonAsyncTask =new JSONAsyncTask0(this);
            jsonAsyncTask.execute(Variabili.url3 + "userForCourse", Variabili.md5("pippo"),Variabili.userId,"prova",courseDetail.getCourseID());
        }

    }

    /**
     * Stops the auto-advance, stores the resume point and pauses playback whenever the activity
     * leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Dismissing the dialog and cancelling its timer on pause keeps the auto-advance from
        // outliving the window.
        if(OptionDialog!=null) {
            OptionDialog.dismiss();
        }
        if(gt!=null) {
            gt.cancel();
        }

        // Only a position above zero is saved, so an unplayed lesson does not overwrite the resume
        // point written earlier.
        if(timevideo>0) {
            saveLesson(timevideo,1);
        }

        if(fragment!=null) {
            if (fragment.getWebView() != null) {
                // Runs the page function pausaVideo() inside the fragment's WebView, so playback
                // stops while the activity is hidden.
                fragment.getWebView().loadUrl("javascript:pausaVideo();");
            }
        }
    }

    /**
     * Destroys the fragment's WebView together with the activity, so its page and player are
     * released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(fragment!=null) {
            if (fragment.getWebView() != null) {
                fragment.getWebView().destroy();
            }
        }
    }

    /**
     * Only delegates to the default. The index and course come back from the launching intent in
     * onCreate, not from this bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On rotation, resizes the video area and switches the full-screen flag, but only in lesson
     * mode and only while the user has not turned on full screen with the toggle.
     */
    @Override
    public void onConfigurationChanged(Configuration conf){
        super.onConfigurationChanged(conf);

        /**
         * scopro che orientamento hai adesso*/
        if(conf.orientation == Configuration.ORIENTATION_PORTRAIT)
        {

            if(indice!=-1 && indice!=-2) {
                if(imagefull.getTag().equals("0")) {

                    lv.scrollToPosition(indice);

                    // Portrait gives the video a weight of 45, brings back the app bar at
                    // wrap-content height and clears full screen. Scrolling keeps the current
                    // lesson visible in the list.
                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 45));

                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appbar.getLayoutParams();
                    params.height = CoordinatorLayout.LayoutParams.WRAP_CONTENT;

                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }


        }

        if(conf.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {

            if(indice!=-1 && indice!=-2) {
                if(imagefull.getTag().equals("0")) {
                    // Landscape gives the video the whole height (weight 100) and hides the status
                    // bar through the full-screen flag.
                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 100));

                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        }
    }

    /**
     * If the like count reads the text "null", this returns the user to MainActivity and closes
     * this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(like!=null) {
            if (like.getText().toString().equals("null")) {
                Intent myIntent = new Intent(this, MainActivity.class);
                startActivity(myIntent);
                finish();
            }
        }

    }



/**
 * Posts the course access check, then on the UI thread either shows the lesson list or redirects
 * the user. As an inner class it reads textlingua, courseDetail, pb and resources from the
 * activity.
 */
class JSONAsyncTask0 extends AsyncTask<String, Void, String> {

    BufferedReader in=null;
    int resCode=-1;
    int error = 0;
    OutputStream os=null;
    /**
     * Activity handed to LezioneCopyAdapter2 as its context.
     */
    Lezione login;

    private JSONAsyncTask0(Lezione log) {
        super();

        this.login = log;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {

        // Builds the form body from params 1 to 4 plus the language, with values concatenated as
        // given. For example, params [url, k, u, d, c] give
        // encryptedKey=k&userID=u&deviceID=d&courseID=c&lang=<code>.
        String data = "encryptedKey=" + params[1];
        data += "&userID=" + params[2];
        data += "&deviceID=" + params[3];
        data += "&courseID=" + params[4];
        data += "&lang=" + textlingua;

        byte[] postData = new byte[0];
        // Content-Length must be the UTF-8 byte count, not the character count. An "è" in the body
        // counts as 2 bytes.
        postData = data.getBytes(Charset.forName("UTF-8"));
        int postDataLength = postData.length;
        URL url = null;
        try {
            url = new URL(params[0]);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
        urlConnection.setDoOutput( true );
        // Redirects are not followed, so a redirect reply is read as it is instead of being chased
        // to another URL.
        urlConnection.setInstanceFollowRedirects( false );
        try {
            urlConnection.setRequestMethod( "POST" );
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        urlConnection.setRequestProperty("charset", "utf-8");
        urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength ));
        urlConnection.setUseCaches(false);

        DataOutputStream wr = null;
        try {
            wr = new DataOutputStream( urlConnection.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The body is written only if the output stream could be opened.
        if (wr != null) {
            try {
                wr.write(postData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // HttpURLConnection throws IOException for error statuses, and then in stays null. The
        // method then returns an empty string, which fails JSON parsing in onPostExecute.
        try {
            in= new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        } catch (IOException e) {
            e.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();
        String line = null;

        // Lines are joined without separators, which leaves a JSON body intact.
        if (in != null) {
            try {
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }


    /**
     * Runs on the UI thread with the joined reply and decides between the lesson list, the
     * purchase screen and MainActivity.
     */
    @Override
    protected void onPostExecute(String result) {

        if (error == 0) {

            try {

                // An empty or non-JSON reply throws JSONException, which the catch below handles
                // with a toast.
                JSONObject jsonObj = new JSONObject(result);

                String risposta = jsonObj.getString("response");

                // A course without a free flag sends the user to MainActivity and closes this
                // screen.
                if(risposta==null || courseDetail.getFree()==null) {
                    Intent myIntent = new Intent(Lezione.this, MainActivity.class);
                    Lezione.this.startActivity(myIntent);
                    finish();
                }else {

                    // Access is granted when the server answers "success" or the course's free
                    // flag is "Si". Any other reply for a course not marked free opens
                    // Appinpurchase with the course's description, image, id, title and the full
                    // course.
                    if (risposta.equals("success") || courseDetail.getFree().equals("Si")) {
                        pb.setVisibility(View.INVISIBLE);

                        // The list reuses the RecyclerView from the list layout, and the adapter
                        // gets the language and resources for its labels.
                        RecyclerView lv = (RecyclerView) findViewById(R.id.listlez);
                        ad2 = new LezioneCopyAdapter2(login, courseDetail, indice,resources,textlingua);
                        lv.setAdapter(ad2);

                        RecyclerView.LayoutManager lM = new LinearLayoutManager(Lezione.this, LinearLayoutManager.VERTICAL, false);
                        lv.setLayoutManager(lM);
                        lv.setAdapter(ad2);

                    } else {
                        pb.setVisibility(View.INVISIBLE);
                        Intent myIntent = new Intent(Lezione.this, Appinpurchase.class);
                        myIntent.putExtra("descrizione", courseDetail.getDescription());
                        myIntent.putExtra("image", courseDetail.getImage());
                        myIntent.putExtra("id", courseDetail.getCourseID());
                        myIntent.putExtra("CourseDetail", courseDetail);
                        myIntent.putExtra("corso", courseDetail.getTitle());
                        Lezione.this.startActivity(myIntent);
                        Lezione.this.finish();
                        // Set right after finish, so the closing screen slides up instead of using
                        // the default transition.
                        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                pb.setVisibility(View.INVISIBLE);

                Toast.makeText(getApplicationContext(), resources.getString(R.string.impossibilecontattareilserver), Toast.LENGTH_SHORT).show();
            }
        }else {

            pb.setVisibility(View.INVISIBLE);

            Toast.makeText(getApplicationContext(), resources.getString(R.string.impossibilecontattareilserver), Toast.LENGTH_SHORT).show();

        }
    }
}

    /**
     * Closes this screen. Passing true swaps it with no visible animation, as changeLesson does so
     * the next lesson appears in place; false slides it up.
     */
    public void terminato(boolean fine) {
        finish();
        if(fine==true) {
            overridePendingTransition(R.anim.no_change, R.anim.no_change);
        }else {
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        }
    }

    public CourseDetail getCourseDetail() {
        return courseDetail;
    }

    public void setCourseDetail(CourseDetail courseDetail) {
        this.courseDetail = courseDetail;
    }

    /**
     * Only changes visibility; the full-screen tag and layout stay as they are.
     */
    public void hideButtonFullScreen(){
        imagefull.setVisibility(View.INVISIBLE);
    }

    public void showButtonFullScreen(){
        imagefull.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the lesson at indicenew in the activity that fits its type: Webviewpdf for "PDF", this
     * class for "YouTube", TestActivity for "Test". It passes the same course and closes this
     * screen without animation. Callers check that indicenew is inside the list.
     */
    private void changeLesson(int indicenew){

        /**
         * Passaggio fra Test, PDF, YouTube
         */

        Intent in=null;

        if(courseDetail.getListaLessons().get(indicenew).getType().equals("PDF")){
            in = new Intent(this, Webviewpdf.class);
        }
        if(courseDetail.getListaLessons().get(indicenew).getType().equals("YouTube")){
            in = new Intent(this, Lezione.class);
        }
        if(courseDetail.getListaLessons().get(indicenew).getType().equals("Test")){
            in = new Intent(this, TestActivity.class);
        }

        if(in!=null ) {
            // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance of the
            // target in the task, instead of stacking another copy on top.
            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            // Any other type opens nothing.
            return;
        }

        in.putExtra("indice", indicenew);
        in.putExtra("CourseDetail", courseDetail);

        startActivity(in);

        terminato(true);
    }

    /**
     * Dispatches on the clicked view's id. Every lesson-only case relies on the views that
     * onCreate finds in lesson mode.
     */
    @Override
    public void onClick(View v) {

        switch(v.getId()) {
            case R.id.back:

                // Stores the resume point before leaving, if the video reported a position.
                if (timevideo>0) {
                    saveLesson(timevideo,1);
                }

                if (fragment != null) {
                    if (fragment.getWebView() != null) {
                        // When the fragment has a WebView, its host activity is finished.
                        fragment.getActivity().finish();
                    }
                }

                // Variabili.ripristino decides where Back goes. A value of 2 just closes, and 1
                // resets it to 0 and closes. Otherwise list mode returns to MainActivity and
                // lesson mode reopens this activity with -2 to show the course list.
                if (Variabili.ripristino == 2) {
                    finish();
                    overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);

                } else if (Variabili.ripristino == 1) {
                    Variabili.ripristino = 0;
                    finish();
                    overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);

                } else if (indice == -1 || indice == -2) {
                    Intent myIntent = new Intent(this, MainActivity.class);
                    startActivity(myIntent);
                    finish();
                    overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);

                } else {
                    myIntent = new Intent(this, Lezione.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    myIntent.putExtra("indice", -2);
                    myIntent.putExtra("CourseDetail", courseDetail);
                    startActivity(myIntent);
                    finish();
                    overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
                }


                break;
            case R.id.backlessons:


                try {
                    // Writing null to "myLezione" clears the saved resume point before the lesson
                    // changes. MODE_PRIVATE truncates the file.
                    FileOutputStream fileout=openFileOutput("myLezione", MODE_PRIVATE);
                    ObjectOutputStream out = new ObjectOutputStream(fileout);

                    out.writeObject(null);

                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Previous index. From the first lesson this is -1, so nothing opens.
                int indicenew = indice - 1;

                if (indicenew > -1) {//torno indietro nelle lezioni
                    if (indice != -1 && indice != -2) {
                        changeLesson(indicenew);

                    }
                }

                break;
            case R.id.forwardlessons:

                try {
                    // Writing null to "myLezione" clears the saved resume point before the lesson
                    // changes. MODE_PRIVATE truncates the file.
                    FileOutputStream fileout=openFileOutput("myLezione", MODE_PRIVATE);
                    ObjectOutputStream out = new ObjectOutputStream(fileout);

                    out.writeObject(null);

                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Next index. On the last lesson, for example indice 4 of 5 lessons, indicenew 5
                // is not below the size and nothing opens.
                indicenew = indice + 1;

                if (indicenew < courseDetail.getListaLessons().size()) {//vado avanti nelle lezioni
                    if (indice != -1 && indice != -2) {
                        changeLesson(indicenew);
                    }
                }

                break;
            // Moves forward like the arrow, but it does not clear the saved resume point first.
            case R.id.next:

                if (indice + 1 < courseDetail.getListaLessons().size()) {

                    changeLesson(indice+1);
                }

            break;

            case R.id.fullscreen:

                // Screen density, used to turn the 50 dp bar height into pixels.
                final float scale = getResources().getDisplayMetrics().density;

                // A tag of "1" means full screen is active, so this branch restores the normal
                // layout.
                if(imagefull.getTag().equals("1")) {
                    imagefull.setTag("0");

                    FrameLayout frame = findViewById(R.id.frame);
                    RelativeLayout.LayoutParams loparp = (RelativeLayout.LayoutParams) frame.getLayoutParams();
                    // Converts 50 dp to pixels with rounding. At density 2.0, 50 * 2 + 0.5 =
                    // 100.5, which truncates to 100.
                    int unpixel=(int) (50 * scale + 0.5f);

                    // The bottom margin leaves room for the 50 dp bar with the like and favorite
                    // controls, which is pinned below the video.
                    loparp.setMargins(0, 0, 0, unpixel);

                    frame.setLayoutParams(loparp);

                    RelativeLayout.LayoutParams loparp2 = (RelativeLayout.LayoutParams) imagefull.getLayoutParams();
                    loparp2.setMargins(0, 0, 0, unpixel);
                    imagefull.setLayoutParams(loparp2);

                    /**
                     * scopro che orientamento hai adesso*/
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

                        lv.scrollToPosition(indice);

                        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 45));

                        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appbar.getLayoutParams();
                        params.height = CoordinatorLayout.LayoutParams.WRAP_CONTENT;

                        //allineo la barra in basso
                        RelativeLayout.LayoutParams layoutParamslinea = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, unpixel);
                        layoutParamslinea.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        lineacuorealtezza.setLayoutParams(layoutParamslinea);


                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        // The bar and video container go back to transparent after the black used
                        // in full screen.
                        lineacuorealtezza.setBackgroundColor(0x00000000);
                        linearLayout.setBackgroundColor(0x00000000);



                    } else {

                        // In landscape the video keeps the whole height (weight 100), but the app
                        // bar and bottom bar return. The full-screen flag stays set, as
                        // onConfigurationChanged sets it for landscape.
                        lv.scrollToPosition(indice);

                        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 100));

                        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appbar.getLayoutParams();
                        params.height = CoordinatorLayout.LayoutParams.WRAP_CONTENT;

                        //allineo la barra in basso
                        RelativeLayout.LayoutParams layoutParamslinea = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,unpixel);
                        layoutParamslinea.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        lineacuorealtezza.setLayoutParams(layoutParamslinea);

                        lineacuorealtezza.setBackgroundColor(0x00000000);
                        linearLayout.setBackgroundColor(0x00000000);
                    }



                }else {
                    // Entering full screen removes the margins, gives the video the whole height,
                    // collapses the app bar and bottom bar to zero height and paints the
                    // background black.
                    imagefull.setTag("1");

                    FrameLayout frame = findViewById(R.id.frame);
                    RelativeLayout.LayoutParams loparp=(RelativeLayout.LayoutParams)frame.getLayoutParams();
                    loparp.setMargins(0, 0, 0, 0);
                    frame.setLayoutParams(loparp);

                    RelativeLayout.LayoutParams loparp2=(RelativeLayout.LayoutParams)imagefull.getLayoutParams();
                    loparp2.setMargins(0, 0, 0, 0);
                    imagefull.setLayoutParams(loparp2);

                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,100));
                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams )appbar.getLayoutParams();
                    // A height of 0 hides the app bar while keeping it in the layout.
                    params.height=0;

                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                    RelativeLayout.LayoutParams loparpq = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0);
                    lineacuorealtezza.setLayoutParams(loparpq);

                    lineacuorealtezza.setBackgroundColor(0xFF000000);
                    linearLayout.setBackgroundColor(0xFF000000);
                }



                // Each toggle, in either direction, ends by calling the fragment's setBarraNera.
                fragment.setBarraNera();

                break;
            case R.id.lineacuore:

                // A heart tagged "1" sends "dislike", any other tag sends "like". SendRequest
                // flips the tag and count only after the server answers "success".
                String tipo;

                if(cuore.getTag().equals("1")){
                    tipo="dislike";
                }else{
                    tipo="like";
                }

                String urlLikeDislikeLesson = Variabili.url3+"likeDislikeLesson?";

                // The lesson id comes from the lesson at indice, so the like always targets the
                // shown lesson.
                String paramsLikeDislikeLesson = "encryptedKey="+Variabili.md5("pippo")+"&userID="+Variabili.userId+"&courseID="+courseDetail.getCourseID()+"&lessonID="+courseDetail.getListaLessons().get(indice).getLessonID()+"&type="+tipo+"";
                new SendRequest(cuore,like).execute(urlLikeDislikeLesson,paramsLikeDislikeLesson);

                break;
            case R.id.lineafavoriti:

                String urlSendfavorite = Variabili.url3+"setFavoritedLesson?";

                // Requests the opposite of the lesson's current favorite value: "yes" becomes
                // "no", anything else becomes "yes". The local value changes only after a
                // successful reply.
                String nuovovalore="yes";

                if(courseDetail.getListaLessons().get(indice).getFavorite().equals("yes")){
                    nuovovalore="no";
                }


                String paramsSendfavorite = "encryptedKey="+Variabili.md5("pippo")+"&lang="+textlingua+"&userID="+Variabili.userId+"&courseID="+courseDetail.getCourseID()+"&lessonID="+courseDetail.getListaLessons().get(indice).getLessonID()+"&type="+nuovovalore+"";
                Log.d("fix",paramsSendfavorite);
                Log.d("fix",urlSendfavorite);
                new SendsetFavoritedLesson(imagefavorite,nuovovalore).execute(urlSendfavorite,paramsSendfavorite);

                break;
            case R.id.lezionebtn:

                // Free courses ("Si") cannot record completion and only show a message.
                if (courseDetail.getFree().equals("Si")) {//se lezione Gratis

                    Toast.makeText(this, resources.getString(R.string.GENERAL_ERROR_NO_FUNCTION_FREE_COURSE), Toast.LENGTH_SHORT).show();

                } else {

                    // A completed lesson sends "1" and any other sends "2" as the sixth parameter.
                    // The reply text, not this value, picks the branch in
                    // JSONAsyncTask00.onPostExecute.
                    if (courseDetail.getListaLessons().get(indice).getCompleted().equals("Si")) {
                        new JSONAsyncTask00().execute(Variabili.url3 + "completedLesson", Variabili.md5("pippo"), Variabili.userId, courseDetail.getCourseID(), courseDetail.getListaLessons().get(indice).getLessonID(), "1");

                    } else {
                        new JSONAsyncTask00().execute(Variabili.url3 + "completedLesson", Variabili.md5("pippo"), Variabili.userId, courseDetail.getCourseID(), courseDetail.getListaLessons().get(indice).getLessonID(), "2");
                    }
                }



            break;
        }

    }


    /**
     * Posts completedLesson for the shown lesson, then updates the button, the lesson's completed
     * flag and a congratulation dialog from the reply.
     */
    class JSONAsyncTask00 extends AsyncTask<String, Void, String> {

        String lezionId;
        String caso;
        BufferedReader in=null;
        int resCode=-1;
        /**
         * Set to 1 by any failing step in doInBackground, after which onPostExecute shows only a
         * toast.
         */
        int error = 0;
        OutputStream os=null;

        private JSONAsyncTask00() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // Keeps the lesson id and the sixth parameter in fields; only the lesson id goes into
            // the form body.
            lezionId = params[4];
            caso = params[5];

            String data = "encryptedKey=" + params[1];
            // The user id is read from Variabili.userId directly; the caller passes that same
            // value as params[2].
            data += "&userID=" + Variabili.userId;
            data += "&courseID=" + params[3];
            data += "&lessonID=" + params[4];
            data += "&lang=" + textlingua;

            byte[] postData = data.getBytes(Charset.forName("UTF-8"));
            int postDataLength = postData.length;
            URL url = null;
            try {
                url = new URL(params[0]);
            } catch (MalformedURLException e) {
                error=1;
                e.printStackTrace();
            }
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                error=1;
                e.printStackTrace();
            }
            urlConnection.setDoOutput( true );
            urlConnection.setInstanceFollowRedirects( false );
            try {
                urlConnection.setRequestMethod( "POST" );
            } catch (ProtocolException e) {
                error=1;
                e.printStackTrace();
            }
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength ));
            urlConnection.setUseCaches(false);

            DataOutputStream wr = null;
            try {
                wr = new DataOutputStream( urlConnection.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (wr != null) {
                try {
                    wr.write(postData);
                    // Closing the stream after writing completes the request body before the
                    // response is read.
                    wr.close();
                } catch (IOException e) {
                    error=1;
                    e.printStackTrace();
                }
            }
            try {
                in= new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            } catch (IOException e) {
                error=1;
                e.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();
            String line = null;

            if (in != null) {
                try {
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    error=1;
                }
            }
            // Disconnects once the reply is fully read, releasing the connection.
            urlConnection.disconnect();
            return sb.toString();
        }


        @Override
        protected void onPostExecute(String result) {

            if (error == 0) {

                try {

                    JSONObject jsonObj = new JSONObject(result);

                    String risposta = jsonObj.getString("response");

                    // "success" marks the lesson "Si" in the shared course and switches the button
                    // to offer undoing it.
                    if (risposta.equals("success")) {

                        ArrayList<Lessons> lista = courseDetail.getListaLessons();
                        Lessons singolalezione = lista.get(indice);
                        singolalezione.setCompleted("Si");
                        lista.set(indice, singolalezione);
                        courseDetail.setListaLessons(lista);


                        b01.setBackgroundResource(R.drawable.buttoncorner2);
                        b01.setText(resources.getString(R.string.segnacomelezionedaterminare));

                        // Variabili.getCorsiCompleti checks the updated list. If every lesson now
                        // counts as complete, the dialog names the course as finished; otherwise
                        // it congratulates on the lesson.
                        boolean corsocompletato = Variabili.getCorsiCompleti(courseDetail.getListaLessons());

                        if (corsocompletato == true) {

                            AlertDialog.Builder builder1 = new AlertDialog.Builder(Lezione.this);
                            builder1.setTitle(resources.getString(R.string.LESSONS_CONGRATULATIONS));
                            builder1.setMessage(resources.getString(R.string.LESSONS_COURSE_COMPLETED)+courseDetail.getTitle());
                            builder1.setCancelable(true);
                            builder1.setPositiveButton(
                                    "Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alert11 = builder1.create();
                            alert11.show();

                        } else {

                            AlertDialog.Builder builder1 = new AlertDialog.Builder(Lezione.this);
                            builder1.setTitle(resources.getString(R.string.LESSONS_CONGRATULATIONS));
                            builder1.setMessage(resources.getString(R.string.LESSONS_LESSON_COMPLETED));
                            builder1.setCancelable(true);
                            builder1.setPositiveButton(
                                    "Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alert11 = builder1.create();
                            alert11.show();

                        }
                    } else if(risposta.equals("Stato lezione ripristinato")) {

                        b01.setBackgroundResource(R.drawable.buttoncorner);
                        b01.setText(resources.getString(R.string.segnacomelezioneterminata));

                        ArrayList<Lessons> lista = courseDetail.getListaLessons();
                        Lessons singolalezione = lista.get(indice);
                        singolalezione.setCompleted("No");
                        lista.set(indice, singolalezione);
                        courseDetail.setListaLessons(lista);
                    }
                }catch(JSONException e){
                    e.printStackTrace();

                    // A reply that is not JSON, or that lacks "response", shows the generic
                    // server-error dialog.
                    AlertDialog a = Metodi.getAlertErroreServer(Lezione.this).create();
                    a.show();
                }
            }else {

                String  testoerr = resources.getString(R.string.impossibilecontattareilserver);
                Toast.makeText(Lezione.this, testoerr, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the favorite change and, on "success", mirrors the new value caso in the icon and the
     * lesson list. Any other reply is shown to the user in a dialog.
     */
    public class SendsetFavoritedLesson extends AsyncTask<String, Void, String> {
        BufferedReader in = null;
        StringBuilder total;
        int error = 0;

        ImageView imageView;
        String caso;

        private SendsetFavoritedLesson(ImageView image,String c) {
            super();

            this.imageView = image;
            this.caso=c;


        }

        @Override
        protected String doInBackground(String... params) {
            // execute receives the URL first and the form body second, while Metodi.getPost2 takes
            // the body first.
            return Metodi.getPost2(params[1], params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                Log.d("fix","Risposta preferiti: "+result);
                JSONObject jsonObj = new JSONObject(result);

                String risposta = jsonObj.getString("response");

                if (risposta.equals("success")) {

                    // caso "no" restores the plain icon and stores "no". Any other caso stores
                    // "yes" with the selected icon.
                    if(caso.equals("no")) {
                        imageView.setImageResource(R.mipmap.favorite);

                        ArrayList<Lessons> lista = courseDetail.getListaLessons();
                        Lessons singolalezione = lista.get(indice);
                        singolalezione.setFavorite("no");
                        lista.set(indice, singolalezione);
                        courseDetail.setListaLessons(lista);
                    }else{
                        imageView.setImageResource(R.mipmap.favorite_selected);

                        ArrayList<Lessons> lista = courseDetail.getListaLessons();
                        Lessons singolalezione = lista.get(indice);
                        singolalezione.setFavorite("yes");
                        lista.set(indice, singolalezione);
                        courseDetail.setListaLessons(lista);
                    }

                } else {
                    // The server's reply text is shown as the message under the
                    // R.string.attenzione title.
                    AlertDialog a1 = Metodi.getAlertRispostaServer(resources.getString(R.string.attenzione), jsonObj.getString("response"), Lezione.this).create();
                    a1.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();

                AlertDialog a = Metodi.getAlertErroreServer(Lezione.this).create();
                a.show();

            }
        }
    }

    /**
     * Sends a like or dislike and, on "success", flips the heart's tag and icon, changes the shown
     * count by one and updates the lesson's likes list.
     */
    public class SendRequest extends AsyncTask<String, Void, String> {
        BufferedReader in = null;
        StringBuilder total;
        int error = 0;

        ImageView imageView;
        TextView textView;

        private SendRequest(ImageView image,TextView txt) {
            super();

            this.imageView = image;
            this.textView = txt;


        }

        @Override
        protected String doInBackground(String... params) {
            // Same argument swap as SendsetFavoritedLesson: execute gets the URL first,
            // Metodi.getPost2 gets the body first.
            return Metodi.getPost2(params[1], params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jsonObj = new JSONObject(result);

                String risposta = jsonObj.getString("response");

                if (risposta.equals("success")) {

                    // The current count is parsed back from the TextView, so the shown number is
                    // the base for the change.
                    int valore = Integer.valueOf(textView.getText().toString());


                    // Tag "1" means the user had liked, so this removes the like. For example, 4
                    // becomes 3, and the user id's first occurrence leaves the likes list.
                    if(imageView.getTag().equals("1")){//tolgo like

                        imageView.setTag("0");
                        imageView.setImageResource(R.mipmap.likes);

                        valore=valore-1;

                        textView.setText(String.valueOf(valore));

                        ArrayList<String> array = courseDetail.getListaLessons().get(indice).getLikes();
                        array.remove(Variabili.userId);

                        ArrayList<Lessons> lista = courseDetail.getListaLessons();
                        Lessons singolalezione = lista.get(indice);
                        singolalezione.setLikes(array);
                        lista.set(indice, singolalezione);
                        courseDetail.setListaLessons(lista);

                    }else{//aggiungo like
                        // Adding a like sets the tag to "1", raises the count by one (3 becomes 4)
                        // and appends the user id to the lesson's likes.
                        imageView.setTag("1");
                        imageView.setImageResource(R.mipmap.like_selected);

                        valore=valore+1;

                        textView.setText(String.valueOf(valore));

                        ArrayList<String> array = courseDetail.getListaLessons().get(indice).getLikes();
                        array.add(Variabili.userId);

                        ArrayList<Lessons> lista = courseDetail.getListaLessons();
                        Lessons singolalezione = lista.get(indice);
                        singolalezione.setLikes(array);
                        lista.set(indice, singolalezione);
                        courseDetail.setListaLessons(lista);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();

                AlertDialog a = Metodi.getAlertErroreServer(Lezione.this).create();
                a.show();

            }
        }
    }

    /**
     * Every key press first calls the empty onBackPressed and then falls through to the default
     * key handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        onBackPressed();
        return super.onKeyDown(keyCode, event);
    }

    // il tasto indietro non fa nulla
    @Override
    public void onBackPressed() {
    }

    /**
     * In list mode, any menu item, including the up arrow, finishes the screen. If the list was
     * loaded, it first sets RESULT_OK with the course held by ad2. In lesson mode only the default
     * handling runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(indice==-1 || indice==-2) {
            if(ad2!=null) {
                Intent mIntent = new Intent(this, DettaglioCorso.class);
                mIntent.putExtra("CourseDetail", ad2.getCorsi());
                setResult(RESULT_OK, mIntent);
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when a lesson ends. It stores position 0 as the resume point, then shows a dialog and
     * starts a 7-second countdown that opens the next lesson unless the user cancels.
     */
    public void setAlertFinish(){
        saveLesson(0,1);
        timevideo=0;
        // Runs 7000 ms with a 1000 ms tick interval. onTick does nothing, so only onFinish
        // matters.
        gt = new CountDownTimer(7000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                // Dismissing is posted to the UI thread through runOnUiThread, since OptionDialog
                // is a window that must be closed there.
                Thread mThread = new Thread() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                OptionDialog.dismiss();
                            }
                        });


                    }
                };
                mThread.start();


                // Opens the lesson after the current one. nextLesson does nothing past the last
                // lesson or in list mode.
                int indicenew = indice + 1;

                nextLesson(indicenew);

            }
        };

        gt.start();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialelayout = getLayoutInflater().inflate(R.layout.item_layout_countdowntimer, null);

        builder.setView(dialelayout)
                .setTitle(R.string.LESSONS_CONGRATULATIONS)
                .setNegativeButton(R.string.annulla, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Cancelling the timer is what stops the automatic move to the next
                        // lesson; closing the dialog alone would not.
                        if(gt!=null) {
                            gt.cancel();
                        }

                        dialog.dismiss();

                    }
                });
        // Kept in a field so that onPause and the timer's onFinish can dismiss it.
        OptionDialog = builder.create();
        OptionDialog.show();
    }

    /**
     * Hides the loading cover and its spinner once the video has loaded.
     */
    public void setFineLoad(){
        view.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    public void setPausa(){
        viewinpausa.setVisibility(View.VISIBLE);
    }

    public void setfinePausa(){
        viewinpausa.setVisibility(View.INVISIBLE);
    }

    /**
     * Gives the button the look onCreate uses for a lesson not marked completed, with the label
     * read through getString rather than the resources field.
     */
    public void setLezioneTerminata(){
        b01.setBackgroundResource(R.drawable.buttoncorner);
        b01.setText(getString(R.string.segnacomelezioneterminata));
    }

    /**
     * Gives the button the look onCreate uses for a completed lesson.
     */
    public void setLezioneDaTerminare(){
        b01.setBackgroundResource(R.drawable.buttoncorner2);
        b01.setText(getString(R.string.segnacomelezionedaterminare));
    }

    /**
     * Opens the lesson at indicenuovo only if it is inside the list and the screen is in lesson
     * mode.
     */
    private void nextLesson(int indicenuovo){
        if(indicenuovo<courseDetail.getListaLessons().size()) {//vado avanti nelle lezioni
            if (indice!=-1 && indice!=-2) {
                changeLesson(indicenuovo);
            }
        }
    }

    /**
     * Always records tempo in timevideo. Only when temporaneo is 1 does it also write an
     * UltimaLezione with that time, the course and indice to "myLezione", replacing the file's
     * content because of MODE_PRIVATE. Write failures are only printed, so the previous content
     * may be lost.
     */
    public void saveLesson(int tempo,int temporaneo){

        timevideo=tempo;

        // salvo l'ultima lezione vista con il tempo del video
        if(temporaneo==1) {

            UltimaLezione ultima = new UltimaLezione();

            ultima.setTimevideo(timevideo);
            ultima.setCourseDetail(courseDetail);
            ultima.setIndice(indice);

            try {
                FileOutputStream fileout = openFileOutput("myLezione", MODE_PRIVATE);
                ObjectOutputStream out = new ObjectOutputStream(fileout);

                out.writeObject(ultima);

                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
