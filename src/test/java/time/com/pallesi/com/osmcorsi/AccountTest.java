/*
 * Robolectric tests of login, registration and password recovery, run against a fresh stub course
 * server. Each test drives the real activities by filling EditText fields and clicking buttons.
 * AppHost.waitFor then runs the main looper until the app's background request has been answered.
 * Checks read the server's recorded requests and mailed passwords, the "OSM" preferences, the
 * Variabili globals and the latest toast or dialog.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    static final String MAIL = "mario.rossi@example.com";

    /**
     * Runs before every test, so requests(), outbox() and the Variabili globals start empty each
     * time.
     */
    @Before
    public void setUp() {
        AppHost.startServer();
    }

    @Test
    public void loginFromTheDrawerStoresTheUserAndGoesBackToTheHomeScreenShowingTheMail() {
        // Clicking this drawer row starts Login. follow builds Login from that exact intent.
        AppHost.home().findViewById(R.id.linea1menu).performClick();
        Login login = fill(AppHost.follow(Login.class), MAIL, "corsi2024");
        // Login finishing means the server accepted the credentials. The seed user's id is "1".
        AppHost.waitFor(login::isFinishing);
        SharedPreferences osm = RuntimeEnvironment.getApplication().getSharedPreferences("OSM", 0);
        assertEquals("1", osm.getString("userid", null));
        assertEquals(MAIL, osm.getString("email", null));
        assertEquals(1, Variabili.connesso);
        assertEquals("1", Variabili.userId);
        // After login the app starts MainActivity, which shows the stored mail in R.id.mail.
        MainActivity home = AppHost.follow(MainActivity.class);
        assertEquals(MAIL, ((TextView) home.findViewById(R.id.mail)).getText().toString());
    }

    @Test
    public void loginWithAnEmptyFieldSendsNothingAndAWrongPasswordShowsTheServersMessage() {
        // With the password empty, the check fails before any request is sent. The toast and the
        // empty request log both show this.
        Login login = logIn(MAIL, "");
        assertEquals(login.getString(R.string.GENERAL_ERROR_MISSING_FIELDS), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.server.requests().isEmpty());
        ((EditText) login.findViewById(R.id.textView2)).setText("sbagliata");
        login.findViewById(R.id.accedi).performClick();
        // This toast text comes from the server's reply, so the test waits for it instead of
        // asserting at once.
        AppHost.waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Variabili.connesso);
        assertFalse(login.isFinishing());
    }

    @Test
    public void nopassOpensRecoveryAndNoassOpensRegistration() {
        // No server answer is involved here. Each click starts an activity directly, and
        // getNextStartedActivity reads them back in click order.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.nopass).performClick();
        assertEquals(Recuperopsw.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        login.findViewById(R.id.noass).performClick();
        assertEquals(Register.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerThenLogInWithTheMailedPasswordAndTheMailIsThenTaken() {
        // Fixing ANDROID_ID lets the test find it again in the registration request's deviceID
        // parameter.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        ((EditText) register.findViewById(R.id.textviewnome)).setText("Anna");
        ((EditText) register.findViewById(R.id.cognometitle)).setText("Blu");
        ((EditText) register.findViewById(R.id.textmail)).setText("anna.blu@example.com");
        register.findViewById(R.id.iscriviti).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(register.getString(R.string.registrazioneconsuccesso2), AppHost.dialogMessage());
        // The stub server records the password it mailed, and this is how the test learns it.
        String password = AppHost.server.lastPassword("anna.blu@example.com");
        assertNotNull(password);
        assertTrue(AppHost.server.requests().get(0).contains("&deviceID=9774d56d682e549c&"));
        // The same fields are sent again. The mail is now taken, so the server refuses it and the
        // app shows a toast.
        register.findViewById(R.id.iscriviti).performClick();
        AppHost.waitFor(() -> "Mail already registered".equals(ShadowToast.getTextOfLatestToast()));
        Login login = logIn("anna.blu@example.com", password);
        AppHost.waitFor(login::isFinishing);
        assertEquals(1, Variabili.connesso);
        // The stub server gives the new account id "3", distinct from the seed user's "1".
        assertEquals("3", Variabili.userId);
    }

    @Test
    public void recoveryOfAKnownMailSendsTodaysDateAndMailsANewPassword() {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        Recuperopsw recovery = recover(MAIL);
        AppHost.waitFor(() -> recovery.getString(R.string.inviatanuovapsw).equals(ShadowToast.getTextOfLatestToast()));
        String password = AppHost.server.lastPassword(MAIL);
        assertNotNull(password);
        assertNotEquals("corsi2024", password);
        String request = AppHost.server.requests().get(0);
        // The date parameter must start with today as yyyyMMdd, followed by the T of a date-time.
        assertTrue(request, request.contains("&date=" + today + "T"));
    }

    @Test
    public void recoveryOfAnEmptyOrUnknownMailShowsAnAlert() {
        // An empty mail is refused on the device with an alert rather than a toast, and no request
        // is sent.
        Recuperopsw recovery = recover("");
        assertEquals(recovery.getString(R.string.GENERAL_ERROR_MISSING_FIELDS), AppHost.dialogMessage());
        assertTrue(AppHost.server.requests().isEmpty());
        recover("nessuno@example.com");
        AppHost.waitFor(() -> recovery.getString(R.string.contattaamministrazione).equals(AppHost.dialogMessage()));
        // An unknown mail ends in the contattaamministrazione alert, and nothing is mailed.
        assertTrue(AppHost.server.outbox().isEmpty());
    }

    /** Opens Login as the drawer does (no extras), fills it in and taps accedi. */
    private static Login logIn(String mail, String password) {
        return fill(Robolectric.buildActivity(Login.class).setup().get(), mail, password);
    }

    /**
     * textView is the mail field and textView2 the password field. The click only starts the
     * request, so callers must wait for its result.
     */
    private static Login fill(Login login, String mail, String password) {
        ((EditText) login.findViewById(R.id.textView)).setText(mail);
        ((EditText) login.findViewById(R.id.textView2)).setText(password);
        login.findViewById(R.id.accedi).performClick();
        return login;
    }

    private static Recuperopsw recover(String mail) {
        Recuperopsw recovery = Robolectric.buildActivity(Recuperopsw.class).setup().get();
        ((EditText) recovery.findViewById(R.id.textView)).setText(mail);
        recovery.findViewById(R.id.recuperapsw).performClick();
        return recovery;
    }
}
