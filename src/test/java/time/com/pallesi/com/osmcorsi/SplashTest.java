/*
 * One Robolectric test of the first start. Main0Activity stores the language "en" under "lingua"
 * in the "OSM" preferences, then hands over to MainActivity. MainActivity asks /categories for the
 * range from=0 to=4 and lists five categories, each followed by its courses.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    @Test
    public void firstStartStoresTheLanguageAndTheHomeScreenShowsTheFirstPageOfCategories() {
        // setup() runs the launcher screen's lifecycle. The MainActivity it starts is then built
        // by AppHost.follow.
        Robolectric.buildActivity(Main0Activity.class).setup();
        SharedPreferences osm = RuntimeEnvironment.getApplication().getSharedPreferences("OSM", 0);
        assertEquals("en", osm.getString("lingua", null));
        MainActivity home = AppHost.follow(MainActivity.class);
        AppHost.waitFor(() -> home.mAdapter != null);
        String screen = String.join("\n", AppHost.homeScreen(home));
        // homeScreen gives one line per category header ("name - N courses"), then each of its
        // courses indented by four spaces.
        assertTrue(screen, screen.startsWith("Workplace safety - 12 courses\n    Primo soccorso di base"));
        assertTrue(screen, screen.contains("Photography - 1 course\n    Fotografia con lo smartphone"));
        assertEquals(5, home.hashMapCategorie.size());
        // The first request asks for the range from=0 to=4. hashMapCategorie is expected to hold 5
        // categories.
        assertTrue(AppHost.server.requests().get(0).contains("/categories?") && AppHost.server.requests().get(0).contains("&from=0&to=4"));
    }
}
