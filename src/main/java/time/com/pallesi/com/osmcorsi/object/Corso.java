package time.com.pallesi.com.osmcorsi.object;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row of the purchased-courses list. purchased is "no" until the user has bought the course.
 */
public class Corso {

    private String courseID;
    private String title;
    private String description;
    private String image;
    private String purchased;

    /**
     * Reads one entry of the purchasedCourses reply, given as its JSON text.
     */
    public Corso(String json) throws JSONException {
        JSONObject corso = new JSONObject(json);
        courseID = corso.getString("courseID");
        title = corso.getString("title");
        description = corso.getString("description");
        image = corso.getString("image");
        purchased = corso.getString("purchased");
    }

    public String getCourseID() {
        return courseID;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getPurchased() {
        return purchased;
    }

    public void setPurchased(String purchased) {
        this.purchased = purchased;
    }
}
