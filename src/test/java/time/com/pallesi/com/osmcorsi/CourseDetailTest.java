/*
 * Checks the course detail screen, DettaglioCorso, built from the intent AppHost.openCourse
 * returns for a course ID; setUp starts the server first. The helpers open, row and text scroll
 * the lists and wait for holders, so assertions read laid-out views. nextStarted and last read
 * started intents and the server's request log. The tests cover the header rows and the nested
 * partners and tutors list, recycling of that list, and the heart toggle with and without login.
 * They also cover the start button, for a free course and for a paid one that passes through Login
 * before reaching the lesson list.
 */
package time.com.pallesi.com.osmcorsi;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;

import time.com.pallesi.com.osmcorsi.object.CourseDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CourseDetailTest {

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    @Test
    public void detailShowsImagePartnersTutorsDescriptionAndLessonsAndOpensPartnerAndTutorUrlsWhereTheyHaveOne() {
        DettaglioCorso detail = open("1");
        assertEquals("Primo soccorso di base", ((TextView) detail.findViewById(R.id.titolo)).getText());
        // Row 0 holds the course image; its drawable is set asynchronously, so the test waits for
        // it.
        DettaglioCorsiAdapter.ViewHolder image = row(detail, 0);
        AppHost.waitFor(() -> image.imageView.getDrawable() != null);
        // Row 1 nests a four-row list: partners at 0 and 1, tutors at 2 and 3, each section's
        // heading text on its first row.
        RecyclerView people = row(detail, 1).myList;
        assertEquals(4, people.getAdapter().getItemCount());
        assertEquals("Partners", text(people, 0, R.id.titolopart));
        assertEquals("Tutors", text(people, 2, R.id.titolodoc));
        assertEquals("Marco Verdi", text(people, 3, R.id.textdoc));
        // The partner at row 0 has a URL, so its button starts an ACTION_VIEW for it. The tutor at
        // row 2 has none and starts nothing, while the tutor at row 3 has one.
        people.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.dett_part).performClick();
        assertEquals("https://www.example.org/croce-verde", nextStarted(Intent.ACTION_VIEW).getDataString());
        people.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.dett_doc).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        people.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.dett_doc).performClick();
        assertEquals("https://www.example.com/tutor/marco-verdi", nextStarted(Intent.ACTION_VIEW).getDataString());
        assertEquals("Description", row(detail, 2).textTitolo.getText());
        assertTrue(row(detail, 2).descrizione.getText().toString().startsWith("Come riconoscere"));
        // Seven rows: image, people, description, then the lessons from row 3. Lesson i sits at
        // row i + 3, so rows 3..6 are four lessons.
        assertEquals(7, detail.mAdapter.getItemCount());
        assertEquals("1. Chiamare i soccorsi", row(detail, 3).textTitolo2.getText());
        // The first lesson has two likes in the seed data and the last has none.
        assertEquals("2", row(detail, 3).like.getText());
        assertEquals("0", row(detail, 6).like.getText());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRecycledPartnerOrTutorRowShowsTheSectionHeadingOnlyOnTheFirstRowOfTheSection() {
        RecyclerView people = row(open("1"), 1).myList;
        // Each entry is {first row of a section, second row, heading view id}, for partners and
        // then tutors.
        for (int[] rows : new int[][] {{0, 1, R.id.titolopart}, {2, 3, R.id.titolodoc}}) {
            // One fresh holder bound first to the heading row and then to the next row models
            // recycling: the heading must be blanked, not left over from the first bind.
            RecyclerView.ViewHolder recycled = people.getAdapter().createViewHolder(people, people.getAdapter().getItemViewType(rows[0]));
            people.getAdapter().bindViewHolder(recycled, rows[0]);
            people.getAdapter().bindViewHolder(recycled, rows[1]);
            assertEquals("", ((TextView) recycled.itemView.findViewById(rows[2])).getText().toString());
        }
    }

    @Test
    public void likeFromALessonRowIsRecordedByTheServerAndFlipsTheHeartAndCount() {
        // Logged out, the heart only shows an alert, as the next test checks.
        AppHost.logIn();
        DettaglioCorso detail = open("1");
        // The heart's tag is "1" where the logged-in user already likes the lesson and "0" where
        // not.
        assertEquals("1", row(detail, 3).cuore.getTag());
        // Row 5 is the third lesson (rows start at 3), which is lessonID 3 in the request checked
        // below.
        DettaglioCorsiAdapter.ViewHolder third = row(detail, 5);
        assertEquals("0", third.cuore.getTag());
        third.cuore.performClick();
        // The count changes only after the server answers, hence the wait rather than an immediate
        // check.
        AppHost.waitFor(() -> third.like.getText().equals("1"));
        assertEquals(R.mipmap.like_selected, shadowOf(third.cuore.getDrawable()).getCreatedFromResId());
        assertTrue(last("likeDislikeLesson").endsWith("&userID=1&courseID=1&lessonID=3&type=like"));
        // Reopening fetches the course again, so the like list of lesson index 2 reflects what the
        // server stored.
        CourseDetail again = (CourseDetail) AppHost.openCourse("1").getSerializableExtra("CourseDetail");
        assertTrue(again.getListaLessons().get(2).getLikes().contains("1"));
        // A second tap on the same heart sends a dislike and restores the count 0 and the plain
        // heart.
        third.cuore.performClick();
        AppHost.waitFor(() -> third.like.getText().equals("0"));
        assertEquals(R.mipmap.likes, shadowOf(third.cuore.getDrawable()).getCreatedFromResId());
        assertTrue(last("likeDislikeLesson").endsWith("&type=dislike"));
    }

    @Test
    public void heartWhileLoggedOutShowsTheNotLoggedInAlertAndSendsNothing() {
        DettaglioCorso detail = open("1");
        row(detail, 3).cuore.performClick();
        assertEquals(detail.getString(R.string.attenzionenonseiab), AppHost.dialogMessage());
        // No likeDislikeLesson request appears in the log at all.
        assertNull(last("likeDislikeLesson"));
    }

    @Test
    public void startOnAFreeCourseLoggedOutOpensTheLessonList() {
        DettaglioCorso detail = open("1");
        // Course 1 is free, so start opens the lesson list directly even when logged out.
        detail.findViewById(R.id.btnstart).performClick();
        IntentForResult lesson = shadowOf(detail).getNextStartedActivityForResult();
        assertLessonList(lesson, "1");
    }

    @Test
    public void startOnAPaidCourseLoggedOutGoesThroughLoginToTheLessonList() {
        // Course 4 is paid; logged out, start first opens Login with request code 11.
        DettaglioCorso detail = open("4");
        detail.findViewById(R.id.btnstart).performClick();
        IntentForResult login = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(11, login.requestCode);
        assertEquals(Login.class.getName(), login.intent.getComponent().getClassName());
        Login screen = Robolectric.buildActivity(Login.class, login.intent).setup().get();
        ((EditText) screen.findViewById(R.id.textView)).setText("mario.rossi@example.com");
        ((EditText) screen.findViewById(R.id.textView2)).setText("corsi2024");
        screen.findViewById(R.id.accedi).performClick();
        AppHost.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Handing the Login result back to the detail screen makes it go on to the lesson list.
        shadowOf(detail).receiveResult(login.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertLessonList(shadowOf(detail).getNextStartedActivityForResult(), "4");
        // userForCourse is posted with the user ID obtained at login.
        assertTrue(last("userForCourse").contains("userID=1&"));
    }

    /** Lezione opened for request 10 with indice -1, which shows the course's lessons. */
    private static void assertLessonList(IntentForResult lesson, String courseID) {
        assertEquals(10, lesson.requestCode);
        assertEquals(Lezione.class.getName(), lesson.intent.getComponent().getClassName());
        // The default 0 differs from the expected -1, so a missing extra fails here.
        assertEquals(-1, lesson.intent.getIntExtra("indice", 0));
        Lezione list = Robolectric.buildActivity(Lezione.class, lesson.intent).setup().get();
        // ad2 appears once the lessons are loaded; its count must then match the course's lesson
        // list.
        AppHost.waitFor(() -> list.ad2 != null);
        assertEquals(courseID, list.courseDetail.getCourseID());
        assertEquals(list.courseDetail.getListaLessons().size(), list.ad2.getItemCount());
    }

    private static DettaglioCorso open(String courseID) {
        DettaglioCorso detail = Robolectric.buildActivity(DettaglioCorso.class, AppHost.openCourse(courseID)).setup().get();
        // past the screen's delayed scroll to the top, which would undo a scroll of the test's
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return detail;
    }

    /** The laid-out holder of row n of the detail list, scrolled to it. */
    private static DettaglioCorsiAdapter.ViewHolder row(DettaglioCorso detail, int n) {
        RecyclerView list = detail.findViewById(R.id.listdettagli);
        // Scrolling first makes row n laid out, so its holder can appear.
        list.scrollToPosition(n);
        AppHost.waitFor(() -> list.findViewHolderForAdapterPosition(n) != null);
        return (DettaglioCorsiAdapter.ViewHolder) list.findViewHolderForAdapterPosition(n);
    }

    private static String text(RecyclerView list, int n, int id) {
        AppHost.waitFor(() -> list.findViewHolderForAdapterPosition(n) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(n).itemView.findViewById(id)).getText().toString();
    }

    private static Intent nextStarted(String action) {
        // getNextStartedActivity removes the intent from the queue, so each call checks a fresh
        // start.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(action, next.getAction());
        return next;
    }

    /** The last request to the server's endpoint, or null. */
    private static String last(String endpoint) {
        String found = null;
        // The whole log is scanned and found is overwritten on each match, so the latest request
        // wins. The leading slash ties the match to the start of a path segment.
        for (String r : AppHost.server.requests()) if (r.contains("/" + endpoint)) found = r;
        return found;
    }
}
