/*
 * Robolectric tests for buying courses and for the lesson list that a course's start button opens.
 * A paid course that has not been bought sends the user from the list to Appinpurchase. There, the
 * SKUs placed in OwnedSkus decide whether the store reports a purchase already made, and btnactive
 * records it with /validatePurchase. The tests also cover ticking lessons done in the list and the
 * purchased-courses screen, including the round trip of its activity result. Every test starts the
 * server and logs in as user 1. Afterwards the static OwnedSkus and Variabili.mHelper are reset.
 */
package time.com.pallesi.com.osmcorsi;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import time.com.pallesi.com.osmcorsi.object.CourseDetail;
import time.com.pallesi.com.osmcorsi.util.OwnedSkus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Before
    public void setUp() {
        AppHost.startServer();
        AppHost.logIn();
    }

    @After
    public void tearDown() {
        // Both are static state shared by every test in the process, so they are cleared after
        // each one.
        OwnedSkus.clear();
        Variabili.mHelper = null;
    }

    /** The course's lesson list, opened as the course detail's start button opens it. */
    private static Lezione lessonList(String courseID) {
        // setup() runs the detail screen through create, start and resume. Clicking btnstart
        // starts the lesson list, which AppHost.follow then builds.
        Robolectric.buildActivity(DettaglioCorso.class, AppHost.openCourse(courseID)).setup().get()
                .findViewById(R.id.btnstart).performClick();
        return AppHost.follow(Lezione.class);
    }

    private static LezioneCopyAdapter2.ViewHolder row(Lezione list, int n) {
        // ad2 stays null until the list has its data. For a course that has not been bought it
        // never gets set (see the first test), so only call this for courses whose list loads.
        AppHost.waitFor(() -> list.ad2 != null);
        RecyclerView lv = list.findViewById(R.id.listlez);
        // RecyclerView creates rows only on layout, so the test polls until row n has a
        // ViewHolder.
        AppHost.waitFor(() -> lv.findViewHolderForAdapterPosition(n) != null);
        return (LezioneCopyAdapter2.ViewHolder) lv.findViewHolderForAdapterPosition(n);
    }

    private static void tick(CheckBox box) {
        box.performClick();
        // After the click, the test waits until the box is clickable again, and treats that as the
        // end of the server round trip before it asserts.
        AppHost.waitFor(box::isClickable);
    }

    /** Whether the server got a request holding all these parts. */
    private static boolean sent(String... parts) {
        // A request matches only if it holds every part by itself; parts spread across separate
        // requests do not count. With no parts at all, any logged request matches.
        return AppHost.server.requests().stream().anyMatch(r -> Arrays.stream(parts).allMatch(r::contains));
    }

    @Test
    public void paidCourseNotBoughtOpensThePurchaseScreenWhereTheUnpaidStoreBuysNothing() {
        // Course "2" is paid but not bought. The list asks /userForCourse, then finishes without
        // building ad2 and opens the purchase screen.
        Lezione list = lessonList("2");
        Appinpurchase buy = AppHost.follow(Appinpurchase.class);
        assertTrue(sent("/userForCourse") && list.isFinishing() && list.ad2 == null);
        assertEquals("Prevenzione incendi", buy.titoloText.getText().toString());
        assertTrue(buy.findViewById(R.id.btnbuy).isEnabled() && buy.findViewById(R.id.btnbuy02).isEnabled());
        assertFalse(buy.findViewById(R.id.btnactive).isEnabled());
        // No SKU is owned, so buying the single course is expected to fail with a toast.
        buy.findViewById(R.id.btnbuy).performClick();
        assertEquals(buy.getString(R.string.acquistofallito), ShadowToast.getTextOfLatestToast());
        buy.findViewById(R.id.btnbuy02).performClick();
        // A condition that is true at once gives queued work one pass before the test checks that
        // no validatePurchase went out.
        AppHost.waitFor(() -> true);
        assertFalse(sent("validatePurchase"));
        buy.findViewById(R.id.back).performClick();
        assertTrue(buy.isFinishing());
    }

    @Test
    public void ownedCourseSkuRecordsThePurchaseAndGoesBackToTheLessonList() {
        // The SKU ends in the course ID, "2", so the store reports course 2 as already bought.
        OwnedSkus.own("com.osm.osmcorsi.2");
        lessonList("2");
        Appinpurchase buy = AppHost.follow(Appinpurchase.class);
        assertEquals(buy.getString(R.string.acquistogiaeffettuato), ShadowToast.getTextOfLatestToast());
        assertFalse(buy.findViewById(R.id.btnbuy).isEnabled());
        // btnactive should send /validatePurchase for user 1 and course 2, then reopen the lesson
        // list with indice -1 and close the purchase screen.
        buy.findViewById(R.id.btnactive).performClick();
        Intent back = AppHost.started(Lezione.class);
        assertTrue(sent("/validatePurchase", "&userID=1&courseID=2&") && buy.isFinishing());
        assertEquals(-1, back.getIntExtra("indice", 0));
        Lezione list = Robolectric.buildActivity(Lezione.class, back).setup().get();
        assertEquals("Il triangolo del fuoco", row(list, 0).textTitolo.getText().toString());
    }

    @Test
    public void freeCourseListsItsLessonsAndARowOpensItsTypesScreen() {
        Lezione list = lessonList("1");
        // The screens are indexed by row: 0 is a video (Lezione), 1 is a PDF (Webviewpdf), 3 is a
        // test (TestActivity). Index 2 is never used because row 2 is skipped.
        Class<?>[] screens = {Lezione.class, Webviewpdf.class, Lezione.class, TestActivity.class};
        for (int n : new int[] {0, 1, 3}) {
            row(list, n).linearLayout.performClick();
            // asSubclass narrows Class<?> to the Activity subtype that started() takes. Each row
            // should pass its own index as indice.
            Intent open = AppHost.started(screens[n].asSubclass(Activity.class));
            assertEquals(n, open.getIntExtra("indice", -1));
            assertEquals("1", ((CourseDetail) open.getSerializableExtra("CourseDetail")).getCourseID());
        }
        assertTrue(list.isFinishing());
    }

    @Test
    public void freeCourseCheckboxSaysNotAvailableAndSendsNothing() {
        Lezione list = lessonList("1");
        CheckBox box = row(list, 1).checkbox;
        box.performClick();
        // The condition is true at once, so queued work gets one pass before the test checks that
        // nothing was sent.
        AppHost.waitFor(() -> true);
        assertFalse(box.isChecked());
        assertEquals(list.getString(R.string.funzionenondisponibilepercorsigratuiti), ShadowToast.getTextOfLatestToast());
        assertFalse(sent("completedLesson"));
    }

    @Test
    public void boughtCourseListsItsLessonsAndTheCheckboxTogglesDoneAndNotDone() {
        Lezione list = lessonList("4");
        LezioneCopyAdapter2.ViewHolder first = row(list, 0);
        assertEquals("Sollevare correttamente", first.textTitolo.getText().toString());
        assertFalse(first.checkbox.isChecked());
        // The first tick marks lesson 0 done and shows the completion dialog. The second tick
        // unmarks it and shows a toast, and the adapter's model goes back to "No".
        tick(first.checkbox);
        assertTrue(first.checkbox.isChecked());
        assertEquals(list.getString(R.string.LESSONS_LESSON_COMPLETED), AppHost.dialogMessage());
        tick(first.checkbox);
        assertFalse(first.checkbox.isChecked());
        assertEquals(list.getString(R.string.lezionedafare), ShadowToast.getTextOfLatestToast());
        assertEquals("No", list.ad2.getCorsi().getListaLessons().get(0).getCompleted());
        // Lesson 0 of course 4 has lessonID 10, so both requests carry it.
        assertEquals(2, AppHost.server.requests().stream().filter(r -> r.contains("courseID=4&lessonID=10&")).count());
    }

    @Test
    public void completingTheLastOpenLessonNamesTheCourse() {
        Lezione list = lessonList("4");
        // In this data, once rows 0 and 1 are ticked, no lesson of course 4 is left open. The
        // dialog then shows the "course completed" text with the course title appended.
        tick(row(list, 0).checkbox);
        tick(row(list, 1).checkbox);
        assertEquals(list.getString(R.string.LESSONS_COURSE_COMPLETED) + "Movimentazione manuale dei carichi", AppHost.dialogMessage());
    }

    /** The purchased-courses screen as the drawer opens it, once its list has arrived. */
    private static CorsiAcquistati purchasedCourses() {
        CorsiAcquistati screen = Robolectric.buildActivity(CorsiAcquistati.class).setup().get();
        // Both tests read rows 0 and 1, so the test waits for the adapter and for row 1 to be laid
        // out.
        AppHost.waitFor(() -> screen.mAdapter != null
                && screen.mRecyclerView.findViewHolderForAdapterPosition(1) != null);
        return screen;
    }

    private static CorsiAcquistatiAdapter.ViewHolder row(CorsiAcquistati screen, int n) {
        // This does not wait; it relies on purchasedCourses() having already waited for rows 0 and
        // 1.
        return (CorsiAcquistatiAdapter.ViewHolder) screen.mRecyclerView.findViewHolderForAdapterPosition(n);
    }

    @Test
    public void purchasedCoursesListsPaidCoursesAndABoughtOneOpensItsDetail() {
        CorsiAcquistati screen = purchasedCourses();
        assertTrue(sent("/purchasedCourses?", "&userID=1&"));
        // Row 0 (course 2, not bought) is read through titolo, while row 1 (course 4, bought) is
        // read through titolo2.
        assertEquals("Prevenzione incendi", row(screen, 0).titolo.getText().toString());
        assertEquals("Movimentazione manuale dei carichi", row(screen, 1).titolo2.getText().toString());
        row(screen, 1).linearLayout2.performClick();
        Intent detail = AppHost.started(DettaglioCorso.class);
        assertEquals("4", ((CourseDetail) detail.getSerializableExtra("CourseDetail")).getCourseID());
    }

    @Test
    public void ownedAllCoursesSkuBoughtFromPurchasedCoursesMarksTheRowAndOpensTheDetail() {
        OwnedSkus.own("com.osm.osmcorsi.allcourses");
        CorsiAcquistati screen = purchasedCourses();
        // Tapping the unbought row 0 should start Appinpurchase. The screen is built from that
        // exact intent so that its result can be sent back later.
        row(screen, 0).linearLayout.performClick();
        Intent ask = AppHost.started(Appinpurchase.class);
        Appinpurchase buy = Robolectric.buildActivity(Appinpurchase.class, ask).setup().get();
        assertEquals(buy.getString(R.string.acquistogiaeffettuato), ShadowToast.getTextOfLatestToast());
        buy.findViewById(R.id.btnactive).performClick();
        AppHost.waitFor(buy::isFinishing);
        // Recording the all-courses purchase should finish the screen with RESULT_OK and send
        // courseID=allCourses.
        assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
        assertTrue(sent("/validatePurchase", "&userID=1&courseID=allCourses&"));
        // receiveResult hands the purchase screen's result back to the list as an activity result.
        // The list should then mark row 0 purchased ("Si") and open the detail of course 2.
        shadowOf(screen).receiveResult(ask, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
        assertEquals("Si", screen.arrayList.get(0).getPurchased());
        Intent detail = AppHost.started(DettaglioCorso.class);
        assertEquals("2", ((CourseDetail) detail.getSerializableExtra("CourseDetail")).getCourseID());
    }
}
