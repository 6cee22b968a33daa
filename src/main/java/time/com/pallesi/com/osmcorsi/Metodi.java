package time.com.pallesi.com.osmcorsi;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Helpers shared by the screens: the two POST requests and the two server alerts.
 */
public class Metodi {

    /**
     * POSTs body, already form-encoded, to url. Returns the reply, or "" when the server cannot
     * be reached or answers with an error status.
     */
    public static String getPost2(String body, String url) {
        return post(url, body, "application/x-www-form-urlencoded");
    }

    /**
     * POSTs json as a JSON body to url. Returns the reply, or "" on failure.
     */
    public static String makeRequest(String url, JSONObject json) {
        return post(url, String.valueOf(json), "application/json");
    }

    private static String post(String url, String body, String contentType) {
        byte[] postData = body.getBytes(Charset.forName("UTF-8"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setReadTimeout(8000);
            connection.setConnectTimeout(10000);
            connection.setDoOutput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
            connection.setUseCaches(false);

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.write(postData);
            wr.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            return sb.toString();
        } catch (IOException | ClassCastException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The "cannot reach the server" alert, with one OK button.
     */
    public static AlertDialog.Builder getAlertErroreServer(Context context) {
        return getAlertRispostaServer(context.getString(R.string.attenzione),
                context.getString(R.string.impossibilecontattareilserver), context);
    }

    /**
     * An alert with the given title and message, typically the server's reply, and one OK button.
     */
    public static AlertDialog.Builder getAlertRispostaServer(String title, String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        return builder;
    }
}
