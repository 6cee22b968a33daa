/*
 * Robolectric tests for the PDF lesson screen (Webviewpdf), run against the local server that
 * AppHost starts before each test. Each test opens a lesson by course ID and lesson index, acts on
 * the screen's views, and then checks three things: the views, the requests the server logged, and
 * the data the server hands back afterwards. The first test also reads the "myLezione" file that
 * the screen writes. The completion test changes the static Variabili.url3 partway through, so its
 * later steps depend on that order.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectInputStream;
import java.util.List;
import java.util.stream.Collectors;

import time.com.pallesi.com.osmcorsi.object.CourseDetail;
import time.com.pallesi.com.osmcorsi.object.Lessons;
import time.com.pallesi.com.osmcorsi.object.UltimaLezione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PdfLessonTest {

    @Before
    public void setUp() {
        // JUnit runs this before every test, so each test can read AppHost.server and its
        // requests() log.
        AppHost.startServer();
    }

    @Test
    public void pdfLessonShowsItsTitleSavesItselfAndLoadsTheViewerAroundThePdfUrl() throws Exception {
        // Opens lesson index 1 of course "4". The ActivityController's get() hands back the
        // running screen.
        Webviewpdf pdf = AppHost.openLesson(Webviewpdf.class, "4", 1).get();
        assertEquals("Limiti di peso", ((TextView) pdf.findViewById(R.id.titolo1)).getText().toString());
        WebView web = pdf.findViewById(R.id.webview1);
        // The WebView loads about:blank first. The viewer is only loaded once that page reports
        // finished, so the test calls the client's onPageFinished itself; Robolectric renders no
        // pages.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        // The PDF's absolute URL goes through Uri.encode before it is appended as the url
        // parameter, so characters such as ':' and '/' reach the viewer percent-encoded, not raw.
        assertEquals("https://drive.google.com/viewerng/viewer?embedded=true&url="
                + Uri.encode(AppHost.server.url() + "pdf/limiti-di-peso.pdf"), shadowOf(web).getLastLoadedUrl());

        // Opening the lesson is expected to have serialized an UltimaLezione into the app-private
        // file "myLezione", holding the index and the course.
        try (ObjectInputStream in = new ObjectInputStream(pdf.openFileInput("myLezione"))) {
            UltimaLezione saved = (UltimaLezione) in.readObject();
            assertEquals(1, saved.getIndice());
            assertEquals("4", saved.getCourseDetail().getCourseID());
        }
    }

    @Test
    public void completionTogglesOnThePaidCourseButNotOnAFreeOneNorWithTheServerDown() {
        // The completion request must carry userID=1 (checked below), so the user logs in first.
        AppHost.logIn();
        // Course "1" is the free one, so the tap should only show a toast.
        AppHost.openLesson(Webviewpdf.class, "1", 1).get().findViewById(R.id.lezionebtn).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.GENERAL_ERROR_NO_FUNCTION_FREE_COURSE), ShadowToast.getTextOfLatestToast());

        Webviewpdf pdf = AppHost.openLesson(Webviewpdf.class, "4", 1).get();
        Button button = pdf.findViewById(R.id.lezionebtn);
        assertEquals(pdf.getString(R.string.segnacomelezioneterminata), button.getText().toString());
        button.performClick();
        // Completion is asynchronous, so the test polls until the confirmation dialog exists
        // before reading its message.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(pdf.getString(R.string.LESSONS_LESSON_COMPLETED), AppHost.dialogMessage());
        assertEquals(pdf.getString(R.string.segnacomelezionedaterminare), button.getText().toString());
        button.performClick();
        AppHost.waitFor(() -> button.getText().equals(pdf.getString(R.string.segnacomelezioneterminata)));
        // The log holds every request of the test, and only completion calls are kept. One call
        // marks the lesson and the other unmarks it, so exactly two are expected.
        List<String> sent = AppHost.server.requests().stream().filter(r -> r.contains("/completedLesson")).collect(Collectors.toList());
        assertEquals(2, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("userID=1&courseID=4&lessonID=11"));

        // Nothing listens on port 1 of the loopback address, so the third tap cannot connect and
        // should end in the "cannot contact the server" toast.
        Variabili.url3 = "http://127.0.0.1:1/";
        button.performClick();
        AppHost.waitFor(() -> pdf.getString(R.string.impossibilecontattareilserver).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void heartAndStarToggleOnTheServerAndAFailedFavouriteShowsTheServersMessage() {
        // This runs before logIn(), so the favourite call is refused and the dialog shows the
        // server's own text.
        AppHost.openLesson(Webviewpdf.class, "4", 1).get().findViewById(R.id.lineafavoriti).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Unknown user", AppHost.dialogMessage());

        AppHost.logIn();
        Webviewpdf pdf = AppHost.openLesson(Webviewpdf.class, "4", 1).get();
        TextView likes = pdf.findViewById(R.id.textnlike);
        pdf.findViewById(R.id.lineacuore).performClick();
        AppHost.waitFor(() -> likes.getText().toString().equals("1"));
        pdf.findViewById(R.id.lineafavoriti).performClick();
        ImageView star = pdf.findViewById(R.id.imagefavorite);
        AppHost.waitFor(() -> shadowOf(star.getDrawable()).getCreatedFromResId() == R.mipmap.favorite_selected);

        // Opening course 4 again gets a fresh course detail from the server. Its lesson at index 1
        // therefore shows what the server stored: user 1 in the likes and "yes" for favourite.
        Lessons onServer = ((CourseDetail) AppHost.openCourse("4").getSerializableExtra("CourseDetail")).getListaLessons().get(1);
        assertEquals("[1]", onServer.getLikes().toString());
        assertEquals("yes", onServer.getFavorite());
    }

    @Test
    public void arrowsOpenTheNeighbourLessonsScreenByTypeAndBackOpensTheLessonList() {
        Variabili.ripristino = 0;
        // In course "2", index 0 is a video lesson shown by Lezione and index 2 is a test shown by
        // TestActivity. From index 1, back should open index 0 and forward should open index 2.
        AppHost.openLesson(Webviewpdf.class, "2", 1).get().findViewById(R.id.backlessons).performClick();
        assertEquals(0, AppHost.started(Lezione.class).getIntExtra("indice", -1));
        AppHost.openLesson(Webviewpdf.class, "2", 1).get().findViewById(R.id.forwardlessons).performClick();
        assertEquals(2, AppHost.started(TestActivity.class).getIntExtra("indice", -1));

        Webviewpdf pdf = AppHost.openLesson(Webviewpdf.class, "2", 1).get();
        // The top back button should start Lezione with indice -2, not a lesson index, and close
        // the PDF screen.
        pdf.findViewById(R.id.back).performClick();
        Intent list = AppHost.started(Lezione.class);
        assertEquals(-2, list.getIntExtra("indice", 0));
        assertEquals("2", ((CourseDetail) list.getSerializableExtra("CourseDetail")).getCourseID());
        assertTrue(pdf.isFinishing());
    }
}
