/*
 * Robolectric tests for the video lesson screen (Lezione), which shows a YouTubeFragment whose
 * WebView loads a generated player page. The page reports events as JavaScript alert strings:
 * "durata:", "time:", "partito" and "finito". The test sends those through the WebView's chrome
 * client. The screen answers by updating its times, recording completion, or loading javascript:
 * URLs that call the page's functions. A finished video shows a countdown dialog before the next
 * lesson opens, and the helpers advance the main looper's clock to check what the countdown
 * starts.
 */
package time.com.pallesi.com.osmcorsi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import time.com.pallesi.com.osmcorsi.object.CourseDetail;
import time.com.pallesi.com.osmcorsi.object.Lessons;
import time.com.pallesi.com.osmcorsi.object.UltimaLezione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoLessonTest {

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    /** What the player page would report, delivered as the page's alert(). */
    private static void alert(Lezione lezione, String message) {
        // alert() uses the fragment's WebView. The JsResult gets a no-op listener because no test
        // confirms or cancels the alert.
        WebView web = lezione.fragment.getWebView();
        shadowOf(web).getWebChromeClient().onJsAlert(web, "", message, new JsResult(r -> { }));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> completions() {
        // This keeps completion requests in the order they were sent.
        return AppHost.server.requests().stream().filter(r -> r.contains("/completedLesson")).collect(Collectors.toList());
    }

    @Test
    public void videoLessonShowsItsTitleAndLoadsThePlayerPageWithJustTheVideoIdOfBothUrlFormsWithParameters() {
        // Lesson 0 of course 4 and lesson 0 of course 1 use the two URL forms. Both are expected
        // to reduce to the bare video ID inside the page.
        Lezione shortUrl = AppHost.openLesson(Lezione.class, "4", 0).get();
        assertEquals("Sollevare correttamente", text(shortUrl, R.id.titolo1));
        assertTrue(shortUrl.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof YouTubeFragment);
        // The page is loaded with loadData as Base64, so it is decoded with flags 0
        // (Base64.DEFAULT).
        String page = new String(Base64.decode(shadowOf(shortUrl.fragment.getWebView()).getLastLoadData().data, 0));
        assertTrue(page.contains("videoId: \"Wb3mK8dTq4Z\"") && page.contains("function gotoVideo2("));
        assertFalse(page.contains("DjB1OvEYMhY"));

        Lezione watchUrl = AppHost.openLesson(Lezione.class, "1", 0).get();
        page = new String(Base64.decode(shadowOf(watchUrl.fragment.getWebView()).getLastLoadData().data, 0));
        assertTrue(page.contains("videoId: \"Qm4tZ7bV2xA\""));
    }

    @Test
    public void durationAndTimeReportsShowTheTimesAndReopeningTheLessonResumesThere() throws Exception {
        ActivityController<Lezione> screen = AppHost.openLesson(Lezione.class, "4", 0);
        // durata:120 means 120 s, which shows as "02:00". time:75.6 drops the fraction to 75 s,
        // which shows as "01:15".
        alert(screen.get(), "durata:120");
        alert(screen.get(), "time:75.6");
        assertEquals("02:00", text(screen.get(), R.id.time2));
        assertEquals("01:15", text(screen.get(), R.id.time1));
        // Pausing writes "myLezione" with the whole seconds, 75, and the lesson's index. Lesson 0
        // of course 4 has lessonID "10".
        screen.pause();
        try (ObjectInputStream in = new ObjectInputStream(RuntimeEnvironment.getApplication().openFileInput("myLezione"))) {
            UltimaLezione saved = (UltimaLezione) in.readObject();
            assertEquals(75, saved.getTimevideo());
            assertEquals("10", saved.getCourseDetail().getListaLessons().get(saved.getIndice()).getLessonID());
        }

        Lezione again = AppHost.openLesson(Lezione.class, "4", 0).get();
        // When the reopened player reports "partito", the screen seeks to the saved 75 s through
        // gotoVideo2(75,0).
        alert(again, "partito");
        assertEquals("javascript:gotoVideo2(75,0);", shadowOf(again.fragment.getWebView()).getLastLoadedUrl());
    }

    /** Plays the lesson to its end and returns the countdown dialog that shows. */
    private static Dialog playToTheEnd(Lezione lezione) {
        // getLatestDialog keeps returning earlier dialogs, so the test waits for one that differs
        // from the dialog it noted before.
        Dialog before = ShadowDialog.getLatestDialog();
        alert(lezione, "finito");
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the clock past the countdown and returns the activity started meanwhile, if any. */
    private static Intent startedAfterTheCountdown() {
        // This advances the main looper by 8 s so that the countdown's delayed work runs. It
        // returns null if no activity was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void finishedVideoOnAnOpenLessonIsRecordedShowsTheFinishedButtonAndMovesToTheNextLesson() {
        AppHost.logIn();
        Lezione lezione = AppHost.openLesson(Lezione.class, "4", 0).get();
        Button button = lezione.findViewById(R.id.lezionebtn);
        // "finito" on a logged-in paid lesson sends the completion and flips the button to "mark
        // as not completed" before the countdown ends.
        Dialog countdown = playToTheEnd(lezione);
        assertEquals(lezione.getString(R.string.segnacomelezionedaterminare), button.getText().toString());
        assertTrue(completions().get(0), completions().get(0).contains("userID=1&courseID=4&lessonID=10"));

        // The next lesson, index 1, is a PDF. The course it receives already has lesson 0 marked
        // "Si".
        Intent next = AppHost.started(Webviewpdf.class);
        assertEquals(1, next.getIntExtra("indice", -1));
        assertEquals("Si", ((CourseDetail) next.getSerializableExtra("CourseDetail")).getListaLessons().get(0).getCompleted());
        AppHost.waitFor(() -> !countdown.isShowing());

        // Leaving the lesson during the countdown pauses it, and nothing opens afterwards.
        ActivityController<Lezione> left = AppHost.openLesson(Lezione.class, "4", 0);
        playToTheEnd(left.get());
        left.pause();
        assertNull(startedAfterTheCountdown());

        // "Next lesson" opens it at once, and only once.
        ActivityController<Lezione> skipped = AppHost.openLesson(Lezione.class, "4", 0);
        // "Next lesson" should start Webviewpdf at once. Once skipped, the countdown must not
        // start it a second time.
        playToTheEnd(skipped.get()).findViewById(R.id.next).performClick();
        assertEquals(Webviewpdf.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        skipped.pause();
        assertNull(startedAfterTheCountdown());
    }

    @Test
    public void completionButtonTogglesOnAPaidCourseAndSendsNothingOnAFreeOne() {
        AppHost.logIn();
        // Course "1" is free, so the tap only shows a toast.
        AppHost.openLesson(Lezione.class, "1", 0).get().findViewById(R.id.lezionebtn).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.GENERAL_ERROR_NO_FUNCTION_FREE_COURSE), ShadowToast.getTextOfLatestToast());

        Lezione lezione = AppHost.openLesson(Lezione.class, "4", 0).get();
        Button button = lezione.findViewById(R.id.lezionebtn);
        button.performClick();
        // Each tap sends one completion request, and the button text flips each time. Both
        // requests should name lesson 10 of course 4.
        AppHost.waitFor(() -> button.getText().equals(lezione.getString(R.string.segnacomelezionedaterminare)));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(lezione.getString(R.string.LESSONS_LESSON_COMPLETED), ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        button.performClick();
        AppHost.waitFor(() -> button.getText().equals(lezione.getString(R.string.segnacomelezioneterminata)));
        assertEquals(2, completions().size());
        assertTrue(completions().get(1).contains("courseID=4&lessonID=10"));
    }

    @Test
    public void heartAndStarToggleAndTheServerRecordsBoth() {
        AppHost.logIn();
        Lezione lezione = AppHost.openLesson(Lezione.class, "4", 0).get();
        TextView likes = lezione.findViewById(R.id.textnlike);
        ImageView star = lezione.findViewById(R.id.imagefavorite);
        // Lesson 0 starts with one like, so the heart toggles it off to "0". The server then
        // reports an empty likes list.
        assertEquals("1", likes.getText().toString());
        lezione.findViewById(R.id.lineacuore).performClick();
        AppHost.waitFor(() -> likes.getText().toString().equals("0"));
        lezione.findViewById(R.id.lineafavoriti).performClick();
        AppHost.waitFor(() -> shadowOf(star.getDrawable()).getCreatedFromResId() == R.mipmap.favorite_selected);

        Lessons onServer = ((CourseDetail) AppHost.openCourse("4").getSerializableExtra("CourseDetail")).getListaLessons().get(0);
        assertTrue(onServer.getLikes().isEmpty());
        assertEquals("yes", onServer.getFavorite());
    }

    @Test
    public void arrowsOpenTheNeighbourLessonsScreenByTypeAndBackOpensTheLessonList() {
        Variabili.ripristino = 0;
        // In course "1", index 2 is this video. Back should open index 1 (PDF) and forward index 3
        // (test), each on the screen for its type.
        AppHost.openLesson(Lezione.class, "1", 2).get().findViewById(R.id.backlessons).performClick();
        assertEquals(1, AppHost.started(Webviewpdf.class).getIntExtra("indice", -1));
        AppHost.openLesson(Lezione.class, "1", 2).get().findViewById(R.id.forwardlessons).performClick();
        assertEquals(3, AppHost.started(TestActivity.class).getIntExtra("indice", -1));

        Lezione lezione = AppHost.openLesson(Lezione.class, "1", 2).get();
        lezione.findViewById(R.id.back).performClick();
        Intent list = AppHost.started(Lezione.class);
        // The top back button should reopen the list with indice -2 and finish this screen.
        assertEquals(-2, list.getIntExtra("indice", 0));
        assertEquals("1", ((CourseDetail) list.getSerializableExtra("CourseDetail")).getCourseID());
        assertTrue(lezione.isFinishing());
    }

    @Test
    public void aLessonOfAnotherTypeOpensNothingFromTheArrowOrTheLessonList() {
        CourseDetail course = (CourseDetail) AppHost.openCourse("1").getSerializableExtra("CourseDetail");
        // An extra lesson of a type no screen handles is put at index 3, right after the current
        // lesson (index 2).
        course.getListaLessons().add(3, new Lessons("99", "No", "Podcast", "", "Audio", "", new ArrayList<>(), "no"));
        Lezione lezione = Robolectric.buildActivity(Lezione.class, new Intent(RuntimeEnvironment.getApplication(), Lezione.class)
                .putExtra("indice", 2).putExtra("CourseDetail", course)).setup().get();
        // Neither the forward arrow nor that lesson's row in the list may start anything or close
        // the screen.
        lezione.findViewById(R.id.forwardlessons).performClick();
        RecyclerView list = lezione.findViewById(R.id.listlez);
        list.scrollToPosition(3);
        AppHost.waitFor(() -> list.findViewHolderForAdapterPosition(3) != null);
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.linear).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(lezione.isFinishing());
    }

    @Test
    public void playerControlsCallThePagesFunctionsAndFullscreenToggles() {
        Lezione lezione = AppHost.openLesson(Lezione.class, "4", 0).get();
        WebView web = lezione.fragment.getWebView();
        // The play button alternates: the first tap calls playVideo() and the second calls
        // pausaVideo().
        lezione.findViewById(R.id.play).performClick();
        assertEquals("javascript:playVideo();", shadowOf(web).getLastLoadedUrl());
        lezione.findViewById(R.id.play).performClick();
        assertEquals("javascript:pausaVideo();", shadowOf(web).getLastLoadedUrl());
        // The volume button comes first. A SeekBar value of 30 should then be sent as
        // setVolume(30).
        lezione.findViewById(R.id.volume).performClick();
        ((SeekBar) lezione.findViewById(R.id.seekBarAudio)).setProgress(30);
        assertEquals("javascript:setVolume(30);", shadowOf(web).getLastLoadedUrl());

        // Fullscreen collapses the app bar to height 0. A second tap restores WRAP_CONTENT.
        lezione.findViewById(R.id.fullscreen).performClick();
        assertEquals(0, lezione.findViewById(R.id.appbar).getLayoutParams().height);
        lezione.findViewById(R.id.fullscreen).performClick();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, lezione.findViewById(R.id.appbar).getLayoutParams().height);
    }
}
