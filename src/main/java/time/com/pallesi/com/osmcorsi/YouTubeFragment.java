/*
 * Plays one lesson's video inside a WebView by filling a bundled HTML player page with the
 * lesson's video id, then drives it through javascript: URLs and reads its events from alert()
 * messages. onCreateView restores the saved resume point, parses the video id, reads the template
 * and installs the alert handler. onResume loads the page on each resume, and the handler then
 * moves shared flags (pausa, inriproduzione, partito, sincronizza, progressivo) that the click and
 * seek-bar listeners also change. When playback ends, an AsyncTask posts the lesson as completed
 * and updates the host Lezione activity's course data.
 */
package time.com.pallesi.com.osmcorsi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import time.com.pallesi.com.osmcorsi.object.CourseDetail;
import time.com.pallesi.com.osmcorsi.object.Lessons;
import time.com.pallesi.com.osmcorsi.object.UltimaLezione;

/**
 * Handles its own play, volume and player clicks through onClick and the position seek bar through
 * onProgressChanged. The host activity must be a Lezione, because many paths cast getActivity() to
 * it.
 */
public class YouTubeFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    CountDownTimer timer = null;
    /**
     * Video id parsed from the lesson URL in onCreateView and put into the page template in
     * onResume.
     */
    private String idV;
    ImageView play, volume;
    /**
     * pausa and inriproduzione are set together by the "durata", "pausa" and "finito" alerts.
     * esecut is only ever set to false.
     */
    boolean pausa, inriproduzione, esecut;
    WebView displayVideo = null;
    LinearLayout linear;
    /**
     * Seconds to seek to once the player first reports "partito"; 0 means start from the
     * beginning.
     */
    int timestart;
    String durataVideo;
    private OnFragmentInteractionListener mListener;
    String linkVideo;
    SeekBar seekBar,seekBarAudio;
    StringBuffer buffer;
    SharedPreferences settings;
    Resources resources;
    String textlingua;
    ExecutorService threadPoolExecutor;
    /**
     * Set when the user drags the seek bar so that the next numeric progress alert is skipped
     * instead of moving the bar back to the old position.
     */
    boolean sincronizza;
    int barrapremuta;
    /**
     * progressivo is the playback time at which the controls were last shown, used to hide them 4
     * seconds later. time02 is the video duration in seconds from the "durata" alert.
     */
    float progressivo, time02;
    /**
     * partito asks the next "time" alert to record a new progressivo, which restarts the hide
     * countdown. Touches, clicks, seeks, volume changes and pause set it.
     */
    boolean partito, partitopervecchi, ripristinovecchi;
    TextView time1, time2;
    /**
     * True between the "partito" alert and the first "durata" alert, so that setFineLoad is called
     * once per start.
     */
    boolean instart;
    CourseDetail courseDetail;
    /**
     * Position of this lesson in courseDetail's lesson list, taken from the "indice" argument.
     */
    int indice;
    View v1;
    Button b1;
    /**
     * Last lesson state deserialized from the private file "myLezione"; it stays null when the
     * file is missing or unreadable.
     */
    UltimaLezione ultima;
    Button basso1;

    public YouTubeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onPause() {
        super.onPause();
        Variabili.excute = 0;

    }

    public static YouTubeFragment newInstance(String param1, String param2) {
        YouTubeFragment fragment = new YouTubeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_blank2, container, false);
        v1 = view.findViewById(R.id.view1);
        b1 = view.findViewById(R.id.button01);
        basso1 = view.findViewById(R.id.basso1);
        linear = view.findViewById(R.id.linea1);
        time1 = view.findViewById(R.id.time1);
        time2 = view.findViewById(R.id.time2);
        ripristinovecchi = false;
        // Each failure while opening or reading the saved state is only logged, so a missing or
        // corrupt file just leaves ultima null and playback starts at 0.
        FileInputStream fis = null;
        try {

            if (getActivity() != null) {

                fis = getActivity().openFileInput("myLezione");
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        }
        if (fis != null) {
            ObjectInputStream is = null;
            try {
                is = new ObjectInputStream(fis);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (is != null) {
                try {
                    ultima = (UltimaLezione) is.readObject();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            try {
                if (is != null) {
                    is.close();
                }
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        sincronizza = false;
        instart = false;
        seekBar = view.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        seekBarAudio=view.findViewById(R.id.seekBarAudio);
        seekBarAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                partito=true;
                displayVideo.loadUrl("javascript:setVolume("+progress+");");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        play = view.findViewById(R.id.play);
        play.setOnClickListener(this);
        play.setTag("0");
        volume=view.findViewById(R.id.volume);
        volume.setOnClickListener(this);

        pausa = false;
        inriproduzione = false;
        // Below Lollipop the loading indicator is ended and the controls are hidden at once,
        // because the autoplay path in the "partito" alert runs only above KITKAT_WATCH.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {


            ((Lezione) getActivity()).setFineLoad();
            linear.setVisibility(View.INVISIBLE);


        }

        threadPoolExecutor = Executors.newSingleThreadExecutor();
        Bundle extras = getArguments();
        // The arguments must hold the "CourseDetail" serializable and the "indice" int; extras is
        // not null-checked.
        courseDetail = (CourseDetail) extras.getSerializable("CourseDetail");
        indice = extras.getInt("indice");
        timestart = 0;
        // The resume time is used only when the saved lesson id matches this lesson. For example,
        // a saved lesson at 95 s with the same LessonID gives timestart 95, while a different
        // LessonID or a saved time of 0 gives 0.
        if (ultima != null) {
            if (ultima.getTimevideo() != 0) {
                if (!ultima.getCourseDetail().getListaLessons().get(ultima.getIndice()).getLessonID().equals(courseDetail.getListaLessons().get(indice).getLessonID())) {


                    timestart = 0;

                } else {
                    // resume the same lesson where it was left
                    timestart = ultima.getTimevideo();
                }
            }
        }
        // Only a fresh start from 0 is reported to the activity with saveLesson(0, 1); a resumed
        // lesson is not.
        if (timestart == 0) {
            ((Lezione) getActivity()).saveLesson(0, 1);
        }

        esecut = false;
        linkVideo = courseDetail.getListaLessons().get(indice).getUrl();
        Log.d("fix", "id video: " + linkVideo);
        // For "watch?v=" links the id is the text after the first "=" up to any "&"; short "be/"
        // links take the text after "be/" up to any "?".
        if (linkVideo.contains("watch?v=")) {
            idV = linkVideo.split("=")[1].split("&")[0];
        } else {
            if (linkVideo.contains("be/")) {
                idV = linkVideo.split("be/")[1].split("\\?")[0];
            }
        }
        // Template lines are joined without newline characters, so the page is kept as a single
        // line of text.
        buffer = new StringBuffer();
        BufferedReader in = null;
        try {
            if (getContext() != null) {

                in = new BufferedReader(new InputStreamReader(getContext().getAssets().open("youtube5.html")));
            }


        } catch (IOException e1) {
            e1.printStackTrace();
        }
        String line = "";
        if (in != null) {
            try {
                while ((line = in.readLine()) != null) {

                    buffer.append(line);
                }
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("fix", "errore: " + e.toString());
            }

        }
        displayVideo = view.findViewById(R.id.youtubeplayer);
        displayVideo.setOnClickListener(this);


        // The page reports player events through alert() calls, and each one is dispatched on its
        // message text. The result is cancelled and true is returned, so no dialog is shown and
        // the script continues.
        displayVideo.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Log.d("fix", "messaggio ricevuto: " + message);

                if (message.contains("funzione play")) {


                    Log.d("fix", "funzione play");
                } else {
                    // Checked apart from the chain below, so this message both starts playback and
                    // then also reaches the "bo" no-op branch.
                    if (message.contains("bo: -1")) {
                        displayVideo.loadUrl("javascript:playVideo();");
                        ((Lezione) getActivity()).setFineLoad();
                        linear.setVisibility(View.INVISIBLE);
                        seekBarAudio.setVisibility(View.INVISIBLE);

                    }


                    // The player is ready. Only the first time, while inriproduzione is still
                    // false, it is told to play and to seek to timestart. After that the play
                    // button is made clickable.
                    if (message.contains("partito")) {
                        Log.d("fix", "in riproduzione " + inriproduzione);

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {


                            if (!inriproduzione) {
                                displayVideo.loadUrl("javascript:playVideo();");
                                if (timestart > 0) {
                                    displayVideo.loadUrl("javascript:gotoVideo2(" + timestart + ",0);");

                                }

                                play.setClickable(true);
                            }

                        }


                        instart = true;

                    } else if (message.contains("buffer") || message.contains("bo")) {
                        // buffering and player state notices need no handling
                    } else if (message.contains("time")) {
                        // The message looks like "time: 12.5". Float.valueOf tolerates the space
                        // after the colon, so tempo is 12.5, secondi is 12 and time1 shows
                        // "00:12". The truncated seconds are also passed to the activity's
                        // saveLesson.
                        float tempo = Float.valueOf(message.split(":")[1]);
                        int secondi = (int) tempo;
                        scriviTempo(secondi, 1);
                        ((Lezione) getActivity()).saveLesson(secondi, 0);
                        // The first tick after a touch or seek records its time as the new start
                        // of the hide countdown.
                        if (partito) {
                            progressivo = tempo;
                            partito = false;
                        }


                        // For example, with progressivo at 10.0 the controls stay up through 14.0
                        // and are hidden on the first tick after that, such as 14.5. progressivo
                        // of 0 after "durata" makes the countdown run from the video's start.
                        if ((tempo - progressivo) > 4f) {
                            // hide the controls after a few seconds of untouched playback
                            linear.setVisibility(View.INVISIBLE);
                            ((Lezione) getActivity()).hideButtonFullScreen();
                            seekBarAudio.setVisibility(View.INVISIBLE);
                        }


                    } else if (message.contains("url")) {
                        // url notices need no handling
                    } else if (message.contains("durata")) {
                        // The "durata" alert arrives when playback really starts, so it ends the
                        // loading indicator, puts the state back to playing and writes the
                        // duration to time2.
                        if (instart) {
                            ((Lezione) getActivity()).setFineLoad();
                            instart = false;
                        }

                        partitopervecchi = true;


                        pausa = false;
                        inriproduzione = true;
                        sincronizza = false;
                        partito = true;
                        progressivo = 0;
                        // The message looks like "durata: 300.2". The text after the colon is
                        // trimmed to 300.2, and time2 shows "05:00".
                        durataVideo = message.split(":")[1];
                        time02 = Float.valueOf(durataVideo.trim());
                        int durata = (int) time02;
                        scriviTempo(durata, 2);
                        play.setImageResource(R.drawable.pause);
                        play.setTag("1");
                    } else if (message.equals("pausa")) {


                        // On pause the controls and the fullscreen button are shown again, and
                        // partito restarts the hide countdown for when playback resumes.
                        linear.setVisibility(View.VISIBLE);
                        ((Lezione) getActivity()).setFineLoad();
                        try {
                            ((Lezione) getActivity()).showButtonFullScreen();
                        } catch (NullPointerException ex) {
                            Log.d("fix", ex.toString());
                        }
                        partito = true;


                        pausa = true;
                        inriproduzione = false;

                        play.setImageResource(R.drawable.play);
                        play.setTag("0");

                    } else if (message.equals("finito")) {
                        Log.d("fix", "finito");
                        // At the end touches on the player are blocked and the controls are shown.
                        // The course data is read fresh from the activity so that the completion
                        // check uses its current state.
                        pausa = true;
                        inriproduzione = false;
                        disableclick();
                        displayVideo.setClickable(false);
                        play.setImageResource(R.drawable.play);
                        play.setTag("0");
                        linear.setVisibility(View.VISIBLE);
                        ((Lezione) getActivity()).showButtonFullScreen();

                        courseDetail = ((Lezione) getActivity()).getCourseDetail();
                        Log.d("fix", courseDetail.getListaLessons().get(indice).getCompleted());
                        // Only a lesson still marked "No" is reported to the server; an already
                        // completed lesson goes straight to the activity's finish alert.
                        if(courseDetail.getListaLessons().get(indice).getCompleted().equals("No")) {
                            // Positional arguments: URL, hashed key, user id, course id, lesson id
                            // and case "2". doInBackground reads them by index.
                            new JSONAsyncTask00().execute(Variabili.url3 + "completedLesson", Variabili.md5("API_SECRET_PLACEHOLDER"), Variabili.userId, courseDetail.getCourseID(), courseDetail.getListaLessons().get(indice).getLessonID(), "2");
                        }else{
                            ((Lezione) getActivity()).setAlertFinish();
                        }


                    } else {
                        // Any other message is taken as the playback percentage, for example
                        // "42.7" sets the bar to 42. One update is skipped after a user seek so
                        // that the bar keeps the chosen spot.
                        int progressPercentage = (int) Float.valueOf(message).floatValue();
                        if (!sincronizza) {
                            seekBar.setProgress(progressPercentage);
                        } else {
                            sincronizza = false;
                        }
                    }
                }

                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

                result.cancel();

                return true;
            }


            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {

                result.cancel();
                return true;
            }


        });

        // Sizes the overlay views after the WebView's first layout pass.
        setBarraNera();


        return view;
    }

    public WebView getWebView() {
        return displayVideo;
    }

    /**
     * Consumes every touch on the player so that the page can no longer be tapped; used after the
     * video ends.
     */
    private void disableclick() {

        displayVideo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                return true;
            }
        });
    }

    /**
     * Lets touches reach the WebView again by not consuming them.
     */
    private void enableclick() {

        displayVideo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                return false;
            }
        });
    }

    @Override
    public void onResume() {

        super.onResume();
        Log.d("prova", "onresume");

        // WebView settings are applied again on every resume, before the page is reloaded.
        WebSettings settings = displayVideo.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        displayVideo.setVerticalScrollBarEnabled(true);
        displayVideo.setHorizontalScrollBarEnabled(true);
        displayVideo.setScrollContainer(false);
        displayVideo.setPadding(0, 0, 0, 0);
        // Clears the previous page before the new template is loaded, so each resume starts a new
        // player.
        displayVideo.loadUrl("about:blank");
        displayVideo.setLongClickable(true);
        // Consuming long clicks keeps the WebView from showing its text selection or context menu.
        displayVideo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });


        // put the lesson's video id into the player page template
        String html = buffer.toString();
        // The template holds a fixed id token, and each occurrence is replaced with idV.
        html = html.replace("DjB1OvEYMhY", idV);
        byte[] data = html.getBytes();

        // The page is passed as base64 with the "base64" encoding flag, which lets loadData take
        // the raw HTML without URL-escaping it.
        String base64EncodedData = Base64.encodeToString(data, Base64.NO_PADDING);
        displayVideo.loadData(base64EncodedData, "text/html", "base64");
        // Any touch shows the controls and restarts the hide countdown. Only ACTION_MOVE is
        // consumed, so drags do not scroll the page while taps still reach the player.
        displayVideo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                linear.setVisibility(View.VISIBLE);
                ((Lezione) getActivity()).showButtonFullScreen();
                partito = true;
                return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
    }

    /**
     * totaleSecondi holds seconds and the output is mm:ss, e.g. 125 gives "02:05"; minutes are not
     * capped, so 6000 gives "100:00".
     */
    private void scriviTempo(int totaleSecondi, int num) {
        int minuti = totaleSecondi / 60;
        int secondi = totaleSecondi % 60;
        String minu = "";
        String secon = "";
        if (minuti < 10) {
            minu = "0" + String.valueOf(minuti);
        } else {
            minu = String.valueOf(minuti);
        }
        if (secondi < 10) {
            secon = "0" + String.valueOf(secondi);
        } else {
            secon = String.valueOf(secondi);
        }

        // num 1 writes the elapsed time to time1; any other value writes to time2, which this
        // class uses for the duration.
        if (num == 1) {
            time1.setText(minu + ":" + secon);
        } else {
            time2.setText(minu + ":" + secon);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The page is blanked when the view is torn down, so the player stops rather than playing
        // on without a view.
        if (timer != null) {
            timer.cancel();
        }
        if (displayVideo != null) {
            displayVideo.loadUrl("about:blank");
        }

    }


    public void setBarraNera() {

        // The listener removes itself on its first call, so each setBarraNera call sizes the views
        // exactly once, after the next layout has measured the WebView.
        displayVideo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {


            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {

                // removeGlobalOnLayoutListener is the pre-Jelly Bean name of the same removal, and
                // @SuppressLint covers the newer call.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    displayVideo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    displayVideo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                int height = displayVideo.getMeasuredHeight();
                RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) v1.getLayoutParams();
                params1.height = 0;
                v1.setLayoutParams(params1);

                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) b1.getLayoutParams();
                // Integer division makes each percent step whole pixels. For example, a height of
                // 1080 gives 10, so b1 is 200 px and basso1 is 100 px, while v1 is collapsed to 0.
                int heightPercent = height / 100;
                params2.height = heightPercent * 20;

                b1.setLayoutParams(params2);

                LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) basso1.getLayoutParams();
                params3.height = heightPercent * 10;

                basso1.setLayoutParams(params3);
            }
        });

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations redo the sizing, because the WebView's height changes with rotation.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setBarraNera();
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setBarraNera();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Below KITKAT_WATCH the page is blanked on stop. In every case the play icon is reset to
        // its paused state and the controls are shown.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT_WATCH) {
            displayVideo.loadUrl("about:blank");
        }

        Log.d("fix", "onstop");
        play.setImageResource(R.drawable.play);
        play.setTag("0");
        linear.setVisibility(View.VISIBLE);
        if (getActivity() != null) {
            ((Lezione) getActivity()).showButtonFullScreen();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play:
                // The tag records the button state: "0" shows the play icon and means paused, "1"
                // shows the pause icon and means playing. A click flips the tag and calls the
                // matching page function.
                if (play.getTag().equals("0")) {
                    play.setTag("1");
                    ((Lezione) getActivity()).setfinePausa();
                    play.setImageResource(R.drawable.pause);
                    displayVideo.loadUrl("javascript:playVideo();");


                } else {
                    play.setTag("0");
                    play.setImageResource(R.drawable.play);
                    displayVideo.loadUrl("javascript:pausaVideo();");


                }
                break;
            // A tap on the player shows the controls and the fullscreen button and restarts the
            // hide countdown.
            case R.id.youtubeplayer:
                linear.setVisibility(View.VISIBLE);
                if (getActivity() != null) {
                    ((Lezione) getActivity()).showButtonFullScreen();
                }
                partito = true;
                break;
            // Toggles the volume bar, whose changes call the page's setVolume.
            case R.id.volume:
                if(seekBarAudio.getVisibility()==View.INVISIBLE){
                    seekBarAudio.setVisibility(View.VISIBLE);
                }else{
                    seekBarAudio.setVisibility(View.INVISIBLE);
                }
                break;

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (seekBar.getId() == R.id.seekBar) {

            // urlVideo() is called on every progress change, including programmatic ones from the
            // progress alerts.
            displayVideo.loadUrl("javascript:urlVideo();");
            // Only user drags seek: playback is paused, and gotoVideo gets the percentage plus 1
            // when paused or 0 when playing. sincronizza makes the next progress alert skip the
            // bar update.
            if (fromUser) {
                barrapremuta = progress;
                partito = true;
                sincronizza = true;
                displayVideo.loadUrl("javascript:pausaVideo();");
                if (pausa) {
                    displayVideo.loadUrl("javascript:gotoVideo(" + progress + ",1);");
                } else {
                    displayVideo.loadUrl("javascript:gotoVideo(" + progress + ",0);");
                }

                // The elapsed label is estimated from the percentage. For example, a 300 s video
                // at 50 gives 150, shown as "02:30", before the player reports the real time.
                scriviTempo((int) (time02 * progress / 100.0F), 1);
            }
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    /**
     * Can be implemented by the hosting activity to receive interaction
     * events from this fragment.
     */
    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }

    /**
     * Posts a completed-lesson request and, on a "success" response, marks the lesson "Si" in the
     * activity's course data. Any failure along the way sets error, which onPostExecute turns into
     * a toast.
     */
    class JSONAsyncTask00 extends AsyncTask<String, Void, String> {
        BufferedReader in = null;
        int resCode = -1;
        int error = 0;
        OutputStream os = null;
        String caso;
        String lezionId;

        private JSONAsyncTask00() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String[] params) {
            lezionId = params[4];
            caso = params[5];
            URL url = null;
            // The form body takes the user id from Variabili.userId rather than from params[2].
            // Values are concatenated without URL encoding.
            String param = "encryptedKey=" + params[1] + "&userID=" + Variabili.userId + "&courseID=" + params[3] + "&lessonID=" + params[4];
            Log.d("fix", "param: " + param);
            byte[] postData = param.getBytes(Charset.forName("UTF-8"));
            int postDataLength = postData.length;

            try {
                url = new URL(params[0]);
            } catch (MalformedURLException e) {
                error = 1;
                e.printStackTrace();
            }
            // CONNECTION
            HttpURLConnection urlConnection = null;
            if (url != null) {
                try {
                    urlConnection = (HttpURLConnection) url.openConnection();
                } catch (IOException e) {
                    error = 1;
                    e.printStackTrace();
                }
            }
            urlConnection.setDoOutput(true);
            // Redirects are not followed, so a redirect response is read as it is.
            urlConnection.setInstanceFollowRedirects(false);

            try {
                urlConnection.setRequestMethod("POST");
            } catch (ProtocolException e) {
                error = 1;
                e.printStackTrace();
            }
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("charset", "utf-8");
            // The length is counted in UTF-8 bytes, matching the bytes written below.
            urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));

            urlConnection.setUseCaches(false);
            DataOutputStream wr = null;
            try {
                wr = new DataOutputStream(urlConnection.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (postData != null) {
                if (wr != null) {
                    try {
                        wr.write(postData);
                        wr.close();
                    } catch (IOException e) {
                        error = 1;
                        e.printStackTrace();
                    }
                }
            }

            // An error status makes getInputStream throw, which sets error and leaves the result
            // empty.
            try {
                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            } catch (IOException e) {
                error = 1;
                e.printStackTrace();
            }
            StringBuilder result = new StringBuilder();
            // Read Server Response

            if (in != null) {
                String inputLine;
                try {
                    while ((inputLine = in.readLine()) != null)
                        // Append server response in string
                        result.append(inputLine);
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    error = 1;
                }
            }
            // Returns the response body joined without newlines, or an empty string if nothing
            // could be read.
            urlConnection.disconnect();
            return result.toString();
        }


        @Override
        protected void onPostExecute(String result) {
            String response = "Success";
            // Only a request with no errors is parsed. An empty or non-JSON body, or one with no
            // "response" key, throws JSONException, which is just logged.
            if (error == 0) {
                try {


                    JSONObject jsonObject = new JSONObject(result);


                    response = jsonObject.getString("response");
                    if (response.equals("success")) {

                        if (response.equals("success")) {
                            // The lesson is updated in the activity's current list, then stored
                            // back into courseDetail and handed to the activity.
                            ArrayList<Lessons> lista = ((Lezione) getActivity()).getCourseDetail().getListaLessons();
                            Lessons singolalezione = lista.get(indice);
                            singolalezione.setCompleted("Si");
                            lista.set(indice, singolalezione);
                            courseDetail.setListaLessons(lista);

                            ((Lezione) getActivity()).setCourseDetail(courseDetail);
                            ((Lezione) getActivity()).setLezioneDaTerminare();

                            //se finito tutto
                            if(Variabili.getCorsiCompleti(courseDetail.getListaLessons())){

                                // When every lesson in the course is complete, a dismissable
                                // congratulations dialog is shown with the course title. Otherwise
                                // the activity's finish alert is used.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(getString(R.string.LESSONS_CONGRATULATIONS));
                                builder.setMessage(getString(R.string.LESSONS_COURSE_COMPLETED) + courseDetail.getTitle());
                                builder.setCancelable(true);

                                builder.setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                builder.create().show();
                            }
                            else {

                                ((Lezione) getActivity()).setAlertFinish();


                            }
                        } else if (response.equals("Stato lezione ripristinato")) {
                            ArrayList<Lessons> lista = courseDetail.getListaLessons();
                            Lessons singolalezione = lista.get(indice);
                            singolalezione.setCompleted("No");
                            lista.set(indice, singolalezione);
                            courseDetail.setListaLessons(lista);
                            ((Lezione) getActivity()).setCourseDetail(courseDetail);
                            ((Lezione) getActivity()).setLezioneDaTerminare();

                        }


                    }


                } catch (JSONException e) {


                    e.printStackTrace();
                }

            } else {
                // A localized "cannot reach server" text is used when a context is still attached;
                // otherwise the plain "Error" text is shown.
                String erroremsg = "Error";
                if (getContext() != null) {

                    erroremsg = getContext().getString(R.string.impossibilecontattareilserver);
                }
                Toast.makeText(getActivity(), erroremsg, Toast.LENGTH_SHORT).show();
            }


        }
    }

}
