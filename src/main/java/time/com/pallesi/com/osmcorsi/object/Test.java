/*
 * Parses the quiz in the constructor, after which the object only hands back what it read.
 * getListQuestion returns the list built here, so changes to that list or to its Question objects
 * are made inside this Test.
 */
package time.com.pallesi.com.osmcorsi.object;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The quiz of a Test lesson, read from the testDetail reply.
 */
public class Test {

    private String testID;
    private String lessonID;
    private List<Question> listQuestion;

    /**
     * Parses the whole testDetail reply: {"response":…, "test":{testID, lessonID, questions:[…]}}.
     */
    public Test(String reply) throws JSONException {
        // If the reply has no "test" object, or any key read below is missing, the constructor
        // throws JSONException instead of returning a half-built Test.
        JSONObject test = new JSONObject(reply).getJSONObject("test");
        testID = test.getString("testID");
        lessonID = test.getString("lessonID");
        listQuestion = new ArrayList<>();
        JSONArray domande = test.getJSONArray("questions");
        for (int i = 0; i < domande.length(); i++) {
            JSONObject domanda = domande.getJSONObject(i);
            // Each answers array is stored as its JSON text, not as a JSONArray. An empty
            // questions array leaves listQuestion empty.
            listQuestion.add(new Question(domanda.getString("questionID"),
                    domanda.getString("question"),
                    domanda.getJSONArray("answers").toString(),
                    domanda.getString("rightAnswer")));
        }
    }

    public String getTestID() {
        return testID;
    }

    public String getLessonID() {
        return lessonID;
    }

    public List<Question> getListQuestion() {
        return listQuestion;
    }
}
