/*
 * Shows the app's home screen: a drawer menu, a paged list of courses grouped by category, and a
 * card that resumes the last saved lesson. Pages of five categories are fetched from
 * Variabili.url3 by JSONAsyncTask2, parsed by loadArray into the shared hashMapCategorie and shown
 * through PaginaPrincipaleAdapter; each accepted page string is cached in
 * Variabili.elencoCategorie so onCreate can rebuild the list without a request. indStart, indEnd
 * and indP track the current page, and setLoadLista saves them before advancing so a failed fetch
 * can roll them back. The saved lesson lives in the private file "myLezione"; onResume reads it
 * and JSONAsyncTaskCorsoSave checks that its course still exists before the card is shown.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import time.com.pallesi.com.osmcorsi.object.CorsiCategorie;
import time.com.pallesi.com.osmcorsi.object.Corso0;
import time.com.pallesi.com.osmcorsi.object.UltimaLezione;

/**
 * Handles both view clicks and drawer item selection; the menu rows are plain views wired through
 * onClick, while the drawer item callback does nothing.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    RecyclerView myList;
    PaginaPrincipaleAdapter mAdapter;
    ArrayList<String>products;
    ArrayList<String>products2;
    ArrayList<String>products3;
    ArrayList<String>productsDati;
    ArrayList<String>products0;
    ArrayList<String>products00;
    ArrayList<String>products02;
    ArrayList<String>products03;

    ArrayList<String>productsDati0;
    /**
     * Inclusive bounds of the current category page; pages hold five entries, so the first page is
     * 0..4 and the next 5..9.
     */
    int indStart=0;
    int indEnd=4;
    TextView stato,mail,statout;
    String text,text2,textlingua;
    /**
     * indP is the page index, indEnd/5 (4/5 = 0, 9/5 = 1), which is also the slot used in
     * Variabili.elencoCategorie; the *Prec fields keep the bounds from before a page request so a
     * failed request can restore them.
     */
    int indP,indStartPrec,indEndPrec,indPprec;
    boolean loadLista;
    int width,height;
    LinearLayout linea1menu,linea2menu,linea3menu,linea4menu,linea5menu;
    Button btn;
    String courseID,type,requestId;
    /**
     * Categories in first-seen order, each mapped to its courses gathered across all loaded pages;
     * handed to the adapter as is and cleared only by the reload button.
     */
    LinkedHashMap<Corso0,List<CorsiCategorie>> hashMapCategorie;
    File file;
    /**
     * Built in onCreate from the assets, display metrics and current configuration; most strings
     * shown in dialogs, alerts and the header are read through it.
     */
    Resources resources;
    CardView linearultima;
    LinearLayout clicklastlessons;
    ImageView backultima,image,imagereload;
    TextView titlelastlessons,descriptionlastlessons;
    /**
     * Last opened lesson read from "myLezione"; null when the file is missing, unreadable or holds
     * a serialized null.
     */
    UltimaLezione ultima=null;
    /**
     * verifica turns true once JSONAsyncTaskCorsoSave gets a reply without an I/O error; while it
     * is false each onResume with a saved lesson starts another check. loading is raised when a
     * page fetch starts and lowered when a reply's response field is read.
     */
    boolean loading,verifica;
    boolean flag_loading;
    ProgressBar pbar;
    LinearLayoutManager layoutManager;
    SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Language code saved under the lingua key; it is appended as lang= to every request built
        // in this class.
        settings = getSharedPreferences("OSM", MODE_PRIVATE);
        textlingua = settings.getString(getString(R.string.lingua), null);
        Configuration conf = getResources().getConfiguration();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        resources = new Resources(getAssets(), dm, conf);
        setContentView(R.layout.activity_main_menu);

        verifica=false;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Extras are optional; without them courseID, type and requestId stay null.
        Bundle bundle=getIntent().getExtras();
        if(bundle!=null){
            courseID=bundle.getString("courseID");
            type=bundle.getString("type");
            requestId=bundle.getString("requestID");
        }
        // Status bar colouring needs API 21 or later, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimary));
        }
        loadLista=false;
        linea1menu=findViewById(R.id.linea1menu);
        linea1menu.setOnClickListener(this);
        stato=findViewById(R.id.logout);
        mail=findViewById(R.id.mail);
        linea2menu=findViewById(R.id.linea2menu);
        linea2menu.setOnClickListener(this);
        linea3menu=findViewById(R.id.linea3menu);
        linea3menu.setOnClickListener(this);
        linea4menu=findViewById(R.id.linea4menu);
        linea4menu.setOnClickListener(this);
        linea5menu=findViewById(R.id.linea5menu);
        linea5menu.setOnClickListener(this);
        hashMapCategorie=new LinkedHashMap<>();
        clicklastlessons=findViewById(R.id.clicklastlessons);
        backultima=findViewById(R.id.backultima);
        backultima.setOnClickListener(this);
        titlelastlessons=findViewById(R.id.titlelastlessons);
        descriptionlastlessons=findViewById(R.id.descriptionlastlessons);
        linearultima=findViewById(R.id.linearultima);
        linearultima.setOnClickListener(this);
        // The card stays hidden until JSONAsyncTaskCorsoSave confirms the saved lesson's course.
        linearultima.setVisibility(View.INVISIBLE);
        statout=findViewById(R.id.login);
        products0=new ArrayList<>();
        products00=new ArrayList<>();
        products02=new ArrayList<>();
        products03=new ArrayList<>();
        loading=false;
        pbar=findViewById(R.id.progressBar);
        imagereload=findViewById(R.id.reload);
        imagereload.setOnClickListener(this);
        file=new File(String.valueOf(Environment.getExternalStoragePublicDirectory("/OsmCorsi")));
        Display display=getWindowManager().getDefaultDisplay();
        Point size=new Point();
        // getRealSize measures the full display including system bars; where the method is absent
        // the call fails with NoSuchMethodError and getSize is used instead.
        try {
            display.getRealSize(size);
        } catch (NoSuchMethodError e) {
            display.getSize(size);
        }
        width = size.x;
        height = size.y;
        myList = findViewById(R.id.listview);
        indP=0;
        products=new ArrayList<>();
        products2=new ArrayList<>();
        products3=new ArrayList<>();
        productsDati=new ArrayList<>();
        // A null first cache slot means no page has been fetched since launch or the last reload,
        // so page 0..4 is requested; otherwise every cached page is replayed in order.
        if(Variabili.elencoCategorie[indP]==null) {
            Log.d("fix", "caso1 nuovo caricamento");
            pbar.setVisibility(View.VISIBLE);
            new JSONAsyncTask2(this).execute(Variabili.url3 + "categories?encryptedKey="+Variabili.md5("YOUR_API_KEY")+"&lang="+textlingua+"&from=" + String.valueOf(indStart) + "&to=" + String.valueOf(indEnd));
        }
        else{
            Log.d("fix","caso2 lista locale");
            // ricostruisce la lista dalle pagine di categorie già scaricate
            while(Variabili.elencoCategorie[indP]!=null){
                loadArray(Variabili.elencoCategorie[indP]);
                // Example: after page 0 (0..4) the bounds become 5..9 and indP 1; the loop stops
                // at the first empty slot.
                indStart=indEnd+1;
                indEnd+=5;
                indP=indEnd/5;
            }
            // The loop leaves the bounds one page past the last cached one; step back to it.
            indStart-=5;
            indEnd-=5;
            // The adapter is built directly on this path, with the bounds of the last cached page,
            // since loadList is not called for cached pages.
            mAdapter = new PaginaPrincipaleAdapter(this, R.layout.item_list_main,hashMapCategorie,width,height,indStart,indEnd,Variabili.categorie,resources,textlingua);
            layoutManager=new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            myList.setLayoutManager(layoutManager);
            myList.setAdapter(mAdapter);
            final Handler handler = new Handler();
            // After 900 ms the list is scrolled to the top, the progress bar hidden and the list
            // shown.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    myList.scrollToPosition(0);
                    pbar.setVisibility(View.INVISIBLE);
                    myList.setVisibility(View.VISIBLE);
                }
            }, 900);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        linea1menu=navigationView.findViewById(R.id.linea1menu);

    }
    @Override
    protected void onResume() {
        super.onResume();
        // A language change sets this flag; the saved lesson is dropped and the activity restarted
        // with its own intent and no transition animation. The rest of onResume still runs on this
        // instance after finish().
        if(Variabili.aggiornaLingua==1){
            Variabili.aggiornaLingua=0;
            cancellaLezioneSalvata();
            finish();
            this.startActivity(this.getIntent());
            overridePendingTransition(0, 0);
        }

        settings = getSharedPreferences("OSM", MODE_PRIVATE);
        // User id and email come from the same "OSM" preferences; the id is copied to
        // Variabili.userId so the course check below can send it.
        text = settings.getString(getString(R.string.userid), null);
        text2 = settings.getString(getString(R.string.email), null);
        Variabili.userId = text;
        if(text!=null) {
            Log.d("prova", "userid: " + text);
        }
        if(text2!=null)
            Log.d("prova","mail: "+text2);
        // A missing email or the value "no", which both logout branches write, counts as logged
        // out; only the other branch changes Variabili.connesso, setting it to 1.
        if(text2==null || text2.equals("no")){
            mail.setText("");
            stato.setVisibility(View.INVISIBLE);
            mail.setVisibility(View.INVISIBLE);
            statout.setVisibility(View.VISIBLE);
        }else {
            Variabili.connesso = 1;
            stato.setVisibility(View.VISIBLE);
            mail.setVisibility(View.VISIBLE);
            stato.setText(resources.getString(R.string.logout));
            mail.setText(text2);
            statout.setVisibility(View.INVISIBLE);
        }

        // A missing file leaves fis null, so ultima keeps whatever value it already had.
        FileInputStream fis = null;
        try {
            fis = openFileInput("myLezione");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        ObjectInputStream ois=null;
        if (fis != null) {
            try {
                ois = new ObjectInputStream(fis);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                ultima = (UltimaLezione) ois.readObject();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            try {
                ois.close();
                fis.close();
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        // The check request runs only while verifica is false; title and lesson line are filled
        // regardless, but the card stays hidden until the check succeeds. Example: indice 2 shows
        // "3. " followed by that lesson's title.
        if(ultima !=null) {
            if (!verifica)
                new JSONAsyncTaskCorsoSave().execute(Variabili.url3 + "courseDetail?encryptedKey="+Variabili.md5("YOUR_API_KEY")+"&userID=" + Variabili.userId+"&courseID=" + ultima.getCourseDetail().getCourseID()+"&lang="+textlingua);
            titlelastlessons.setText(ultima.getCourseDetail().getTitle());
            descriptionlastlessons.setText(String.valueOf(ultima.getIndice() + 1) + ". " + ultima.getCourseDetail().getListaLessons().get(ultima.getIndice()).getTitle());
        }
        else
            Log.d("fix", "***************************");

    }
    /**
     * Advances to the next page of five and requests it, after saving the current bounds for
     * rollback in JSONAsyncTask2.onPostExecute. Example: bounds 0..4 with indP 0 become 5..9 with
     * indP 1.
     */
    public void setLoadLista() {
        indStartPrec=indStart;
        indEndPrec=indEnd;
        indPprec=indP;
        indStart=indEnd+1;
        indEnd+=5;
        indP=indEnd/5;
        pbar.setVisibility(View.VISIBLE);
        new JSONAsyncTask2(this).execute(Variabili.url3 + "categories?encryptedKey="+Variabili.md5("YOUR_API_KEY")+"&lang="+textlingua+"&from=" + indStart + "&to=" +indEnd);
    }
    @Override//chiude l'attività alla pressione di qualsiasi tasto
    public boolean onKeyDown(int keyCode, KeyEvent e){
        finish();
        return super.onKeyDown(keyCode, e);
    }
    @Override
    public void onClick(View view) {
        // Stays null unless the saved lesson's type matches one of the handled types below.
        Intent intent=null;
        switch (view.getId()){
            // Writes a serialized null over "myLezione" so the next read yields no lesson, then
            // hides the card.
            case R.id.backultima:
                try {
                    FileOutputStream fos = openFileOutput("myLezione", MODE_PRIVATE);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.writeObject(null);
                    oos.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                linearultima.setVisibility(View.INVISIBLE);
                break;
            case R.id.logout:
                // When logged out this opens Login; when logged in it clears connesso, drops the
                // saved lesson and commits "no" as the email, which onResume reads as logged out.
                if(Variabili.connesso==0)
                {startActivity(new Intent(this,Login.class));
                    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);}
                else{Variabili.connesso=0;
                    btn.setText("LOGIN");
                    cancellaLezioneSalvata();
                    SharedPreferences.Editor editor = getSharedPreferences("OSM", MODE_PRIVATE).edit();
                    editor.putString(getString(R.string.email), "no");
                    editor.commit();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(resources.getString(R.string.SEE_YOU_SOON));
                    builder.setMessage(resources.getString(R.string.USER_LOG_OUT));
                    builder.setCancelable(true);
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert=builder.create();
                    alert.show();
                }
                break;
            // Same login/logout toggle as the logout case, but the header texts and their
            // visibility are switched at once instead of on the next onResume.
            case R.id.linea1menu:
                if(Variabili.connesso==0)
                {startActivity(new Intent(this,Login.class));
                    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);}
                else{Variabili.connesso=0;
                    stato.setText(resources.getString(R.string.login));
                    mail.setText("");
                    stato.setVisibility(View.INVISIBLE);
                    mail.setVisibility(View.INVISIBLE);
                    statout.setVisibility(View.VISIBLE);
                    try {
                        FileOutputStream fos = openFileOutput("myLezione", MODE_PRIVATE);
                        ObjectOutputStream oos = new ObjectOutputStream(fos);
                        oos.writeObject(null);
                        oos.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    linearultima.setVisibility(View.INVISIBLE);

                    SharedPreferences.Editor editor = getSharedPreferences("OSM", MODE_PRIVATE).edit();
                    editor.putString(getString(R.string.email), "no");
                    editor.commit();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(resources.getString(R.string.SEE_YOU_SOON));
                    builder.setMessage(resources.getString(R.string.USER_LOG_OUT));
                    builder.setCancelable(true);
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert=builder.create();
                    alert.show();
                }
                break;
            case R.id.linearultima:
                // The activity is chosen from the saved lesson's type. Only "PDF", "Test" and
                // "YouTube" are matched; any other type opens nothing.
                Variabili.ripristino=1;
                if(ultima.getCourseDetail().getListaLessons().get(ultima.getIndice()).getType().equals("PDF"))
                    intent=new Intent(this,Webviewpdf.class);
                // Test lessons are started with NEW_TASK and CLEAR_TOP; for YouTube lessons
                // setFlags replaces any flags with NO_ANIMATION.
                if(ultima.getCourseDetail().getListaLessons().get(ultima.getIndice()).getType().equals("Test")) {
                    intent = new Intent(this, TestActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                if(ultima.getCourseDetail().getListaLessons().get(ultima.getIndice()).getType().equals("YouTube")) {
                    intent = new Intent(this, Lezione.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                }
                if(intent==null) break;
                // Each target receives the lesson index and the whole course detail as extras.
                intent.putExtra("indice",ultima.getIndice());
                intent.putExtra("CourseDetail", ultima.getCourseDetail());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                break;
            case R.id.linea2menu:

                startActivity(new Intent(this,AiutoActivity.class));
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                break;
            // Bought and favourite courses need connesso to be 1; otherwise only an alert is shown
            // and nothing opens.
            case R.id.linea3menu:
                if(Variabili.connesso==1)
                {
                    startActivity(new Intent(this,CorsiAcquistati.class));
                }
                else
                    Metodi.getAlertRispostaServer(resources.getString(R.string.attenzione),resources.getString(R.string.GENERAL_ERROR_MUST_BE_SIGNED),this).show();
                break;
            case R.id.linea4menu:
                if(Variabili.connesso==1)
                    startActivity(new Intent(this,CorsiPreferiti.class));
                else
                    Metodi.getAlertRispostaServer(resources.getString(R.string.attenzione),resources.getString(R.string.attenzionenonseiab),this).show();
                break;
            case R.id.linea5menu:
                startActivity(new Intent(this,Lingua.class));
                break;
            case R.id.reload:

                // Full refresh: bounds go back to the first page, the category map and every
                // cached page are cleared, the saved lesson is re-read and re-checked, and page
                // 0..4 is fetched again.
                indStart=0;
                indEnd=4;

                // Resetting verifica lets the saved course be checked again below.
                verifica=false;
                hashMapCategorie.clear();
                FileInputStream fis = null;
                try {
                    fis = openFileInput("myLezione");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                ObjectInputStream ois=null;
                if (fis != null) {
                    try {
                        ois = new ObjectInputStream(fis);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        ultima = (UltimaLezione) ois.readObject();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    try {
                        ois.close();
                        fis.close();
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }
                }
                if(ultima !=null) {
                    if (!verifica)
                        new JSONAsyncTaskCorsoSave().execute(Variabili.url3 + "courseDetail?encryptedKey="+Variabili.md5("YOUR_API_KEY")+"&userID=" + Variabili.userId+"&courseID=" + ultima.getCourseDetail().getCourseID()+"&lang="+textlingua);
                }
                // Emptying the whole cache makes a later onCreate request page 0 instead of
                // replaying old pages.
                for(int in=0;in<Variabili.elencoCategorie.length;in++)
                    Variabili.elencoCategorie[in]=null;
                pbar.setVisibility(View.VISIBLE);
                // The extra "1" is kept by the task in reset; because indStart is 0, loadList will
                // build a new adapter for the reply.
                new JSONAsyncTask2(this).execute(Variabili.url3 + "categories?encryptedKey="+Variabili.md5("YOUR_API_KEY")+"&lang="+textlingua+"&from=" + String.valueOf(indStart) + "&to=" + String.valueOf(indEnd),"1");
                break;
        }
    }

    /**
     * Writes a serialized null over "myLezione" so later reads give no lesson, then hides the card
     * and clears ultima; a write failure is only logged and the card and field are still cleared.
     */
    private void cancellaLezioneSalvata() {
        try {
            FileOutputStream fos = openFileOutput("myLezione", MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(null);
            oos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        linearultima.setVisibility(View.INVISIBLE);
        ultima =null;
    }

    /**
     * Checks that the saved lesson's course still exists on the server; a "success" response shows
     * the resume card, while any other reply without an I/O error deletes the saved lesson.
     */
    public class JSONAsyncTaskCorsoSave extends AsyncTask<String, Void, String>
    {
        BufferedReader in = null;
        /**
         * error becomes 1 on any I/O failure, and onPostExecute then ignores the reply, leaving
         * verifica false and the saved lesson untouched.
         */
        int resCode = -1;
        int error = 0;
        OutputStream os = null;
        String free;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            String result = null;
            StringBuilder sb= null,sb2=null;

            try
            {
                String url = params[0];

                // to perform a get
                URLConnection urlConn = new URL(url).openConnection();
                // Only HTTP or HTTPS connections pass this check; anything else is reported as an
                // I/O error.
                if (!(urlConn instanceof HttpURLConnection))
                {
                    error = 1;
                    throw new IOException("URL is not an Http URL");
                }
                HttpURLConnection httpConn = (HttpURLConnection)urlConn;
                httpConn.setAllowUserInteraction(false);
                httpConn.setInstanceFollowRedirects(true);
                // Waits up to 10 s to connect and up to 8 s between reads.
                httpConn.setReadTimeout(8000);
                httpConn.setConnectTimeout(10000);
                httpConn.setRequestMethod("GET");
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);
                httpConn.connect();
                resCode = httpConn.getResponseCode();

                // Only a 200 reply is read; any other code leaves sb null, so the task returns an
                // empty string.
                if (resCode == HttpURLConnection.HTTP_OK)
                {
                    try{
                        in = new BufferedReader(new InputStreamReader(
                                urlConn.getInputStream()));
                    }catch(IOException e)
                    {
                        e.printStackTrace();
                    }

                    sb = new StringBuilder();

                    if(in!=null){
                        String line = "";
                        try{
                            // Lines are joined without separators, which leaves a JSON body
                            // intact.
                            while ((line = in.readLine()) != null)
                            {
                                sb.append(line);
                            }
                        }catch(IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                sb2=new StringBuilder();
                if(sb!=null) {
                    // The body is run through Jsoup and only the text of body is kept, so JSON
                    // arrives as plain text with HTML entities decoded.
                    Document document = Jsoup.parse(sb.toString(), "http://html.it/");
                    if(document != null) {
                        sb2.append(document.select("body").text());
                        sb=null;
                    }
                }

            } catch (MalformedURLException e)
            {
                e.printStackTrace();
                error = 1;
            } catch (IOException e)
            {
                e.printStackTrace();
                error = 1;
            } finally
            {
                try{
                    if(in!=null)
                        in.close();
                    if(os != null)
                        os.close();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    error = 1;
                }
            }
            if(sb2!=null) {
                result = sb2.toString();
            }

            // Never returns null; every failure yields an empty string.
            return result!=null?result:"";
        }


        @Override
        protected void onPostExecute(String res) {

            // An empty or non-JSON reply, as after a non-200 code, makes the parser throw and so
            // also deletes the saved lesson.
            if(error == 0) {
                verifica=true;
                try {
                    JSONObject jObj=new JSONObject(res);
                    String response = jObj.getString("response");
                    if (response.equals("success")) {
                        Log.d("fix", "ok il corso c'è sempre");
                        linearultima.setVisibility(View.VISIBLE);
                    }
                    else
                        cancellaLezioneSalvata();

                }catch (JSONException e) {
                    e.printStackTrace();
                    cancellaLezioneSalvata();
                }
            }
        }
    }

    /**
     * Fetches one page of categories and merges it into the list through loadList; an optional
     * second parameter is kept in reset.
     */
    public class JSONAsyncTask2 extends AsyncTask<String, Void, String>
    {
        String reset;
        /**
         * cx is used only to build the server error alerts.
         */
        MainActivity cx;
        BufferedReader in = null;
        int resCode = -1;
        int error = 0;
        OutputStream os = null;
        private JSONAsyncTask2(MainActivity c)
        {
            cx = c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            // loading is raised here and lowered in loadArray once a reply's response field is
            // read.
            loading=true;
            String result = null;
            StringBuilder sb = null;
            String url=null;
            try
            {
                 url = params[0];

                if(params.length>1 && params[1]!=null)
                    reset = params[1];
                Log.d("prova","url: "+url);
                // to perform a get
                URLConnection urlConn = new URL(url).openConnection();
                if (!(urlConn instanceof HttpURLConnection))
                {
                    error = 1;
                    throw new IOException("URL is not an Http URL");
                }
                HttpURLConnection httpConn = (HttpURLConnection)urlConn;
                httpConn.setAllowUserInteraction(false);
                httpConn.setInstanceFollowRedirects(true);
                httpConn.setReadTimeout(8000);
                httpConn.setConnectTimeout(10000);
                httpConn.setRequestMethod("GET");
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);
                // An unknown host only lowers loading here; getResponseCode is still called next,
                // and an I/O error from it lands in the catches below.
                try{
                    httpConn.connect();
                }catch (UnknownHostException e){
                    loading=false;
                }
                resCode = httpConn.getResponseCode();

                if (resCode == HttpURLConnection.HTTP_OK)
                {
                    try{
                        in = new BufferedReader(new InputStreamReader(
                                urlConn.getInputStream()));
                    }catch(IOException e)
                    {
                        e.printStackTrace();
                    }

                    sb = new StringBuilder();

                    if(in!=null){
                        String line = "";
                        try{
                            while ((line = in.readLine()) != null)
                            {
                                sb.append(line);
                            }
                        }catch(IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // As in the course check, only the text of body is kept as the result.
                    Document document = Jsoup.parse(sb.toString(), "http://html.it/");
                    result=document.select("body").text();
                }

            }catch (MalformedURLException e)
            {
                e.printStackTrace();
                error = 1;
            } catch(SocketException e) {
                e.printStackTrace();
                error = 1;
            }catch (IOException e)
            {
                e.printStackTrace();
                error = 1;
            } finally
            {
                try{
                    if(in!=null)
                        in.close();
                    if(os != null)
                        os.close();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    error = 1;
                }
            }
            if(result==null && sb!=null) {
                result = sb.toString();
            }

            // Returns an empty string when no 200 reply was read.
            return result!=null?result:"";
        }


        @Override
        protected void onPostExecute(String res) {

            // Any reply that is not JSON, including the empty string from a failed request, lands
            // in the JSONException branch.
            pbar.setVisibility(View.INVISIBLE);
            JSONObject jObj=null;
            try {
                jObj = new JSONObject(res);
                // Both failure branches put back indStart, indEnd and indP from the *Prec fields
                // and show the server error alert.
                if(error == 0) {
                    int c=0;
                    flag_loading=false;
                    // A page is cached only when loadArray accepted it. Example: bounds 5..9 store
                    // the reply at slot 9/5 = 1, matching indP.
                    if (loadList(res,1)) {
                        // salva la pagina scaricata per poterla ricaricare senza rete
                        c = indEnd/5;
                        Variabili.elencoCategorie[c] = res;
                    }

                }
                else {
                    pbar.setVisibility(View.INVISIBLE);
                    indStart=indStartPrec;
                    indEnd=indEndPrec;
                    indP=indPprec;
                    Metodi.getAlertErroreServer(cx).show();
                }



            }catch (JSONException e) {
                e.printStackTrace();
                indStart=indStartPrec;
                indEnd=indEndPrec;
                indP=indPprec;
                pbar.setVisibility(View.INVISIBLE);
                Metodi.getAlertErroreServer(cx).show();
            }



    }



    }

    /**
     * Parses one page reply into hashMapCategorie and returns whether it was accepted. The reply
     * must parse and carry totalCategories, stored in Variabili.categorie, then response "success"
     * with a courses array; each course is appended to the list of its category, so one category's
     * courses spread over several pages end up together.
     */
    private boolean loadArray(String res) {

        JSONObject jObj=null,jObjCorso;
        productsDati0=new ArrayList<>();
        try {
            jObj = new JSONObject(res);

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        if(jObj !=null) {

            try {
                // totalCategories is read before response is checked, so a reply lacking it is
                // rejected even if it reports success.
                Variabili.categorie = Integer.parseInt(jObj.getString("totalCategories"));
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            String response;
            try {
                response = jObj.getString("response");
                loading = false;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            if (response.equals("success")) {
                JSONArray jsonArray;
                Log.d("fix", "LOAD ARRAY: " + res);
                try {
                    jsonArray = new JSONArray(jObj.getString("courses"));
                } catch (JSONException e) {
                    loading = false;
                    e.printStackTrace();
                    return false;
                }
                // Example: a page with courses A and B of category X and C of category Y appends A
                // and B to X's list and C to Y's.
                for (int ind = 0; ind < jsonArray.length(); ind++) {

                    CorsiCategorie corsoCategorie;
                    try {
                        jObjCorso = jsonArray.getJSONObject(ind);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        jObjCorso = null;
                    }
                    try {
                        String categoryID = (String) jObjCorso.get("categoryID");
                        String category = (String) jObjCorso.get("category");
                        Corso0 corso = new Corso0();
                        corso.setCategoryID(categoryID);
                        corso.setCategory(category);
                        List<CorsiCategorie> corsiCategorieList = new ArrayList<>();

                        // Whether a category from a new page reuses an existing entry depends on
                        // Corso0's equality; putting an existing key again keeps its place in the
                        // LinkedHashMap.
                        if (hashMapCategorie.containsKey(corso)){
                            corsiCategorieList= hashMapCategorie.get(corso);
                        } else{
                            corsiCategorieList = new ArrayList<>();
                        }
                        corsoCategorie = new CorsiCategorie();
                        corsoCategorie.setCourseID(jObjCorso.getString("courseID"));
                        corsoCategorie.setCategoryID(jObjCorso.getString("categoryID"));
                        corsoCategorie.setCategory(jObjCorso.getString("category"));
                        corsoCategorie.setLevel(jObjCorso.getString("level"));
                        corsoCategorie.setTitle(jObjCorso.getString("title"));
                        corsoCategorie.setDescription(jObjCorso.getString("description"));
                        corsoCategorie.setImage(jObjCorso.getString("image"));
                        corsoCategorie.setFree(jObjCorso.getString("free"));
                        corsiCategorieList.add(corsoCategorie);
                        Log.d("fix","lezione: "+jObjCorso.getString("title")+" corso: "+corso.getCategory());
                        hashMapCategorie.put(corso,corsiCategorieList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("fix", "eccezione nel caricamento lista " + e.toString());
                    }
                }
                // The page counts as accepted even when some or all of its entries were skipped.
                return true;
            } else {
                loading = false;
                return false;
            }
        }
        return false;
    }


    /**
     * Merges a page and refreshes the list; returns false without touching the view when loadArray
     * rejects the page.
     */
    public boolean loadList(String res,int add) {

        if(!loadArray(res))
            return false;

        loadLista=true;

        // The first page creates a new adapter and layout manager; later pages pass the grown map
        // and new bounds to updateLista on the adapter made earlier.
        if(indStart==0){
            mAdapter = new PaginaPrincipaleAdapter(this, R.layout.item_list_main,hashMapCategorie,width,height,indStart,indEnd,Variabili.categorie,resources,textlingua);
            layoutManager=new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            myList.setLayoutManager(layoutManager);
            myList.setAdapter(mAdapter);

            final Handler handler = new Handler();
            // After 900 ms the list scrolls to indStart, which is 0 on this branch, the progress
            // bar is hidden and the list shown.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    myList.scrollToPosition(indStart);
                    pbar.setVisibility(View.INVISIBLE);
                    myList.setVisibility(View.VISIBLE);
                }
            }, 900);

        }
        else{
            Log.d("fix",String.valueOf(hashMapCategorie.size()));
            mAdapter.updateLista(hashMapCategorie,width,height,indStart,indEnd,Variabili.categorie);
            pbar.setVisibility(View.INVISIBLE);
        }

        return true;

    }









    /**
     * True only when an active network exists and is connected or connecting; no active network
     * gives false.
     */
    private boolean isConnect()
    {
        ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {






        return false;
    }
}
