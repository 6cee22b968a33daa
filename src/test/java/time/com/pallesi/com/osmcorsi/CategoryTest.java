/*
 * Drives a category screen opened from the home list. setUp starts the server before each test.
 * tapFirstCategory taps the heading of the first category row and returns the Corsi1 intent it
 * starts, and each test builds Corsi1 from that intent. The first test checks that a first page of
 * ten courses grows to twelve through a second request in the same adapter, and that a course row
 * opens its detail without fetching another page. The second test points Variabili.url3 at port 1
 * to get the error alert.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

import time.com.pallesi.com.osmcorsi.object.CourseDetail;
import time.com.pallesi.com.osmcorsi.object.Corso0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    /** Taps the first category's heading on the home screen and returns the intent it starts. */
    private static Intent tapFirstCategory() {
        MainActivity home = AppHost.home();
        // Position 1 is the first category row, after the banner at 0. Its holder exists only once
        // the home list is laid out, so the click waits for it.
        AppHost.waitFor(() -> home.myList.findViewHolderForAdapterPosition(1) != null);
        ((PaginaPrincipaleAdapter.ViewHolder) home.myList.findViewHolderForAdapterPosition(1)).ttcorsi.performClick();
        return AppHost.started(Corsi1.class);
    }

    private static List<String> coursePages() {
        // Keeps only the per-category course page requests from the server's log, in the order
        // they were sent.
        return AppHost.server.requests().stream().filter(r -> r.contains("coursesForCategory?")).collect(Collectors.toList());
    }

    @Test
    public void categoryOpensWithItsCoursesAppendsTheNextPageInOneListUntilTheTotalAndACourseOpensItsDetail() {
        Intent open = tapFirstCategory();
        assertEquals("1", open.getStringExtra("categoria"));
        assertEquals("Workplace safety", open.getStringExtra("nomecategoria"));
        Corsi1 corsi = Robolectric.buildActivity(Corsi1.class, open).setup().get();
        assertEquals("Workplace safety", ((TextView) corsi.findViewById(R.id.titolo)).getText().toString());
        AppHost.waitFor(() -> corsi.mAdapter != null);
        RecyclerView list = corsi.findViewById(R.id.recycler_view);
        assertEquals(10, list.getAdapter().getItemCount());

        // Showing row 9, the last of the first page, triggers the next page request: 10 shown plus
        // 2 fetched gives 12.
        list.scrollToPosition(9);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 12);
        list.scrollToPosition(11);
        AppHost.waitFor(() -> list.findViewHolderForAdapterPosition(11) != null);
        // The same adapter instance shows the second page was appended, not loaded into a new
        // adapter that replaced the first.
        assertSame(corsi.mAdapter, list.getAdapter());
        assertEquals("1 2 3 4 5 6 7 8 9 10 11 12", corsi.listCorsi.stream().map(Corso0::getCourseID).collect(Collectors.joining(" ")));
        assertEquals(2, coursePages().size());
        // The second page asks for the ten-item window from=10 to=19 after rows 0..9, though only
        // two more courses come back.
        assertTrue(coursePages().get(1), coursePages().get(1).matches("GET /coursesForCategory\\?.*&categoryID=1&from=10&to=19&lang=en"));

        // Position 10 is the eleventh course, so its detail carries ID 11. The page count stays at
        // 2, so the click fetched nothing more.
        list.findViewHolderForAdapterPosition(10).itemView.performClick();
        CourseDetail course = (CourseDetail) AppHost.started(DettaglioCorso.class).getSerializableExtra("CourseDetail");
        assertEquals("11", course.getCourseID());
        assertEquals(2, coursePages().size());
    }

    @Test
    public void failedRequestShowsTheServerErrorAlert() {
        Intent open = tapFirstCategory();
        // Set after the tap but before Corsi1 is built, so only its course request fails to
        // connect, and the screen shows the can't-reach-server string.
        Variabili.url3 = "http://127.0.0.1:1/";
        Robolectric.buildActivity(Corsi1.class, open).setup();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.impossibilecontattareilserver), AppHost.dialogMessage());
    }
}
