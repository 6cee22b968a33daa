/*
 * Checks the ways into course and news screens from outside the app. One is Main0Activity, reading
 * a type extra: "course" with courseID, or "news" with a title and message. The other is
 * GCMNotificationIntentService handling a Firebase RemoteMessage built from a Bundle. Course
 * routes fetch courseDetail from the server and open DettaglioCorso, and news routes open
 * Main3Activity with the texts. setUp starts the server before each test.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import time.com.pallesi.com.osmcorsi.object.CourseDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash's notification routes, the news screen, and push messages. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    @Test
    public void splashCourseRouteOpensTheCourseFromTheServerAndAnErrorStatusOpensNothing() {
        CourseDetail course = (CourseDetail) AppHost.openCourse("2").getSerializableExtra("CourseDetail");
        assertEquals("2", course.getCourseID());
        assertEquals(3, course.getListaLessons().size());

        // Under the "none/" path the server answers courseDetail with an error status, so the
        // splash must start no screen.
        Variabili.url3 = AppHost.server.url() + "none/";
        Robolectric.buildActivity(Main0Activity.class, new Intent(RuntimeEnvironment.getApplication(), Main0Activity.class)
                .putExtra("type", "course").putExtra("courseID", "2")).setup();
        // Waits until that request has been answered, so the absence of a start is checked after
        // the reply.
        AppHost.answered("/none/courseDetail?");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void splashNewsRouteShowsTheNewsAndCloseClosesIt() {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), Main0Activity.class)
                .putExtra("type", "news").putExtra("title", "Nuovi corsi").putExtra("message", "Tre corsi in arrivo");
        Robolectric.buildActivity(Main0Activity.class, tap).setup();
        Main3Activity news = AppHost.follow(Main3Activity.class);
        assertEquals("Nuovi corsi", ((TextView) news.findViewById(R.id.titnot)).getText().toString());
        assertEquals("Tre corsi in arrivo", ((TextView) news.findViewById(R.id.testo)).getText().toString());
        news.findViewById(R.id.close).performClick();
        assertTrue(news.isFinishing());
    }

    @Test
    public void pushCourseMessageOpensTheCourseInANewTaskInTheChosenLanguage() {
        // commit writes the value before the service runs, and the courseDetail request must then
        // carry lang=en.
        RuntimeEnvironment.getApplication().getSharedPreferences("OSM", Context.MODE_PRIVATE).edit().putString("lingua", "en").commit();
        Bundle data = new Bundle();
        data.putString("type", "course");
        data.putString("courseID", "1");
        Robolectric.buildService(GCMNotificationIntentService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        Intent detail = AppHost.started(DettaglioCorso.class);
        // The start comes from a service rather than an activity, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((detail.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("1", ((CourseDetail) detail.getSerializableExtra("CourseDetail")).getCourseID());
        assertTrue(AppHost.server.requests().stream().anyMatch(r -> r.startsWith("GET /courseDetail?") && r.contains("&lang=en")));
    }

    @Test
    public void pushNotificationOpensTheNewsScreenWithItsTextsAndADataOnlyMessageOpensNothing() {
        Bundle data = new Bundle();
        // RemoteMessage reads the gcm.n.* keys as its notification part, and the service opens
        // that part's title and body as news.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Promo");
        data.putString("gcm.n.body", "Corsi scontati");
        Robolectric.buildService(GCMNotificationIntentService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        Main3Activity news = AppHost.follow(Main3Activity.class);
        assertEquals("Promo", ((TextView) news.findViewById(R.id.titnot)).getText().toString());
        assertEquals("Corsi scontati", ((TextView) news.findViewById(R.id.testo)).getText().toString());

        Bundle dataOnly = new Bundle();
        // A message with neither notification keys nor a course type starts nothing.
        dataOnly.putString("type", "news");
        Robolectric.buildService(GCMNotificationIntentService.class).create().get()
                .onMessageReceived(new RemoteMessage(dataOnly));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
