/*
 * Runs the password-recovery screen: the user types an email and the app posts it to the
 * forgotPassword endpoint. On tap, an empty field raises an alert. Otherwise a local timestamp in
 * the form yyyyMMdd, then T, then HHmm is built and JSONAsyncTask01 posts it as a form with the
 * hashed key, Variabili.userId, the email and the saved language. The reply's "response" field
 * selects a success toast or a contact-the-administration dialog. A transport failure gives a
 * toast, and an unparsable reply gives the server-error alert. The back and login buttons both
 * just close the screen.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Recuperopsw extends AppCompatActivity implements View.OnClickListener {

    ImageView bt1;
    Button bt2;
    EditText edt1;
    Button bt3;

    SharedPreferences settings;
    Resources resources;
    String textlingua;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences("OSM", MODE_PRIVATE);
        // Language saved under the key named by R.string.lingua; when none is saved it is null,
        // and the request then carries "lang=null".
        textlingua = settings.getString(getString(R.string.lingua), null);
        Configuration conf = getResources().getConfiguration();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Resources built from the assets, the display metrics and the current configuration;
        // every message on this screen is read from it.
        resources = new Resources(getAssets(), dm, conf);
        setContentView(R.layout.activity_recuperopsw);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The status bar colour can only be set from API 21 (Lollipop) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.whiteunderscore));
        }
        bt1 = findViewById(R.id.back);
        bt1.setOnClickListener(this);
        bt2 = findViewById(R.id.recuperapsw);
        bt2.setOnClickListener(this);
        bt3 = findViewById(R.id.accedi01);
        bt3.setOnClickListener(this);
        edt1 = findViewById(R.id.textView);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.accedi01:
                finish();
                break;
            case R.id.back:
                finish();
                break;
            case R.id.recuperapsw:
                // Only an exactly empty field is rejected; spaces alone pass.
                if (edt1.getText().toString().equals("")) {
                    Metodi.getAlertRispostaServer(
                            resources.getString(R.string.attenzione),
                            resources.getString(R.string.GENERAL_ERROR_MISSING_FIELDS),
                            this).show();
                } else {
                    Calendar ca = Calendar.getInstance();
                    int year = ca.get(Calendar.YEAR);
                    String hours = "";
                    String minutes = "";
                    String months = "";
                    String days = "";
                    String dat = "";
                    // Each field is padded to two digits, for example minute 7 becomes "07", so
                    // the timestamp always has fixed width.
                    if (ca.get(Calendar.MINUTE) < 10) {
                        minutes = "0" + String.valueOf(ca.get(Calendar.MINUTE));
                    } else {
                        minutes = String.valueOf(ca.get(Calendar.MINUTE));
                    }
                    // The hour uses HOUR_OF_DAY (0 to 23), not the 12-hour HOUR value.
                    if (ca.get(Calendar.HOUR_OF_DAY) < 10) {
                        hours = "0" + String.valueOf(ca.get(Calendar.HOUR_OF_DAY));
                    } else {
                        hours = String.valueOf(ca.get(Calendar.HOUR_OF_DAY));
                    }
                    // Calendar.MONTH counts from 0, so index 2 becomes "03".
                    if (ca.get(Calendar.MONTH) + 1 < 10) {
                        months = "0" + String.valueOf(ca.get(Calendar.MONTH) + 1);
                    } else {
                        months = String.valueOf(ca.get(Calendar.MONTH) + 1);
                    }
                    int day = ca.get(Calendar.DAY_OF_MONTH);
                    if (day < 10) {
                        days = "0" + String.valueOf(day);
                    } else {
                        days = String.valueOf(day);
                    }

                    // Gives 8 date digits, then "T", then 4 time digits, with no separators.
                    dat = String.valueOf(year) + months + days + "T" + hours + minutes;
                    String url = Variabili.url3 + "forgotPassword";
                    JSONAsyncTask01 connessione = new JSONAsyncTask01(this);
                    // Argument order matters: doInBackground reads the URL, key hash, user id,
                    // email and timestamp as indexes 0 to 4.
                    connessione.execute(url, Variabili.md5("API_KEY_PLACEHOLDER"), Variabili.userId, edt1.getText().toString(), dat);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Posts the recovery form on a background thread; the error flag tells onPostExecute whether
     * the exchange completed.
     */
    class JSONAsyncTask01 extends AsyncTask<String, Void, String> {
        BufferedReader in = null;
        int resCode = -1;
        int error = 0;
        OutputStream os = null;
        Recuperopsw activita;

        public JSONAsyncTask01(Recuperopsw recuperopsw) {
            this.activita = recuperopsw;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            String mail;
            try {
                // Only the email is URL-encoded, for example "@" becomes "%40"; the other fields
                // go into the form as they are.
                mail = URLEncoder.encode(strings[3], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                mail = strings[3];
            }
            String data = "encryptedKey=" + strings[1] + "&userID=" + strings[2] + "&mail=" + mail + "&date=" + strings[4] + "&lang=" + textlingua;
            // Content-Length is the UTF-8 byte count, which can exceed the character count for
            // non-ASCII text.
            byte[] postData = data.getBytes(Charset.forName("UTF-8"));
            int postDataLength = postData.length;
            URL url = null;
            DataOutputStream wr = null;
            try {
                url = new URL(strings[0]);
            } catch (MalformedURLException e1) {
                error = 1;
                e1.printStackTrace();
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
            } catch (IOException e1) {
                error = 1;
                e1.printStackTrace();
            }
            conn.setDoOutput(true);
            // Redirects are not followed for this POST.
            conn.setInstanceFollowRedirects(false);
            try {
                conn.setRequestMethod("POST");
            } catch (ProtocolException e) {
                error = 1;
                e.printStackTrace();
            }
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            conn.setUseCaches(false);
            try {
                wr = new DataOutputStream(conn.getOutputStream());
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if (postData != null && wr != null) {
                try {
                    wr.write(postData);
                    wr.close();
                } catch (IOException e) {
                    error = 1;
                    e.printStackTrace();
                }
            }
            // HttpURLConnection throws here for 4xx and 5xx replies, so those set error and end in
            // the cannot-reach-server toast.
            try {
                in = new BufferedReader(
                        new InputStreamReader(
                                conn.getInputStream()));
            } catch (IOException e1) {
                error = 1;
                e1.printStackTrace();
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
                    error = 1;
                }
            }
            conn.disconnect();
            // Lines are joined with no separator before JSON parsing.
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            if (error == 0) {
                try {
                    JSONObject object = new JSONObject(result);
                    // A missing "response" field throws JSONException and shows the server-error
                    // alert; any value other than "success" shows the dialog.
                    String response = object.getString("response");
                    if (response.equals("success")) {
                        Toast.makeText(getApplicationContext(), resources.getString(R.string.inviatanuovapsw), Toast.LENGTH_SHORT).show();

                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Recuperopsw.this);
                        builder.setTitle(resources.getString(R.string.attenzione));
                        builder.setMessage(resources.getString(R.string.contattaamministrazione));
                        builder.setCancelable(true);
                        builder.setPositiveButton(
                                "Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Ok only closes the dialog and leaves the user on this
                                        // screen.
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert11 = builder.create();
                        alert11.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Metodi.getAlertErroreServer(activita).show();
                }
            } else {

                Toast.makeText(getApplicationContext(), resources.getString(R.string.impossibilecontattareilserver), Toast.LENGTH_SHORT).show();


            }
        }
    }
}
