/*
 * Shows one quiz lesson from a course passed in through the intent and lets the user answer it,
 * see a percentage score, and then review or reset the answers. onCreate reads the lesson index
 * and CourseDetail, fills the title, like, favorite and completed controls from that lesson, and
 * starts a GET that downloads the test. Once the download succeeds, the list is handed to
 * TestAdapter. The like, favorite and completed toggles each run a background POST and, on
 * success, update both the views and the in-memory courseDetail, which is shared state later
 * passed on to other screens. The last lesson is written to the private file "myLezione" after the
 * test loads and on every pause; moving to a neighbouring lesson first overwrites that file with
 * null.
 */
package time.com.pallesi.com.osmcorsi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import time.com.pallesi.com.osmcorsi.object.CourseDetail;
import time.com.pallesi.com.osmcorsi.object.Lessons;
import time.com.pallesi.com.osmcorsi.object.Test;
import time.com.pallesi.com.osmcorsi.object.UltimaLezione;

/**
 * Handles every click itself: onCreate registers this activity as the listener for each control,
 * and the result dialog's two buttons are routed here too.
 */
public class TestActivity extends AppCompatActivity implements View.OnClickListener{

    ImageView forwardButton;
    Test objTest;
    Button testButton;
    Button lessonButton;
    ImageView backButton;

    TextView titleText;
    /**
     * Holds the score dialog between the submit click that shows it and the review or reset click
     * that dismisses it.
     */
    AlertDialog testDialog = null;
    RecyclerView lessonList;
    TestAdapter mAdapter;
    LinearLayoutManager layoutManager;
    /**
     * RelativeLayout params of zero height, applied to the submit button while the test is being
     * reset.
     */
    RelativeLayout.LayoutParams testButtonParams;
    /**
     * Position of this lesson in courseDetail's lesson list; every like, favorite and completed
     * update writes back to this slot.
     */
    int indice;

    String free;
    /**
     * Static, so the raw body of the last test download stays shared across every instance of this
     * activity.
     */
    static String test;
    Intent myIntent;
    LinearLayout heartLayout;
    ImageView heartImage;
    TextView likeCount;
    LinearLayout favoriteLayout;
    ImageView imagefavorite;
    AlertDialog.Builder builderSingle;
    CourseDetail courseDetail;

    SharedPreferences settings;
    Resources resources;
    /**
     * Language value read from preferences (null if never stored), appended as the lang parameter
     * of every request.
     */
    String textlingua;

    int height;

