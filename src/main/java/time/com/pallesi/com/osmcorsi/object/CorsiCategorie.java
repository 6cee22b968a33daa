/*
 * Plain mutable holder for one course card, with every value kept as the server's text. Nothing is
 * checked or converted, so each getter returns exactly what its setter last stored, or null if
 * that setter was never called.
 */
package time.com.pallesi.com.osmcorsi.object;

/**
 * A course card of the home list, inside its category's row.
 */
public class CorsiCategorie {

    private String courseID;
    private String categoryID;
    private String category;
    private String level;
    private String title;
    private String description;
    private String image;
    /**
     * Kept as a string rather than a boolean, so any test of whether a course is free is a string
     * comparison made by the caller.
     */
    private String free;

    public String getCourseID() {
        return courseID;
    }

    public void setCourseID(String courseID) {
        this.courseID = courseID;
    }

    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getFree() {
        return free;
    }

    public void setFree(String free) {
        this.free = free;
    }
}
