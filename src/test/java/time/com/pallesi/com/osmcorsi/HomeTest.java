/*
 * Covers MainActivity, the home screen: its paged category list with nested course cards, the
 * banner row, the drawer menu logged in and out, and the last-lesson card. row scrolls the home
 * list to a position and waits for its holder. pages extracts the from/to window of each
 * categories request, so the tests can follow the paging. Categories come five per request (from=0
 * to=4, then from=5 to=9). Reload starts again from the first window, and a second home screen
 * gets its first five categories without asking again.
 */
package time.com.pallesi.com.osmcorsi;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import time.com.pallesi.com.osmcorsi.object.CourseDetail;
import time.com.pallesi.com.osmcorsi.object.Lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    /** Scrolls the home list to a row and returns its bound holder. */
    private static PaginaPrincipaleAdapter.ViewHolder row(MainActivity home, int position) {
        // Scrolling lays out the row, so its holder can appear.
        home.myList.scrollToPosition(position);
        AppHost.waitFor(() -> home.myList.findViewHolderForAdapterPosition(position) != null);
        return (PaginaPrincipaleAdapter.ViewHolder) home.myList.findViewHolderForAdapterPosition(position);
    }

    /** The from/to of every categories request, in order. */
    private static List<String> pages() {
        return AppHost.server.requests().stream().filter(r -> r.contains("/categories?"))
                .map(r -> r.substring(r.indexOf("&from="))).collect(Collectors.toList());
    }

    @Test
    public void footerLoadsTheNextCategoriesUpToTheTotalAndReloadStartsOverFromTheFirstPage() {
        MainActivity home = AppHost.home();
        // The last row is the footer; showing it fetches the next window, bringing the count to
        // the server's 7 categories.
        row(home, home.mAdapter.getItemCount() - 1);
        AppHost.waitFor(() -> home.hashMapCategorie.size() == 7);
        String screen = String.join("\n", AppHost.homeScreen(home));
        assertTrue(screen, screen.endsWith("Wellness - 2 courses\n    Ginnastica posturale\n    Alimentazione equilibrata"));
        // Showing the footer again once the total is reached sends nothing: only the three windows
        // below are ever requested.
        row(home, home.mAdapter.getItemCount() - 1);

        // Reload asks for window 0..4 again and clears the stored second page, leaving 5
        // categories.
        home.findViewById(R.id.reload).performClick();
        AppHost.waitFor(() -> pages().size() == 3 && home.hashMapCategorie.size() == 5);
        assertEquals(Arrays.asList("&from=0&to=4", "&from=5&to=9", "&from=0&to=4"), pages());
        assertNull(Variabili.elencoCategorie[1]);
        // Seven rows: the banner, five category rows and the footer.
        assertEquals(7, home.mAdapter.getItemCount());
    }

    @Test
    public void bannerTapOpensTheBannerLinkInTheBrowser() {
        View banner = row(AppHost.home(), 0).imagebanner;
        // The banner may not be ready on the first tap, so the click repeats until a start is
        // queued. peek leaves that start in place for the checks below.
        AppHost.waitFor(() -> {
            banner.performClick();
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/corsi/novita", view.getDataString());
    }

    @Test
    public void courseCardOpensDettaglioCorsoWithThatCourseAndAnUnknownCourseShowsTheServerMessage() {
        MainActivity home = AppHost.home();
        PaginaPrincipaleAdapter.ViewHolder safety = row(home, 1);
        // Position 1 of the first category's card list is its second course, with ID 2.
        AppHost.waitFor(() -> safety.myList.findViewHolderForAdapterPosition(1) != null);
        safety.myList.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.linearwidth).performClick();
        CourseDetail course = (CourseDetail) AppHost.started(DettaglioCorso.class).getSerializableExtra("CourseDetail");
        assertEquals("2", course.getCourseID());
        assertEquals("Prevenzione incendi", course.getTitle());
        assertEquals(3, course.getListaLessons().size());

        // Giving that same course an ID the server doesn't know makes the same tap show the
        // server's message and start nothing.
        home.hashMapCategorie.values().iterator().next().get(1).setCourseID("99");
        safety.myList.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.linearwidth).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Unknown course", AppHost.dialogMessage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRecycledCourseCardShowsTheFreeBadgeOnlyForAFreeCourse() {
        RecyclerView cards = row(AppHost.home(), 1).myList;
        // One holder of view type 0, bound to card 0 and then card 1, models recycling. Card 0 is
        // free and card 1 is not, so the badge must be hidden again.
        RecyclerView.ViewHolder card = cards.getAdapter().createViewHolder(cards, 0);
        cards.getAdapter().bindViewHolder(card, 0);
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.testprezzo).getVisibility());
        cards.getAdapter().bindViewHolder(card, 1);
        assertEquals(View.GONE, card.itemView.findViewById(R.id.testprezzo).getVisibility());
    }

    @Test
    public void loggedOutDrawerShowsTheAlertForPurchasedAndFavouritesAndOpensNothing() {
        MainActivity home = AppHost.home();
        // Logged out, linea3menu and linea4menu each show their own alert string.
        home.findViewById(R.id.linea3menu).performClick();
        assertEquals(app.getString(R.string.GENERAL_ERROR_MUST_BE_SIGNED), AppHost.dialogMessage());
        home.findViewById(R.id.linea4menu).performClick();
        assertEquals(app.getString(R.string.attenzionenonseiab), AppHost.dialogMessage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aNewHomeScreenRebuildsFromTheCacheAndItsFooterLoadsCategories5To9() {
        AppHost.home();
        // A second home screen after the first starts with 5 categories and, per pages(), no
        // second request for window 0..4.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(5, home.hashMapCategorie.size());

        row(home, home.mAdapter.getItemCount() - 1);
        AppHost.waitFor(() -> pages().size() > 1);
        assertEquals("&from=5&to=9", pages().get(1));
        AppHost.waitFor(() -> home.hashMapCategorie.size() == 7);
    }

    @Test
    public void loggedInDrawerOpensPurchasedAndFavouritesAndLogsOut() {
        AppHost.logIn();
        MainActivity home = AppHost.home();
        home.findViewById(R.id.linea3menu).performClick();
        assertEquals(CorsiAcquistati.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.linea4menu).performClick();
        assertEquals(CorsiPreferiti.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // linea1menu logs out. It stores "no" as the email in the OSM preferences and swaps the
        // mail view for the login button.
        home.findViewById(R.id.linea1menu).performClick();
        assertEquals(app.getString(R.string.USER_LOG_OUT), AppHost.dialogMessage());
        assertEquals("no", app.getSharedPreferences("OSM", Context.MODE_PRIVATE).getString("email", null));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.mail).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.login).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void lastLessonCardShowsTheSavedLessonOpensItByTypeOrNothingForAnotherTypeAndBackultimaClearsIt() {
        // Creating Webviewpdf for lesson index 1 of course 1 records it as the last lesson, which
        // the home card then shows.
        Intent pdf = new Intent(app, Webviewpdf.class).putExtras(AppHost.openCourse("1")).putExtra("indice", 1);
        Robolectric.buildActivity(Webviewpdf.class, pdf).create();
        MainActivity home = AppHost.home();
        AppHost.waitFor(() -> home.linearultima.getVisibility() == View.VISIBLE);
        assertEquals("Primo soccorso di base", home.titlelastlessons.getText().toString());
        assertEquals("2. Manuale di primo soccorso", home.descriptionlastlessons.getText().toString());

        home.linearultima.performClick();
        Intent lesson = AppHost.started(Webviewpdf.class);
        assertEquals(1, lesson.getIntExtra("indice", -1));
        assertEquals("1", ((CourseDetail) lesson.getSerializableExtra("CourseDetail")).getCourseID());
        // Swapping lesson 2 for one of type Audio, which the card doesn't open, makes the same tap
        // start nothing.
        home.ultima.getCourseDetail().getListaLessons().set(1, new Lessons("2", "No", "Podcast", "", "Audio", "", new ArrayList<>(), "no"));
        home.linearultima.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        // backultima hides the card and clears ultima, so a new home screen has no last lesson
        // either.
        home.backultima.performClick();
        assertEquals(View.INVISIBLE, home.linearultima.getVisibility());
        assertNull(AppHost.home().ultima);
    }
}
