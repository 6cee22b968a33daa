/*
 * Runs a registration screen where the user enters name, surname and mail and submits them to a
 * server. onCreate loads the stored language, the device's ANDROID_ID and a Resources object, and
 * wires every clickable view to the single onClick dispatcher; onClick relies on these fields, so
 * onCreate must have run first. Submitting with all three fields filled starts JSONAsyncTask0,
 * which reads the outer activity's fields to build a form-encoded POST body off the UI thread. Its
 * onPostExecute reads the JSON "response" value and either shows a success dialog that closes the
 * screen or shows a toast.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.DialogInterface;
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
import android.support.v7.app.AlertDialog;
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

public class Register extends AppCompatActivity implements View.OnClickListener {

    /**
     * Private "OSM" preferences, read only once in onCreate to get the language.
     */
    SharedPreferences settings;

    /**
     * Language stored under the key R.string.lingua, or null if never saved; string concatenation
     * then puts the text "null" into the lang parameter.
     */
    String textlingua;

    LinearLayout privacyLayout1;
    LinearLayout privacyLayout2;

    Button iscrivitiButton;
    Button loginButton;

    EditText nomeEdit;
    EditText cognomeEdit;
    EditText mailEdit;

    ImageView backButton;
    /**
     * Holds the Settings.Secure ANDROID_ID value, which is sent as deviceID in the request body.
     */
    String IMEI;

    /**
     * Built in onCreate and used for every toast and dialog text, including those shown from the
     * background task.
     */
    Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences("OSM", MODE_PRIVATE);
        textlingua = settings.getString(this.getString(R.string.lingua), null);
        IMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Get the display metrics of the phone.
        Configuration conf = getResources().getConfiguration();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Build a Resources instance from the current configuration.
        resources = new Resources(getAssets(), dm, conf);

        setContentView(R.layout.activity_register);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setStatusBarColor exists only from API 21, and the draws-system-bar-backgrounds flag
        // must be set for the colour to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.whiteunderscore));
        }

        // Both privacy rows open the same web page through an ACTION_VIEW intent.
        privacyLayout1 = findViewById(R.id.text11);
        privacyLayout2 = findViewById(R.id.text22);
        privacyLayout1.setOnClickListener(this);
        privacyLayout2.setOnClickListener(this);
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this);
        iscrivitiButton = findViewById(R.id.iscriviti);
        iscrivitiButton.setOnClickListener(this);
        loginButton = findViewById(R.id.login);
        loginButton.setOnClickListener(this);

        nomeEdit = findViewById(R.id.textviewnome);
        cognomeEdit = findViewById(R.id.cognometitle);
        mailEdit = findViewById(R.id.textmail);
    }


    @Override
    public void onClick(View view) {
        Intent i;
        switch (view.getId()) {
            case R.id.iscriviti:
                // Fields are checked in the order name, surname, mail, and the first empty one
                // shows the shared missing-fields toast; a value of a single space is not equal to
                // "" and passes.
                if(nomeEdit.getText().toString().equals("")){
                    Toast.makeText(getApplicationContext(), resources.getString(R.string.GENERAL_ERROR_MISSING_FIELDS), Toast.LENGTH_SHORT).show();

                }else if(cognomeEdit.getText().toString().equals("")){
                    Toast.makeText(getApplicationContext(), resources.getString(R.string.GENERAL_ERROR_MISSING_FIELDS), Toast.LENGTH_SHORT).show();
                }else if(mailEdit.getText().toString().equals("")){
                    Toast.makeText(getApplicationContext(), resources.getString(R.string.GENERAL_ERROR_MISSING_FIELDS), Toast.LENGTH_SHORT).show();
                }else{
                    // Argument order is the contract with doInBackground: strings[0] is the
                    // endpoint, [1] the value from Variabili.md5, then name, surname and mail at
                    // [2] to [4].
                    new JSONAsyncTask0(Register.this).execute(Variabili.url3 + "registrateUser", Variabili.md5("YOUR_API_KEY"), nomeEdit.getText().toString(), cognomeEdit.getText().toString(), mailEdit.getText().toString());

                }
                break;
            case R.id.back:
                finish();
                break;
            // Login does not start another screen; it only closes this one, the same as the back
            // arrow.
            case R.id.login:
                finish();
                break;
            case R.id.text11:
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.privacy-info.example/informativa-privacy/"));
                startActivity(i);
                break;
            case R.id.text22:
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.privacy-info.example/informativa-privacy/"));
                startActivity(i);
                break;
        }
    }

    // Encodes a value for an application/x-www-form-urlencoded body.
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * An inner, non-static class, so it can read IMEI, textlingua and resources from the activity
     * that started it.
     */
    class JSONAsyncTask0 extends AsyncTask<String,Void,String> {
        BufferedReader in = null;
        int resCode = -1;
        /**
         * Stays 0 only if no step threw; any caught exception sets it to 1, and onPostExecute
         * picks its branch from this value alone.
         */
        int error= 0;
        OutputStream os = null;
        Register activity;

        private JSONAsyncTask0(Register activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... strings) {
            StringBuilder str = new StringBuilder();
            HttpURLConnection conn = null;
            URL url = null;
            // Only the three values the user typed go through encodeParam; the key value, device
            // id and language are appended as they are.
            final String POST_PARAMS = "encryptedKey=" +strings[1] + "&deviceID=" + IMEI + "&name=" + encodeParam(strings[2]) + "&surname=" + encodeParam(strings[3]) + "&mail=" + encodeParam(strings[4]) + "&lang=" + textlingua;
            // Content-Length must count bytes and not characters: "è" is one character but two
            // UTF-8 bytes.
            byte[] data = POST_PARAMS.getBytes(Charset.forName("UTF-8"));
            int urlParametersLength = data.length;
            try {
                url = new URL(strings[0]);
            } catch (MalformedURLException e1) {
                error =1;
                e1.printStackTrace();
            }
            try {
                conn = (HttpURLConnection) url.openConnection();

            } catch (IOException e) {
                error =1;
                e.printStackTrace();
            }
            conn.setDoOutput( true );
            // Redirects are not followed automatically, so any redirect answer is handled as the
            // final response.
            conn.setInstanceFollowRedirects( false );
            try {
                conn.setRequestMethod( "POST" );
            } catch (ProtocolException e) {
                error =1;
                e.printStackTrace();
            }
            conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty( "Content-Length", Integer.toString( urlParametersLength ));
            conn.setUseCaches( false );
            DataOutputStream wr;
            try {
                wr = new DataOutputStream(conn.getOutputStream());
            } catch (IOException e) {
                wr = null;
                e.printStackTrace();
            }
            // The body is written only if the output stream opened; closing the stream completes
            // the request body before the response is read.
            if (data!=null&&wr!=null){
                try {
                    wr.write(data);
                    wr.close();
                } catch (IOException e) {
                    error =1;
                    e.printStackTrace();
                }
            }
            // HttpURLConnection throws from getInputStream when the server answers with an HTTP
            // error status, so such replies also set error.
            try {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } catch (IOException e) {
                error =1;
                e.printStackTrace();
            }
            if(in!=null){
                String l;
                try {
                    // Lines are joined without separators, which is harmless for a JSON reply.
                    while((l=in.readLine())!=null){
                        str.append(l);
                    }
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    error =1;
                }
            }
            // A partial or empty string is still returned after a failure; onPostExecute ignores
            // it whenever error is 1.
            conn.disconnect();
            return str.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so the dialogs and toasts can be shown directly.
            if (error==0) {
                try {
                    JSONObject jObject = new JSONObject(result);

                    final String response = jObject.getString("response");

                    // Only the exact text "success" counts; any other value is shown to the user
                    // unchanged as a toast.
                    if (response.equals("success")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Register.this);
                        builder.setTitle(resources.getString(R.string.registrazioneconsuccesso));
                        builder.setMessage(resources.getString(R.string.registrazioneconsuccesso2));
                        builder.setCancelable(true);

                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Pressing Ok closes the registration screen after the dialog is
                                // dismissed.
                                finish();
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();

                    } else {

                        Toast.makeText(getApplicationContext(), response, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reached both for a reply that is not valid JSON and for one that has no
                    // "response" key.
                    Metodi.getAlertErroreServer(Register.this).show();

                }
            }else{
                // Any transport failure recorded in error ends here with a generic
                // cannot-reach-server message.
                Toast.makeText(getApplicationContext(), resources.getString(R.string.impossibilecontattareilserver), Toast.LENGTH_SHORT).show();
            }


        }
    }
}
