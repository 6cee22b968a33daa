/*
 * Signs a user in. The activity collects an email and a password, and the login button posts them
 * to the server's authenticateUser endpoint through the inner JSONAsyncTask0, together with the
 * device's Settings.Secure.ANDROID_ID value, the stored push token and the saved language code.
 * The task builds the form body and reads the whole reply in the background. On the UI thread it
 * then parses the JSON and, on "success", stores the user ID and email both in the shared
 * Variabili fields and in the private preferences. If a "titolo" extra arrived, the activity
 * returns RESULT_OK to its caller; otherwise it restarts the main screen. The other controls open
 * the privacy page, password recovery or registration.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity implements View.OnClickListener{


    /**
     * edt1 holds the email and edt2 the password; both must be non-empty before any request is
     * sent.
     */
    EditText edt1,edt2;
    LinearLayout linearLayout1,linearLayout2;

    SharedPreferences settings;
    /**
     * Language code read from preferences and sent as the lang parameter; if none was ever saved
     * it is null and is concatenated as the text "null".
     */
    String textlingua;
    /**
     * Built in onCreate from the current assets, display metrics and configuration; used to look
     * up the toast and error strings.
     */
    Resources resources;
    /**
     * Of these, only titolo is assigned in this class, from the launching intent; after a
     * successful login it decides between returning a result and opening the main screen.
     */
    String titolo,corso,free;
    String descrizione,lessons,tutors;
    String id;
    int indice;
    String settore;
    String livello;
    /**
     * Holds the Settings.Secure.ANDROID_ID value, sent to the server as deviceID.
     */
    String IMEI;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = getSharedPreferences("OSM",MODE_PRIVATE);
        textlingua = settings.getString(getString(R.string.lingua), null);
        IMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        Configuration conf = getResources().getConfiguration();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        resources = new Resources(getAssets(), dm, conf);

        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        linearLayout1= findViewById(R.id.text11);
        linearLayout2= findViewById(R.id.text22);
        linearLayout1.setOnClickListener(this);
        linearLayout2.setOnClickListener(this);


        // Coloring the status bar needs API 21 or newer; older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.whiteunderscore));
        }

        // Without extras titolo stays null, which later selects the main-screen branch after
        // login.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            titolo = extras.getString("titolo");
        }

        ImageView imageView = findViewById(R.id.back);
        imageView.setOnClickListener(this);


        Button button = findViewById(R.id.nopass);
        button.setOnClickListener(this);

        button = findViewById(R.id.noass);
        button.setOnClickListener(this);

        button = findViewById(R.id.accedi);
        button.setOnClickListener(this);

        edt1=findViewById(R.id.textView);
        edt2=findViewById(R.id.textView2);

    }

    @Override
    public void onClick(View v) {

        // One listener serves every clickable view, dispatching on its resource id.
        switch (v.getId()){
            // Both privacy texts open the same page in an external viewer through ACTION_VIEW.
            case R.id.text11:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.privacy-policy.example/informativa-privacy/"));
                startActivity(intent);
                break;
            case R.id.text22:
                Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.privacy-policy.example/informativa-privacy/"));
                startActivity(intent2);
                break;
            case R.id.nopass:
                Intent rec = new Intent(this, Recuperopsw.class);
                startActivity(rec);
                break;
            case R.id.noass:
                Intent reg = new Intent(this, Register.class);
                startActivity(reg);
                break;
            // overridePendingTransition is called right after finish so the slide-down animation
            // applies to this exit.
            case R.id.back:
                finish();
                overridePendingTransition(R.anim.slide_in_down,R.anim.slide_out_down);
                break;
            case R.id.accedi:

                // Only exactly empty fields are rejected; a field holding just spaces passes and
                // is sent.
                if(edt1.getText().toString().equals("") ||  edt2.getText().toString().equals("")){

                    Toast toast = Toast.makeText(getApplicationContext(), resources.getString(R.string.GENERAL_ERROR_MISSING_FIELDS), Toast.LENGTH_SHORT);
                    toast.show();
                }else{

                    // The token is read at click time, so a token saved after onCreate is still
                    // picked up; it is null if none was stored.
                    settings = getSharedPreferences("OSM",MODE_PRIVATE);
                    String token = settings.getString(getString(R.string.token), null);
                    JSONAsyncTask0 connessione =  new JSONAsyncTask0(Login.this);
                    // The order matters: doInBackground reads params 0 to 4 as URL, email,
                    // password, key and token.
                    connessione.execute(Variabili.url3+"authenticateUser",edt1.getText().toString(),edt2.getText().toString(),Variabili.md5("API_KEY_PLACEHOLDER"),token);

                }
                break;
        }



    }


    /**
     * Inner class, so it reads the activity's IMEI, textlingua and titolo and calls its methods
     * directly; error is written in the background and read on the UI thread.
     */
    class JSONAsyncTask0 extends AsyncTask<String, Void, String>{


        BufferedReader in= null;
        int resCode = -1;
        /**
         * Stays 0 only if no caught step failed; any failure sets it to 1, and onPostExecute then
         * shows the server-unreachable toast instead of parsing.
         */
        int error=0;
        OutputStream os =null;
        Login login;


        private JSONAsyncTask0(Login login) {

            this.login = login;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected String doInBackground(String... params) {

            String urls = params[0];
            String mail = params[1];
            String psw = params[2];
            String key = params[3];
            String token = params[4];

            // mail and password may contain '&', '=' or '+'
            try {
                mail = URLEncoder.encode(mail, "UTF-8");
                psw = URLEncoder.encode(psw, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Only mail and password are URL-encoded; the key, device id, token and language are
            // appended as they are.
            String urlParameters="encryptedKey="+key+"&deviceID="+IMEI+"&mail="+mail+"&password="+psw+"&os=android&token="+token+"&lang="+textlingua;
            byte[] postData       = urlParameters.getBytes( Charset.forName( "UTF-8" ));
            // Content-Length must be the byte count, not the character count: "è" is one char but
            // two UTF-8 bytes.
            int    postDataLength = postData.length;


            URL url = null;

            try {
                url = new URL(urls);
            } catch (MalformedURLException e) {
                error=1;
                e.printStackTrace();
            }
            HttpURLConnection conn= null;
            try {
                conn = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                error=1;
                e.printStackTrace();
            }
            conn.setDoOutput( true );
            // A redirect reply is not followed to a new location.
            conn.setInstanceFollowRedirects( false );
            try {
                conn.setRequestMethod( "POST" );
            } catch (ProtocolException e) {
                error=1;
                e.printStackTrace();
            }
            conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty( "charset", "utf-8");
            conn.setRequestProperty( "Content-Length", Integer.toString( postDataLength ));
            conn.setUseCaches( false );

            DataOutputStream wr = null;
            try {
                wr = new DataOutputStream( conn.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The body is written only if the output stream opened; closing wr sends the body
            // before the response is read.
            if (postData != null && wr != null) {
                try {
                    wr.write( postData );
                    wr.close();
                } catch (IOException e) {
                    error=1;
                    e.printStackTrace();
                }
            }

            try {
                // getInputStream throws for HTTP error statuses such as 404 or 500, which sets
                // error.
                in= new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
            } catch (IOException e) {
                error=1;
                e.printStackTrace();
            }
            StringBuilder sb = new StringBuilder();
            String line = null;

            if (in != null) {
                try {
                    // readLine drops line breaks, so the lines are joined without separators; this
                    // does not change the meaning of JSON.
                    while ((line = in.readLine()) != null)
                    {
                        sb.append(line);
                    }
                    in.close();

                } catch (IOException e) {
                    e.printStackTrace();
                    error=1;

                }
            }
            conn.disconnect();

            // On failure this is an empty or partial string, but then error is 1 and it is never
            // parsed.
            return sb.toString();
        }
        @Override
        protected void onPostExecute(String result) {

            if(error==0){
                try {
                    JSONObject jsonObj = new JSONObject(result);

                    // getString throws if "response" is missing, which falls through to the
                    // server-error alert.
                    String response=jsonObj.getString("response");

                    if (response.equals("success")) {
                        Variabili.connesso = 1;
                        Variabili.userId = jsonObj.getString("userID");
                        Variabili.email = jsonObj.getString("mail");



                        SharedPreferences.Editor editor = getSharedPreferences("OSM", MODE_PRIVATE).edit();
                        editor.putString(getString(R.string.userid), Variabili.userId);
                        editor.putString(getString(R.string.email), Variabili.email);
                        // commit writes synchronously, so the saved ID and email are in place
                        // before the next screen reads them.
                        editor.commit();


                        // No titolo means no caller waiting for a result; CLEAR_TOP removes any
                        // activities above an existing MainActivity.
                        if (titolo ==null){
                        Intent intent11 = new Intent(Login.this, MainActivity.class);
                        intent11.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent11);
                        finish();}
                        else{

                            // The intent carries no extras; for the caller only the RESULT_OK code
                            // matters.
                            Intent intent1 = new Intent(Login.this, DettaglioCorso.class);
                            setResult(RESULT_OK,intent1);
                            finish();



                        }

                    }else{
                        // Any response other than "success" is shown to the user word for word,
                        // such as the server's own error text.
                        Toast.makeText(getApplicationContext(), response, Toast.LENGTH_SHORT).show();
                    }




                } catch (JSONException e) {

                    e.printStackTrace();
                    // Unparsable JSON or a missing field shows the server error dialog.
                    Metodi.getAlertErroreServer(Login.this).show();
                }

            }else{
                Toast toast = Toast.makeText(getApplicationContext(),resources.getString(R.string.impossibilecontattareilserver), Toast.LENGTH_SHORT);
                toast.show();
            }

        }

    }


}
