/*
 * Checks two drawer entries of the home screen. Through linea5menu, Lingua's linea1 stores "it" as
 * lingua in the OSM preferences and empties Variabili.elencoCategorie. Resuming the home screen
 * then starts a new MainActivity that asks for categories in Italian. Through linea2menu,
 * AiutoActivity shows its help text once, and up navigation finishes it.
 */
package time.com.pallesi.com.osmcorsi;

import android.widget.CheckBox;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    @Test
    public void switchingToItalianReloadsTheHomeScreenInItalian() {
        // Starts from the splash and builds the MainActivity it launches, as the app's own path
        // does.
        Robolectric.buildActivity(Main0Activity.class).setup();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, AppHost.started(MainActivity.class)).setup();
        AppHost.waitFor(() -> home.get().mAdapter != null);

        home.get().findViewById(R.id.linea5menu).performClick();
        Lingua lingua = AppHost.follow(Lingua.class);
        // lingua2 is checked before the change.
        assertTrue(((CheckBox) lingua.findViewById(R.id.lingua2)).isChecked());
        lingua.findViewById(R.id.linea1).performClick();
        assertEquals("it", RuntimeEnvironment.getApplication().getSharedPreferences("OSM", 0).getString("lingua", null));
        assertNull(Variabili.elencoCategorie[0]);

        // After the language change, pausing and resuming the home screen starts a new
        // MainActivity, which follow picks up.
        home.pause().resume();
        MainActivity restarted = AppHost.follow(MainActivity.class);
        AppHost.waitFor(() -> restarted.mAdapter != null);
        List<String> requests = AppHost.server.requests();
        // Only categories requests remain; the last one must ask for window 0..4 in Italian.
        requests.removeIf(r -> !r.contains("/categories?"));
        assertTrue(requests.get(requests.size() - 1).contains("&lang=it&from=0&to=4"));
        assertTrue(String.join("\n", AppHost.homeScreen(restarted)).startsWith("Sicurezza sul lavoro - 12 corsi"));
    }

    @Test
    public void helpFromTheDrawerShowsTheHelpTextAndUpClosesIt() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.linea2menu).performClick();
        AiutoActivity help = AppHost.follow(AiutoActivity.class);
        ArrayList<View> shown = new ArrayList<>();
        // The help string must appear in exactly one view of the window.
        help.getWindow().getDecorView().findViewsWithText(shown, help.getString(R.string.testo_aiuto), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        help.onSupportNavigateUp();
        assertTrue(help.isFinishing());
    }
}
