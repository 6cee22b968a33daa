/*
 * Serializable value for one tutor, set once in the constructor and read through getters. It
 * travels inside CourseDetail's tutor list, so it must stay Serializable.
 */
package time.com.pallesi.com.osmcorsi.object;

import java.io.Serializable;

/**
 * A tutor of a course: name, page and picture.
 */
public class Tutors implements Serializable {

    private String tutorID;
    private String name;
    private String url;
    private String image;

    public Tutors(String tutorID, String name, String url, String image) {
        this.tutorID = tutorID;
        this.name = name;
        this.url = url;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }
}
