package time.com.pallesi.com.osmcorsi.object;

import java.io.Serializable;

/**
 * The last lesson opened, saved to the private file "myLezione": the course, the lesson's index
 * in it and the video position.
 */
public class UltimaLezione implements Serializable {

    private CourseDetail courseDetail;
    private int indice;
    private int timevideo;

    public UltimaLezione() {
    }

    public CourseDetail getCourseDetail() {
        return courseDetail;
    }

    public void setCourseDetail(CourseDetail courseDetail) {
        this.courseDetail = courseDetail;
    }

    public int getIndice() {
        return indice;
    }

    public void setIndice(int indice) {
        this.indice = indice;
    }

    public int getTimevideo() {
        return timevideo;
    }

    public void setTimevideo(int timevideo) {
        this.timevideo = timevideo;
    }
}
