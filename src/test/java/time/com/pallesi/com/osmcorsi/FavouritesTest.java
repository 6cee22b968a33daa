/*
 * Exercises the favourites screen, CorsiPreferiti, which setUp reaches from the home drawer with
 * the seed user logged in, waiting for its adapter. bind creates and binds detached holders, and
 * cell does the same for the nested list inside a lesson row. Together they let rows() render each
 * row as its course heading or its lesson title indented by two spaces, for comparison with SEED.
 * delete opens a row's confirm dialog, and remove confirms it and waits for the row count to drop.
 * serverFavourites reads the stored lesson IDs straight from the server.
 */
package time.com.pallesi.com.osmcorsi;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import time.com.pallesi.com.osmcorsi.object.CourseDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * A course heading followed by its favourite lessons, each lesson indented by two spaces as
     * rows() prints it.
     */
    private static final List<String> SEED = Arrays.asList("Primo soccorso di base", "  2. Manuale di primo soccorso",
            "  4. Verifica finale", "Programmare in Python", "  1. Installare Python");

    private CorsiPreferiti fav;

    @Before
    public void setUp() {
        AppHost.startServer();
        AppHost.logIn();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.linea4menu).performClick();
        fav = AppHost.follow(CorsiPreferiti.class);
        AppHost.waitFor(() -> fav.mAdapter != null);
    }

    private CorsiPreferitiAdapter.ViewHolder bind(int row) {
        // The holder is detached from the RecyclerView, so any row can be read without scrolling.
        CorsiPreferitiAdapter.ViewHolder h = fav.mAdapter.createViewHolder(fav.mRecyclerView, fav.mAdapter.getItemViewType(row));
        fav.mAdapter.bindViewHolder(h, row);
        return h;
    }

    /** Cell 0 (the lesson) or 1 (delete) of a lesson row. */
    @SuppressWarnings("unchecked")
    private View cell(int row, int c) {
        RecyclerView inner = bind(row).recycleview;
        RecyclerView.Adapter a = inner.getAdapter();
        // The inner list of a lesson row has two cells: 0 shows the lesson, and 1 holds the delete
        // control.
        RecyclerView.ViewHolder h = a.createViewHolder(inner, a.getItemViewType(c));
        a.bindViewHolder(h, c);
        return h.itemView;
    }

    private List<String> rows() {
        List<String> lines = new ArrayList<>();
        for (int n = 0; n < fav.mAdapter.getItemCount(); n++) {
            TextView heading = bind(n).textTitolo;
            // Only heading rows have textTitolo. For a lesson row it is null, and the title comes
            // from cell 0 of the inner list.
            lines.add(heading != null ? heading.getText().toString() : "  " + ((TextView) cell(n, 0).findViewById(R.id.title2)).getText());
        }
        return lines;
    }

    /** The seed user's favourite lesson ids as the server now has them. */
    private String serverFavourites() throws Exception {
        // Calls the favoritedLessons endpoint through the app's Metodi.getPost2 and flattens
        // courses[].lessons[].lessonID into space-separated IDs, e.g. "4 22" after the first
        // removal.
        JSONArray courses = new JSONObject(Metodi.getPost2("userID=1", AppHost.server.url() + "favoritedLessons")).getJSONArray("courses");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < courses.length(); i++) {
            JSONArray lessons = courses.getJSONObject(i).getJSONArray("lessons");
            for (int j = 0; j < lessons.length(); j++) ids.append(lessons.getJSONObject(j).getString("lessonID")).append(' ');
        }
        return ids.toString().trim();
    }

    private Dialog delete(int row) {
        cell(row, 1).findViewById(R.id.lineaelimina).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The delete cell must open a CustomDialogClass that is showing. linea3 confirms it and
        // linea4 cancels.
        assertTrue(dialog instanceof CustomDialogClass && dialog.isShowing());
        return dialog;
    }

    private void remove(int row) {
        int before = fav.mAdapter.getItemCount();
        delete(row).findViewById(R.id.linea3).performClick();
        // Waits for any drop rather than a fixed count, since removing a course's last lesson also
        // drops its heading row.
        AppHost.waitFor(() -> fav.mAdapter.getItemCount() < before);
    }

    @Test
    public void drawerOpensTheFavouritesGroupedUnderTheirCourses() {
        // The list request carries the logged-in user's ID.
        assertTrue(AppHost.server.requests().stream().anyMatch(r -> r.startsWith("GET /favoritedLessons?") && r.contains("&userID=1&")));
        assertEquals(SEED, rows());
    }

    @Test
    public void tappingAFavouriteOpensItsScreenByTypeAtTheServersIndexWhenFreeOrBoughtAndElseThePurchaseScreen() {
        // Row 2, lesson 4 of course 1, opens TestActivity at index 3, where lessonID 4 sits in the
        // course detail fetched for user 1.
        cell(2, 0).findViewById(R.id.linea00).performClick();
        Intent test = AppHost.started(TestActivity.class);
        assertEquals(3, test.getIntExtra("indice", -1));
        assertEquals("4", ((CourseDetail) test.getSerializableExtra("CourseDetail")).getListaLessons().get(3).getLessonID());
        assertTrue(AppHost.server.requests().stream().anyMatch(r -> r.startsWith("GET /courseDetail?") && r.contains("&userID=1&courseID=1&")));
        // Row 1, lesson 2, opens Webviewpdf at index 1: the lesson's type picks the screen.
        cell(1, 0).findViewById(R.id.linea00).performClick();
        assertEquals(1, AppHost.started(Webviewpdf.class).getIntExtra("indice", -1));

        // Row 4 belongs to course 14, which user 1 has not bought, so the purchase screen opens
        // and userForCourse is posted with the device ID.
        cell(4, 0).findViewById(R.id.linea00).performClick();
        assertEquals("14", AppHost.started(Appinpurchase.class).getStringExtra("id"));
        assertTrue(AppHost.server.requests().stream().anyMatch(r -> r.startsWith("POST /userForCourse") && r.contains("userID=1&deviceID=prova&courseID=14&")));
        // Validating the purchase on the server turns the same tap into opening the lesson list at
        // index 0.
        Metodi.getPost2("userID=1&courseID=14", AppHost.server.url() + "validatePurchase");
        cell(4, 0).findViewById(R.id.linea00).performClick();
        assertEquals(0, AppHost.started(Lezione.class).getIntExtra("indice", -1));
    }

    @Test
    public void removingAFavouriteKeepsItsHeadingUntilTheCoursesLastOneGoes() throws Exception {
        // Removing lesson 2 keeps course 1's heading, because lesson 4 remains. The server then
        // holds 4 and 22.
        remove(1);
        assertEquals(Arrays.asList(SEED.get(0), SEED.get(2), SEED.get(3), SEED.get(4)), rows());
        assertEquals("4 22", serverFavourites());
        // Row 1 is now lesson 4, course 1's last favourite, so the heading goes with it, leaving
        // SEED rows 3 and 4.
        remove(1);
        assertEquals(SEED.subList(3, 5), rows());
        // Lesson 22, the last one left, goes along with course 14's heading. The POST marks it
        // with type=no.
        remove(1);
        assertEquals(0, fav.mAdapter.getItemCount());
        assertEquals("", serverFavourites());
        assertTrue(AppHost.server.requests().stream().anyMatch(r -> r.startsWith("POST /setFavoritedLesson?") && r.contains("&courseID=14&lessonID=22&type=no")));
    }

    @Test
    public void cancelKeepsTheFavouriteAndAFailedRemovalShowsTheServerError() throws Exception {
        Dialog dialog = delete(1);
        // linea4 cancels: the dialog closes and nothing is sent.
        dialog.findViewById(R.id.linea4).performClick();
        assertFalse(dialog.isShowing());
        // With the server stopped, confirming fails. The alert shows, the list stays as SEED, and
        // no setFavoritedLesson request is logged.
        AppHost.server.stop();
        delete(1).findViewById(R.id.linea3).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals("Unable to reach the server. Please try again later.",
                AppHost.dialogMessage());
        assertEquals(SEED, rows());
        assertFalse(AppHost.server.requests().stream().anyMatch(r -> r.contains("setFavoritedLesson")));
    }
}