    /**
     * Setup needs the intent extras "indice" and "CourseDetail"; every later lookup reads
     * courseDetail.getListaLessons().get(indice).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The "OSM" preference file supplies the language code, stored under the key named by
        // R.string.lingua.
        settings= getSharedPreferences("OSM", Context.MODE_PRIVATE);
        textlingua=settings.getString(getString(R.string.lingua), null);

        Configuration conf = getResources().getConfiguration();
        DisplayMetrics met = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(met);
        // A separate Resources built from the app assets and the current display metrics and
        // configuration; every user-facing string below is read through it.
        resources = new Resources(getAssets(), met, conf);

        // Status bar coloring uses APIs from Lollipop (API 21) on, so older devices keep the
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimary));
        }

        ImageView closeButton = findViewById(R.id.back);
        closeButton.setOnClickListener(this);

        //like
        heartLayout = findViewById(R.id.lineacuore);
        heartLayout.setOnClickListener(this);
        heartImage = findViewById(R.id.imagelike);
        likeCount = findViewById(R.id.textnlike);
        //fine

        //favorite
        favoriteLayout = findViewById(R.id.lineafavoriti);
        favoriteLayout.setOnClickListener(this);
        imagefavorite = findViewById(R.id.imagefavorite);
        //fine


        testButtonParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,0);
        testButton = findViewById(R.id.bottone1);
        testButton.setVisibility(View.INVISIBLE);
        testButton.setOnClickListener(this);
        // The submit button starts invisible with zero height and zero weight, so it takes no
        // space until something shows it.
        testButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));

        lessonButton = findViewById(R.id.lezionebtn);
        lessonButton.setOnClickListener(this);

        forwardButton = findViewById(R.id.forwardlessons);
        forwardButton.setOnClickListener(this);

        backButton = findViewById(R.id.backlessons);
        backButton.setOnClickListener(this);

        titleText = findViewById(R.id.titolo1);

        // The listener removes itself after its first layout pass and writes the measured height
        // into a one-element array, because an anonymous class can only write to a captured final
        // variable through such a holder.
        final int[] height = new int[1];
        ViewTreeObserver vto = testButton.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                testButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                height[0] = testButton.getMeasuredHeight();
            }
        });
        this.height=height[0];

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            indice= extras.getInt("indice");
            courseDetail = (CourseDetail) getIntent().getSerializableExtra("CourseDetail");
        }
        //controlli
        titleText.setText(courseDetail.getListaLessons().get(indice).getTitle());
        // A lesson whose completed flag is "Si" gets the alternate style and the "mark as not
        // finished" text; any other value shows the "mark as finished" action.
        if(courseDetail.getListaLessons().get(indice).getCompleted().equals("Si")){
            lessonButton.setBackgroundResource(R.drawable.buttoncorner2);
            lessonButton.setText(resources.getString(R.string.segnacomelezionedaterminare));
        } else{
            lessonButton.setBackgroundResource(R.drawable.buttoncorner);
            lessonButton.setText(resources.getString(R.string.segnacomelezioneterminata));
        }

        // The like count is the size of the lesson's likes list, which holds user ids.
        likeCount.setText(String.valueOf(courseDetail.getListaLessons().get(indice).getLikes().size()));

        // The heart's tag records whether the current user already liked the lesson ("1") or not
        // ("0"); the click handler and SendRequest both read this tag instead of the list.
        if(courseDetail.getListaLessons().get(indice).getLikes().contains(Variabili.userId)){
            heartImage.setImageResource(R.mipmap.like_selected);
            heartImage.setTag("1");
        } else{
            heartImage.setTag("0");
        }

        // Only the exact value "yes" counts as favorited; any other value shows the empty icon.
        if(courseDetail.getListaLessons().get(indice).getFavorite().equals("yes")){
            imagefavorite.setImageResource(R.mipmap.favorite_selected);
        }else{
            imagefavorite.setImageResource(R.mipmap.favorite);
        }

        // GET URL for the test details, built from the base URL, the key digest, this lesson's id
        // and the language.
        String stringa= Variabili.url + "testDetail?encryptedKey="+Variabili.md5("ENCRYPTED_KEY_PLACEHOLDER")+"&lessonID=" + courseDetail.getListaLessons().get(indice).getLessonID()+"&lang="+textlingua;

        // The activity is passed so the task can build its adapter with this activity as context.
        new JSONAsyncTask(this).execute(stringa);

    }

    /**
     * If the like counter literally reads "null", the screen is abandoned: MainActivity starts and
     * this activity finishes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(likeCount!=null) {
            if (likeCount.getText().toString().equals("null")) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        }
    }

    /**
     * Each pause saves this lesson with a video time of 0, replacing whatever "myLezione" held.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveLesson(0);
    }

    /**
     * Handles every menu item the same way, mirroring the back button in onClick. A ripristino of
     * 2 just closes; 1 resets the flag to 0 and closes; any other value reopens Lezione with index
     * -2 and the current courseDetail.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if(Variabili.ripristino==2) {
            finish(); // close this activity and return to preview activity (if there is any)
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
        } else if(Variabili.ripristino==1){
            Variabili.ripristino=0;
            finish(); // close this activity and return to preview activity (if there is any)
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
        } else{
            myIntent = new Intent(TestActivity.this, Lezione.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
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
     * Back presses do nothing, so leaving goes through the toolbar or the close icon.
     */
    @Override
    public void onBackPressed() {
        // this is intentionally left blank
    }

    /**
     * Every key press first runs the empty back handler, then takes the default key handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        onBackPressed();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only the types "PDF", "YouTube" and "Test" select a target screen; any other opens nothing.
     */
    private void changeLesson(int indice){
        // The three type checks are independent, so the last matching one sets the target. For an
        // unmatched type, myIntent stays null and the method returns early.
        Intent myIntent = null;
        if(courseDetail.getListaLessons().get(indice).getType().equals("PDF")){
            myIntent = new Intent(this, Webviewpdf.class);
        }

        if(courseDetail.getListaLessons().get(indice).getType().equals("YouTube")){
            myIntent = new Intent(this, Lezione.class);
        }

        if(courseDetail.getListaLessons().get(indice).getType().equals("Test")){
            myIntent = new Intent(this, TestActivity.class);
        }
        if(myIntent==null) return;
        myIntent.putExtra("indice", indice);
        myIntent.putExtra("CourseDetail", courseDetail);
        startActivity(myIntent);
        // The current screen is closed, so moving between lessons keeps one lesson activity on the
        // stack; the no_change animations make the switch look instant.
        finish();
        overridePendingTransition(R.anim.no_change, R.anim.no_change);
    }

