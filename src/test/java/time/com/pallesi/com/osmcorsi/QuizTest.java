/*
 * Robolectric tests for TestActivity, the quiz lesson screen. Each question is one RecyclerView
 * row with two or three answer checkboxes. Once every question has an answer, the chosen answer
 * IDs go to the server once, and the score button appears. The score dialog can either show the
 * answers, with the right ones coloured green, or start a retry that clears every choice. The
 * field quiz is set by open(), and every row helper reads it, so each test must open the lesson
 * first.
 */
package time.com.pallesi.com.osmcorsi;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    /**
     * This is null until open() runs. The row, text, ticked and tick helpers all depend on it.
     */
    private TestActivity quiz;

    @Before
    public void setUp() {
        AppHost.startServer();
        AppHost.logIn();
    }

    /** Opens lesson indice of the course as the server gave it, as the lesson screens do. */
    private void open(String courseID, int indice) {
        quiz = AppHost.openLesson(TestActivity.class, courseID, indice).get();
        // mAdapter is only set once the test's data has arrived, and the rows cannot be read
        // before then.
        AppHost.waitFor(() -> quiz.mAdapter != null);
    }

    private View row(int n) {
        // Rows off screen have no ViewHolder, so the test scrolls to the row and waits for it to
        // be laid out.
        quiz.lessonList.scrollToPosition(n);
        AppHost.waitFor(() -> quiz.lessonList.findViewHolderForAdapterPosition(n) != null);
        return quiz.lessonList.findViewHolderForAdapterPosition(n).itemView;
    }

    private String text(int n, int id) {
        return ((TextView) row(n).findViewById(id)).getText().toString();
    }

    private boolean ticked(int n, int id) {
        return ((CheckBox) row(n).findViewById(id)).isChecked();
    }

    private void tick(int n, int id) {
        row(n).findViewById(id).performClick();
    }

    /** Course 2's test: Q1 (3 answers, right A), Q2 (2 answers, right B), Q3 (3 answers, right B). */
    private void answerTwoOfThreeRight() {
        open("2", 2);
        // Q1 gets C and then A, so A is the choice left standing (checked later). Q2 gets the
        // wrong A, and Q3 the right B, which makes 2 of 3 right.
        tick(0, R.id.checkbox03);
        tick(0, R.id.checkbox01);
        tick(1, R.id.checkbox1);
        // With Q3 still unanswered, the score button stays hidden and nothing has been uploaded.
        assertEquals(View.INVISIBLE, quiz.testButton.getVisibility());
        assertTrue(AppHost.server.uploads().isEmpty());
        tick(2, R.id.checkbox02);
        // Scrolling back to row 0 lets callers read the first question right away.
        row(0);
    }

    @Test
    public void testLessonListsOneRowPerQuestionWithTwoOrThreeLabelledAnswers() {
        open("2", 2);
        assertEquals("Verifica antincendio", quiz.titleText.getText().toString());
        // The request should be a GET to /testDetail naming lessonID 7, which is index 2 of course
        // 2.
        assertTrue(AppHost.server.requests().stream().anyMatch(r -> r.startsWith("GET /testDetail?") && r.contains("&lessonID=7&")));
        assertEquals(3, quiz.mAdapter.getItemCount());
        assertEquals("1. Quali sono i tre elementi del triangolo del fuoco?", text(0, R.id.testodomanda02));
        assertEquals("A. Combustibile, comburente, innesco", text(0, R.id.textView01));
        assertEquals("C. Fumo, calore, luce", text(0, R.id.textView03));
        assertEquals("A. Sì", text(1, R.id.textView1));
        assertEquals("B. No", text(1, R.id.textView2));
        // A question with two answers has no third checkbox in its row.
        assertNull(row(1).findViewById(R.id.checkbox03));
        assertEquals(View.INVISIBLE, quiz.testButton.getVisibility());
    }

    @Test
    public void answeringEveryQuestionUploadsTheChoicesOnceAndScoresThem() throws Exception {
        answerTwoOfThreeRight();
        assertTrue(ticked(0, R.id.checkbox01));
        assertFalse(ticked(0, R.id.checkbox03));
        assertEquals(View.VISIBLE, quiz.testButton.getVisibility());
        AppHost.waitFor(() -> !AppHost.server.uploads().isEmpty());
        JSONObject test = AppHost.server.uploads().get(0).getJSONObject("test");
        assertEquals("1", AppHost.server.uploads().get(0).getString("userID"));
        assertEquals("7/2", test.getString("lessonID") + "/" + test.getString("testID"));
        JSONArray q = test.getJSONArray("questions");
        // These are the server's answer IDs for the choices made: Q1 A, Q2 A and Q3 B.
        assertEquals("11 14 17", q.getJSONObject(0).getString("selectedAnswer") + " " + q.getJSONObject(1).getString("selectedAnswer") + " " + q.getJSONObject(2).getString("selectedAnswer"));

        quiz.testButton.performClick();
        Dialog score = ShadowDialog.getLatestDialog();
        // Two right out of three gives 2/3 × 100 = 66.666…, which shows with two decimals as
        // "66.67%".
        assertEquals("66.67%", ((TextView) score.findViewById(R.id.textris)).getText().toString());
        // button0 shows the answers. Laying out row 2 afterwards must not upload a second time.
        score.findViewById(R.id.button0).performClick();
        row(2);
        assertEquals(1, AppHost.server.uploads().size());
        // Right answers turn rgb(0, 204, 0). Q2's right answer B is green, while the wrongly
        // chosen A stays black.
        assertEquals(Color.rgb(0, 204, 0), ((TextView) row(0).findViewById(R.id.textView01)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) row(1).findViewById(R.id.textView1)).getCurrentTextColor());
        assertEquals(Color.rgb(0, 204, 0), ((TextView) row(1).findViewById(R.id.textView2)).getCurrentTextColor());
    }

    @Test
    public void retryClearsTheAnswersHidesTheScoreButtonAndUploadsTheNewAnswers() throws Exception {
        answerTwoOfThreeRight();
        quiz.testButton.performClick();
        // button1 is the retry choice in the score dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertEquals(View.INVISIBLE, quiz.testButton.getVisibility());
        assertFalse(ticked(0, R.id.checkbox01));
        assertFalse(ticked(1, R.id.checkbox1));
        assertFalse(ticked(2, R.id.checkbox02));
        // Q2 now gets B, whose answer ID is 15. Answering all three again should send a second
        // upload.
        tick(1, R.id.checkbox2);
        assertTrue(ticked(1, R.id.checkbox2));
        tick(0, R.id.checkbox01);
        tick(2, R.id.checkbox02);
        AppHost.waitFor(() -> AppHost.server.uploads().size() == 2);
        assertEquals("15", AppHost.server.uploads().get(1).getJSONObject("test").getJSONArray("questions").getJSONObject(1).getString("selectedAnswer"));
    }

    @Test
    public void aFailedUploadShowsTheServerAlertAndIsSentAgainWhenTheAnswersAreShown() {
        open("2", 2);
        // The server does not serve this path, so the upload fails. AppHost.answered waits until
        // that path has been answered.
        Variabili.url = AppHost.server.url() + "none/";
        tick(0, R.id.checkbox01);
        tick(1, R.id.checkbox1);
        tick(2, R.id.checkbox02);
        AppHost.answered("/none/uploadTest.php");
        assertEquals(quiz.getString(R.string.impossibilecontattareilserver), AppHost.dialogMessage());
        // Once the URL is restored, choosing "show answers" should send the failed upload again.
        // uploads() then reaches 1, because the failed attempt is not in it.
        Variabili.url = AppHost.server.url();
        quiz.testButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button0).performClick();
        AppHost.waitFor(() -> AppHost.server.uploads().size() == 1);
    }

    @Test
    public void lessonControlsReachTheServerAndStepBackByType() throws Exception {
        open("2", 2);
        // The three controls are tapped one after another with no wait. The waits below then let
        // the replies land.
        quiz.lessonButton.performClick();
        quiz.favoriteLayout.performClick();
        quiz.heartLayout.performClick();
        AppHost.waitFor(() -> quiz.likeCount.getText().toString().equals("1"));
        AppHost.waitFor(() -> quiz.lessonButton.getText().toString().equals("Mark lesson as not completed"));
        // The test reads the server's course detail directly. Lesson index 2 should now show
        // completed "Si", favorited "yes" and a like from user 1.
        JSONObject lesson = new JSONObject(Metodi.getPost2("userID=1&courseID=2", AppHost.server.url() + "courseDetail"))
                .getJSONObject("course").getJSONArray("lessons").getJSONObject(2);
        assertEquals("Si yes [\"1\"]", lesson.getString("completed") + " " + lesson.getString("favorited") + " " + lesson.getJSONArray("likes"));
        // Forward from this lesson leaves the screen open. Back opens index 1, the PDF lesson.
        quiz.forwardButton.performClick();
        assertFalse(quiz.isFinishing());
        quiz.backButton.performClick();
        assertEquals(1, AppHost.started(Webviewpdf.class).getIntExtra("indice", -1));
    }
}
