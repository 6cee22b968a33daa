package time.com.pallesi.com.osmcorsi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import com.squareup.picasso.PicassoProvider;

import courseserver.CourseServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, for the tests and AppStart: a fresh stub course server that the app points at,
 * waiting for the app's background work, and following the activities it starts.
 */
final class AppHost {

    static CourseServer server;

    /** Starts a fresh stub server, points the app at it and clears the app's process-wide state. */
    static CourseServer startServer() {
        if (server != null) server.stop();
        server = CourseServer.start();
        Variabili.url = server.url();
        Variabili.url3 = server.url();
        Arrays.fill(Variabili.elencoCategorie, null);
        Variabili.connesso = 0;
        Variabili.userId = null;
        Variabili.ripristino = 0;
        // Android creates the manifest's providers when the process starts; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class);
        return server;
    }

    /** Stores the seed user as logged in, the way Login does. */
    static void logIn() {
        RuntimeEnvironment.getApplication().getSharedPreferences("OSM", Context.MODE_PRIVATE).edit()
                .putString("userid", "1").putString("email", "mario.rossi@example.com").commit();
        Variabili.connesso = 1;
        Variabili.userId = "1";
    }

    /** Runs the main looper, with its clock, until done holds; fails after 15 s. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a request to a path and for the app's background work, then runs what it posted. */
    static void answered(String path) {
        waitFor(() -> server.requests().stream().anyMatch(r -> r.contains(path))
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start an activity of the given class, and returns its intent. */
    static Intent started(Class<? extends Activity> cls) {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }

    /** Waits for the app to start an activity of the given class, then creates and shows it. */
    static <T extends Activity> T follow(Class<T> cls) {
        return Robolectric.buildActivity(cls, started(cls)).setup().get();
    }

    /**
     * Opens a course the way a notification tap does (the splash's "course" route), and returns the
     * intent that starts DettaglioCorso with the course as the server gave it.
     */
    static Intent openCourse(String courseID) {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), Main0Activity.class)
                .putExtra("type", "course").putExtra("courseID", courseID);
        Robolectric.buildActivity(Main0Activity.class, tap).setup();
        return started(DettaglioCorso.class);
    }

    /** The home screen as the splash opens it, with its first page shown. */
    static MainActivity home() {
        Robolectric.buildActivity(Main0Activity.class).setup();
        MainActivity home = follow(MainActivity.class);
        waitFor(() -> home.mAdapter != null);
        return home;
    }

    /** A lesson screen opened as the lesson list opens it: "indice" and the course from the server. */
    static <T extends Activity> ActivityController<T> openLesson(Class<T> screen, String courseID, int indice) {
        Intent lesson = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("indice", indice)
                .putExtra("CourseDetail", openCourse(courseID).getSerializableExtra("CourseDetail"));
        return Robolectric.buildActivity(screen, lesson).setup();
    }

    /** The message of the latest dialog. */
    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Lines of the home list: each category with its course count, then its course titles. */
    static List<String> homeScreen(MainActivity home) {
        List<String> lines = new ArrayList<>();
        PaginaPrincipaleAdapter adapter = home.mAdapter;
        for (int row = 1; row < adapter.getItemCount() - 1; row++) {
            PaginaPrincipaleAdapter.ViewHolder holder = adapter.createViewHolder(home.myList, adapter.getItemViewType(row));
            adapter.bindViewHolder(holder, row);
            lines.add(holder.textTitolo.getText() + " - " + holder.count.getText().toString().trim());
            RecyclerView.Adapter courses = holder.myList.getAdapter();
            for (int c = 0; c < courses.getItemCount(); c++) {
                RecyclerView.ViewHolder card = courses.createViewHolder((ViewGroup) holder.myList, 0);
                courses.bindViewHolder(card, c);
                lines.add("    " + ((TextView) card.itemView.findViewById(R.id.corso1)).getText());
            }
        }
        return lines;
    }
}
