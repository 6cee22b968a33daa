package time.com.pallesi.com.osmcorsi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, against the stub course server: the splash,
 * then the home screen, whose categories and courses it prints. Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AppHost.startServer();
        MainActivity home = AppHost.home();
        for (String line : AppHost.homeScreen(home)) System.out.println(line);
        AppHost.server.stop();
    }
}
