package time.com.pallesi.com.osmcorsi.object;

/**
 * A row of the favourites list: either a course heading or one of its favourite lessons. A lesson
 * row has no category.
 */
public class Corso2 {

    private String courseID;
    private String categoryID;
    private String category;
    private String level;
    private String title;
    private String image;
    private String lessonID;
    private String title2;
    private String favorite;
    private String label;
    private int indice;

    /**
     * A course heading.
     */
    public Corso2(String courseID, String categoryID, String category, String level, String title, String image) {
        this.courseID = courseID;
        this.categoryID = categoryID;
        this.category = category;
        this.level = level;
        this.title = title;
        this.image = image;
    }

    /**
     * A favourite lesson of the course courseID; indice is its 1-based position in the course.
     */
    public Corso2(String lessonID, String title2, String favorite, String courseID, String label, int indice) {
        this.lessonID = lessonID;
        this.title2 = title2;
        this.favorite = favorite;
        this.courseID = courseID;
        this.label = label;
        this.indice = indice;
    }

    public String getCourseID() {
        return courseID;
    }

    public String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public String getLessonID() {
        return lessonID;
    }

    public String getTitle2() {
        return title2;
    }

    public int getIndice() {
        return indice;
    }
}
