package time.com.pallesi.com.osmcorsi.object;

/**
 * A category of the home list, used as a map key, and also a course row of a category's list.
 * Two instances are equal when their categoryID is, so a new instance finds an existing group.
 */
public class Corso0 {

    private String categoryID;
    private String category;
    private String courseID;
    private String title;
    private String level;
    private String description;
    private String free;
    private String image;

    public String getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCourseID() {
        return courseID;
    }

    public void setCourseID(String courseID) {
        this.courseID = courseID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFree(String free) {
        this.free = free;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Corso0))
            return false;
        String altro = ((Corso0) o).categoryID;
        return categoryID == null ? altro == null : categoryID.equals(altro);
    }

    @Override
    public int hashCode() {
        return categoryID == null ? 0 : categoryID.hashCode();
    }
}