    /**
     * Downloads the test for this lesson with a GET. It returns the page's body text, and the
     * result handler turns that text into the question list.
     */
    public class JSONAsyncTask extends AsyncTask<String, Void, String> {

        BufferedReader in = null;
        int resCode = -1;
        int error = 0;
        OutputStream os = null;

        /**
         * Kept so the adapter and layout manager get the activity as their context.
         */
        TestActivity testActivity;

        private JSONAsyncTask(TestActivity act) {
            testActivity=act;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Error paths set error to 1, and onPostExecute then shows the server error alert. A
         * non-200 response leaves str null and error 0, so "" is returned and the JSON parse fails
         * into the same alert.
         */
        @Override
        protected String doInBackground(String... params) {
            StringBuilder str = null;
            try {

                String url = params[0];
                URL mURL = new URL(url);

                URLConnection mConnection = mURL.openConnection();
                // Any non-HTTP connection is marked as an error and thrown into the IOException
                // handler below.
                if (mConnection instanceof HttpURLConnection) {
                    HttpURLConnection mHttpURLConnection = (HttpURLConnection) mConnection;
                    mHttpURLConnection.setAllowUserInteraction(false);
                    mHttpURLConnection.setInstanceFollowRedirects(true);
                    mHttpURLConnection.setReadTimeout(8000);
                    mHttpURLConnection.setConnectTimeout(10000);
                    mHttpURLConnection.setRequestMethod("GET");
                    mHttpURLConnection.setDoInput(true);
                    mHttpURLConnection.setDoOutput(true);
                    mHttpURLConnection.connect();
                    resCode = mHttpURLConnection.getResponseCode();
                    // Only a 200 response is read; all lines are joined with no separators.
                    if (resCode == HttpURLConnection.HTTP_OK) {
                        try {
                            in = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        str = new StringBuilder();
                        if (in != null) {
                            String line;
                            try {
                                while ((line = in.readLine()) != null) {
                                    str.append(line);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // The body is run through Jsoup and only the text of <body> is returned,
                        // so any HTML around the JSON is stripped. The base URI only affects how
                        // relative links resolve.
                        Document doc = Jsoup.parse(str.toString(), "http://html.it/");
                        return doc.select("body").text();
                    }
                } else {
                    error = 1;
                    throw new IOException("URL is not an Http URL");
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
                    if (os != null)
                        os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    error = 1;
                }
            }
            // Reached after a caught exception: any partial text read so far is returned,
            // otherwise "".
            if (str != null)
                return str.toString();

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // On success, Test is built from the full JSON and shown. A response other than
            // "success" does nothing, and unparsable text shows the server error alert.
            if (error==0) {
                test=result;
                try {
                    JSONObject obj = new JSONObject(result);
                    String response=obj.getString("response");
                    if (response.equals("success")) {
                        objTest = new Test(result);
                        lessonList= findViewById(R.id.listtest);
                        // The adapter also gets the submit button, which onCreate left hidden and
                        // collapsed.
                        mAdapter=new TestAdapter(testActivity,objTest, testButton);
                        layoutManager = new LinearLayoutManager(testActivity,LinearLayoutManager.VERTICAL,false);
                        lessonList.setLayoutManager(layoutManager);
                        lessonList.setAdapter(mAdapter);
                        // Records this lesson as the last one opened, now that its test has
                        // loaded.
                        saveLesson(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Metodi.getAlertErroreServer(TestActivity.this).show();
                }
            } else {
                Metodi.getAlertErroreServer(TestActivity.this).show();
            }
        }
    }

    /**
     * Posts a favorite change and, on a "success" reply, updates the star icon and the lesson's
     * favorite field to the requested state.
     */
    public class SendsetFavoritedLesson extends AsyncTask<String, Void, String> {

        BufferedReader in = null;
        StringBuilder total;
        int error = 0;
        ImageView imageView;
        /**
         * The state being requested, "yes" or "no", chosen in onClick as the opposite of the
         * current value.
         */
        String caso;


        private SendsetFavoritedLesson(ImageView imageView,String caso) {
            this.imageView = imageView;
            this.caso=caso;
        }

        /**
         * execute() is called with (url, body), so the body is passed first and the URL second to
         * Metodi.getPost2.
         */
        @Override
        protected String doInBackground(String... arguments) {
            return Metodi.getPost2(arguments[1],arguments[0]);
        }

        /**
         * Any reply other than "success" is shown in an alert with the response text as the
         * message; non-JSON replies show the generic server error.
         */
        @Override
        protected void onPostExecute(String t) {
            try {
                JSONObject obj = new JSONObject(t);
                String response=obj.getString("response");
                if (response.equals("success")) {
                    if(caso.equals("no")) {
                        imageView.setImageResource(R.mipmap.favorite);
                        ArrayList<Lessons> lista = courseDetail.getListaLessons();
                        Lessons singolalezione = lista.get(indice);
                        singolalezione.setFavorite("no");
                        // Writing the lesson and list back into courseDetail keeps the object that
                        // is later passed to other screens in step with the icon.
                        lista.set(indice,singolalezione);
                        courseDetail.setListaLessons(lista);
                    }
                    else{
                        imageView.setImageResource(R.mipmap.favorite_selected);
                        ArrayList<Lessons> lista = courseDetail.getListaLessons();
                        Lessons singolalezione = lista.get(indice);
                        singolalezione.setFavorite("yes");
                        lista.set(indice,singolalezione);
                        courseDetail.setListaLessons(lista);
                    }
                }
                else {
                    Metodi.getAlertRispostaServer(resources.getString(R.string.attenzione),response,TestActivity.this).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Metodi.getAlertErroreServer(TestActivity.this).show();
            }
        }
    } // end asyncTask


    /**
     * Posts a like or dislike and, on a "success" reply, flips the heart tag and icon, adjusts the
     * counter and updates the lesson's likes list. Any other reply leaves everything as it was.
     */
    public class SendRequest extends AsyncTask<String, Void, String> {

        BufferedReader in = null;
        StringBuilder total;
        int error = 0;
        ImageView imageView;
        TextView textView;


        private SendRequest(ImageView imageView,TextView textView) {
            this.imageView = imageView;
            this.textView = textView;
        }

        /**
         * The arguments arrive as (url, body) and are passed to Metodi.getPost2 in reverse order,
         * as in the favorite task.
         */
        @Override
        protected String doInBackground(String... arguments) {
            return Metodi.getPost2(arguments[1], arguments[0]);
        }

        @Override
        protected void onPostExecute(String t) {
            try {
                JSONObject obj = new JSONObject(t);
                String response = obj.getString("response");
                if (response.equals("success")) {
                    // The new count comes from the number on screen, not from the list: "4"
                    // becomes 3 after a dislike or 5 after a like.
                    int valore = Integer.valueOf(textView.getText().toString());
                    // Tag "1" means the request was a dislike, so the user id is removed;
                    // otherwise it is added.
                    if (imageView.getTag().equals("1")) {
                        imageView.setTag("0");
                        imageView.setImageResource(R.mipmap.likes);
                        textView.setText(String.valueOf(valore - 1));
                        ArrayList<String> likes = courseDetail.getListaLessons().get(indice).getLikes();
                        likes.remove(Variabili.userId);
                        ArrayList<Lessons> lista = courseDetail.getListaLessons();
                        Lessons singolalezione = lista.get(indice);
                        singolalezione.setLikes(likes);
                        lista.set(indice, singolalezione);
                        courseDetail.setListaLessons(lista);
                    } else {
                        //sostituisce il cuore vuoto con quello pieno
                        imageView.setTag("1");
                        imageView.setImageResource(R.mipmap.like_selected);
                        textView.setText(String.valueOf(valore + 1));
                        ArrayList<String> likes = courseDetail.getListaLessons().get(indice).getLikes();
                        likes.add(Variabili.userId);
                        ArrayList<Lessons> lista = courseDetail.getListaLessons();
                        Lessons singolalezione = lista.get(indice);
                        singolalezione.setLikes(likes);
                        lista.set(indice, singolalezione);
                        courseDetail.setListaLessons(lista);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Metodi.getAlertErroreServer(TestActivity.this).show();
            }
        }
    } // end asyncTask


    /**
     * Dispatches each click by view id; the two result-dialog buttons are listened for here as
     * well.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Shows the score in a dialog that can't be cancelled, so only its review or retry
            // button can close it.
            case R.id.bottone1:
                int esatti=mAdapter.esatti();
                builderSingle = new AlertDialog.Builder(this);
                builderSingle.setCancelable(false);
                LayoutInflater layoutInflaterAndroid = getLayoutInflater();
                final View view1 = layoutInflaterAndroid.inflate(R.layout.alert_risp, null);
                builderSingle.setView(view1);

                testDialog = builderSingle.create();
                Button buttonSo=view1.findViewById(R.id.button0);
                buttonSo.setOnClickListener(this);
                Button buttonNo=view1.findViewById(R.id.button1);
                buttonNo.setOnClickListener(this);

                DecimalFormat df = new DecimalFormat("0.00");
                TextView resultText = view1.findViewById(R.id.textris);
                // Percentage of correct answers: 3 correct of 4 questions gives 3 / 4.0 * 100 =
                // 75.0, shown as "75.00%" by the 0.00 pattern.
                double result = esatti/(double) objTest.getListQuestion().size()*100.00;
                resultText.setText(df.format(result)+"%");
                testDialog.show();

                break;
            // Review: the adapter is told to reveal the answers and the list returns to the top.
            case R.id.button0:
                mAdapter.setMostra();
                layoutManager.scrollToPosition(0);
                testDialog.dismiss();
                break;

            // Retry: every question's answer data goes back to "0", the submit button is hidden
            // and collapsed, and the adapter is reset with the same Test.
            case R.id.button1:
                for(int i=0;i<objTest.getListQuestion().size();i++) {
                    objTest.getListQuestion().get(i).setRispData("0");
                }
                testButton.setVisibility(View.INVISIBLE);
                testButton.setLayoutParams(testButtonParams);
                mAdapter.setReset(objTest);
                layoutManager.scrollToPosition(0);
                testDialog.dismiss();
                // These LinearLayout params with zero height and weight are the ones left on the
                // button after the reset.
                testButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
                break;

            // The close icon uses the same three ripristino cases as the toolbar menu handler.
            case R.id.back:
                if(Variabili.ripristino==2) {
                    finish(); // close this activity and return to preview activity (if there is any)
                    overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
                }
                else if(Variabili.ripristino==1){
                    Variabili.ripristino=0;

                    finish(); // close this activity and return to preview activity (if there is any)
                    overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
                } else{
                    myIntent = new Intent(this, Lezione.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    myIntent.putExtra("indice", -2);
                    myIntent.putExtra("CourseDetail", courseDetail);
                    startActivity(myIntent);
                    finish();
                    overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
                }
                break;
            // Moving forward first overwrites "myLezione" with a serialized null, so the saved
            // last lesson is cleared.
            case R.id.forwardlessons:
                try {
                    FileOutputStream fileOut = openFileOutput("myLezione", Activity.MODE_PRIVATE);
                    ObjectOutputStream os = new ObjectOutputStream(fileOut);
                    os.writeObject(null);
                    os.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // The last lesson has no next one: with 5 lessons and indice 4, 5 is not below 5,
                // so only the file is cleared.
                int indicesuccessivo=indice+1;
                if(indicesuccessivo<courseDetail.getListaLessons().size())
                    changeLesson(indicesuccessivo);
                break;
            // Moving back clears "myLezione" the same way; from the first lesson (index 0) the
            // target would be -1, so nothing opens.
            case R.id.backlessons:
            try {
                FileOutputStream fileOut = openFileOutput("myLezione", Activity.MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fileOut);
                os.writeObject(null);
                os.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            int indiceprecedente=indice-1;
                if(indiceprecedente>-1)
                changeLesson(indiceprecedente);
                break;
            // The heart's tag decides the request: "1" (already liked) sends dislike, anything
            // else sends like.
            case R.id.lineacuore:
                String casocuore="";
                if(heartImage.getTag().equals("1"))
                    casocuore="dislike";
                else
                    casocuore="like";

                String urlLikeDislikeLesson= Variabili.url3 + "likeDislikeLesson?";
                // Form body for the like request; values are joined as they are, with the lesson
                // and course ids taken from courseDetail.
                String paramsLikeDislikeLesson="encryptedKey="+Variabili.md5("ENCRYPTED_KEY_PLACEHOLDER")+"&userID="+Variabili.userId+"&courseID="+courseDetail.getCourseID()+"&lessonID="+courseDetail.getListaLessons().get(indice).getLessonID()+"&type="+casocuore+"&lang="+textlingua;

                new SendRequest(heartImage,likeCount).execute(urlLikeDislikeLesson,paramsLikeDislikeLesson);

                break;
            case R.id.lineafavoriti:
                String urlSendfavorite= Variabili.url3 + "setFavoritedLesson?";
                String casofavorite="";
                // Requests the opposite of the lesson's current favorite value.
                if(courseDetail.getListaLessons().get(indice).getFavorite().equals("yes"))
                    casofavorite="no";
                else
                    casofavorite="yes";
                String paramsSendfavorite="encryptedKey="+Variabili.md5("ENCRYPTED_KEY_PLACEHOLDER")+"&lang="+textlingua+"&userID="+Variabili.userId+"&courseID="+courseDetail.getCourseID()+"&lessonID="+courseDetail.getListaLessons().get(indice).getLessonID()+"&type="+casofavorite;
                Log.d("fix",paramsSendfavorite);

                new SendsetFavoritedLesson(imagefavorite,casofavorite).execute(urlSendfavorite,paramsSendfavorite);
                break;
            // Free courses ("Si") can't record completion and only show a toast; other courses
            // post to completedLesson.
            case R.id.lezionebtn:
                if(courseDetail.getFree().equals("Si")){
                    Toast.makeText(TestActivity.this, resources.getString(R.string.GENERAL_ERROR_NO_FUNCTION_FREE_COURSE), Toast.LENGTH_SHORT).show();
                } else
                {
                    // Both branches send the same endpoint and fields and differ only in the last
                    // argument, "1" for a lesson already completed and "2" otherwise.
                    if (courseDetail.getListaLessons().get(indice).getCompleted().equals("Si")) {
                        new JSONAsyncTask00().execute(Variabili.url3 + "completedLesson", Variabili.md5("ENCRYPTED_KEY_PLACEHOLDER"), Variabili.userId, courseDetail.getCourseID(), courseDetail.getListaLessons().get(indice).getLessonID(), "1");
                    } else {
                        new JSONAsyncTask00().execute(Variabili.url3 + "completedLesson", Variabili.md5("ENCRYPTED_KEY_PLACEHOLDER"), Variabili.userId, courseDetail.getCourseID(), courseDetail.getListaLessons().get(indice).getLessonID(), "2");
                    }
                }
                break;

        } // chiuse switch
    } //  on clik



    /**
     * Posts a form-encoded completion request. The server's reply either marks the lesson
     * completed or restores it to not completed, updating the button and courseDetail to match.
     */
    class JSONAsyncTask00 extends AsyncTask<String, Void, String> {

        String lezionId;
        String caso;
        BufferedReader in = null;
        int resCode = -1;
        int error = 0;
        OutputStream os = null;

        private JSONAsyncTask00() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The argument order is (url, key digest, user id, course id, lesson id, flag). The body
         * takes the user id from Variabili instead of params[2].
         */
        @Override
        protected String doInBackground(String... params) {

            // Keeps the lesson id and the flag on the task; neither is read again in this class.
            lezionId=params[4];
            caso=params[5];

            String requestParamsAsString = "encryptedKey="+params[1]+"&userID="+Variabili.userId+"&courseID="+params[3]+"&lessonID="+params[4]+"&lang="+textlingua;

            // Content-Length must count bytes, not characters, so the body is encoded as UTF-8
            // first: a 100-character ASCII body gives 100, but each accented letter adds an extra
            // byte.
            byte[] payload=requestParamsAsString.getBytes(Charset.forName("UTF-8"));
            int payloadLength=payload.length;


            URL url=null;
            try {
                url = new URL(params[0]);
            } catch (MalformedURLException e) {
                error = 1;
                e.printStackTrace();
            }

            HttpURLConnection connection=null;
            try {
                connection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                error = 1;
                e.printStackTrace();
            }
            // Redirects are not followed, so a redirect reply gives a body that won't parse as the
            // expected JSON.
            connection.setDoOutput(true);
            connection.setInstanceFollowRedirects(false);

            try {
                connection.setRequestMethod("POST");
            } catch (ProtocolException e) {
                error = 1;
                e.printStackTrace();
            }
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            // Each failing step sets error to 1 and execution carries on, so onPostExecute sees
            // the failure only through that flag.
            connection.setRequestProperty("Content-Length", Integer.toString(payloadLength));
            connection.setUseCaches(false);

            DataOutputStream writer =null;
            try {
                writer = new DataOutputStream(connection.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The body is written only if the output stream opened; closing the writer finishes
            // the request body before the reply is read.
            if(payload!=null && writer!=null)
                try {
                    writer.write(payload);
                    writer.close();
                } catch (IOException e) {
                    error = 1;
                    e.printStackTrace();
                }

            // Reply lines are joined with no separators, as in the GET task.
            try {
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            } catch (IOException e) {
                error = 1;
                e.printStackTrace();
            }
            StringBuilder str = new StringBuilder();
            if (in != null) {
                String line;
                try {
                    while ((line = in.readLine()) != null) {
                        str.append(line);
                    }
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    error = 1;
                }
            }
            // The connection is released whether or not the read succeeded; the text read so far
            // is returned either way.
            connection.disconnect();
            return str.toString();
        }

        /**
         * Any error shows the "cannot contact server" toast. Otherwise a "success" reply marks the
         * lesson completed and shows a congratulations dialog, whose message depends on
         * Variabili.getCorsiCompleti over the whole lesson list.
         */
        @Override
        protected void onPostExecute(String result) {

            if (error==0) {
                try {
                    JSONObject obj = new JSONObject(result);
                    String response=obj.getString("response");
                    // "success" is the completed reply: the lesson's flag becomes "Si" and the
                    // button switches to the "mark as not finished" style.
                    if (response.equals("success")) {
                        ArrayList<Lessons> lista = courseDetail.getListaLessons();
                        Lessons singolalezione = lista.get(indice);
                        singolalezione.setCompleted("Si");
                        lista.set(indice,singolalezione);
                        courseDetail.setListaLessons(lista);

                        lessonButton.setBackgroundResource(R.drawable.buttoncorner2);
                        lessonButton.setText(resources.getString(R.string.segnacomelezionedaterminare));
                        // If the lesson list counts as fully completed, the dialog names the
                        // course by appending its title; otherwise it shows the single-lesson
                        // message.
                        if(Variabili.getCorsiCompleti(courseDetail.getListaLessons())){
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(TestActivity.this);
                            builder.setTitle(resources.getString(R.string.LESSONS_CONGRATULATIONS));
                            builder.setMessage(resources.getString(R.string.LESSONS_COURSE_COMPLETED)+courseDetail.getTitle());
                            builder.setCancelable(true);
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            android.support.v7.app.AlertDialog alert = builder.create();
                            alert.show();
                            } else
                        {
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(TestActivity.this);
                            builder.setTitle(resources.getString(R.string.LESSONS_CONGRATULATIONS));
                            builder.setMessage(resources.getString(R.string.LESSONS_LESSON_COMPLETED));
                            builder.setCancelable(true);
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            android.support.v7.app.AlertDialog alert = builder.create();
                            alert.show();
                        }

                    } else if(response.equals("Stato lezione ripristinato")){
                        // This reply restores the lesson: the button returns to "mark as finished"
                        // and the completed flag becomes "No".
                        lessonButton.setBackgroundResource(R.drawable.buttoncorner);
                        lessonButton.setText(resources.getString(R.string.segnacomelezioneterminata));
                        ArrayList<Lessons> lista = courseDetail.getListaLessons();
                        Lessons singolalezione = lista.get(indice);
                        singolalezione.setCompleted("No");
                        lista.set(indice,singolalezione);
                        courseDetail.setListaLessons(lista);
                    }
                    else {
                        // Any other response is only logged, and the views stay as they were.
                        Log.d("fix","errore");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("fix","errore");
                    Metodi.getAlertErroreServer(TestActivity.this).show();
                }
            }
            else {
                // Reached whenever error is set, which covers a bad URL, a failed write and a
                // failed read alike.
                String text=resources.getString(R.string.impossibilecontattareilserver);
                Toast.makeText(TestActivity.this,text, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Serializes this lesson's index, the given video time and the whole courseDetail as an
     * UltimaLezione into the private file "myLezione". Each call replaces what the file held
     * before, and every call here passes 0.
     */
    public void saveLesson(int i){
        UltimaLezione ultima= new UltimaLezione();
        ultima.setIndice(indice);
        ultima.setTimevideo(i);
        ultima.setCourseDetail(courseDetail);


        // Failures are only printed, so a failed save leaves the last lesson unrecorded and raises
        // nothing to the caller.
        try {
            FileOutputStream fileOut = openFileOutput("myLezione", Activity.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fileOut);
            os.writeObject(ultima);
            os.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }
}
