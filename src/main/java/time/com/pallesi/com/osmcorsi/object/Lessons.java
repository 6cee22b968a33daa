/*
 * Serializable value for one lesson, built whole by its constructor and carried in CourseDetail's
 * lesson list. completed, likes and favorite are the only fields with setters. Because
 * CourseDetail returns that list itself, a change made through one reference is seen by everyone
 * holding the same CourseDetail.
 */
package time.com.pallesi.com.osmcorsi.object;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One lesson of a course. completed is "Si"/"No", type is "PDF", "YouTube" or "Test", likes holds
 * the userIDs that like it and favorite is "yes"/"no" for the current user.
 */
public class Lessons implements Serializable {

    private String lessonID;
    private String completed;
    private String title;
    private String description;
    private String type;
    private String url;
    private ArrayList<String> likes;
    private String favorite;

    /**
     * The last parameter, favorited, is stored as favorite. likes is kept as the given list, not
     * copied.
     */
    public Lessons(String lessonID, String completed, String title, String description, String type, String url, ArrayList<String> likes, String favorited) {
        this.lessonID = lessonID;
        this.completed = completed;
        this.title = title;
        this.description = description;
        this.type = type;
        this.url = url;
        this.likes = likes;
        this.favorite = favorited;
    }

    public String getLessonID() {
        return lessonID;
    }

    public String getCompleted() {
        return completed;
    }

    public void setCompleted(String completed) {
        this.completed = completed;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public ArrayList<String> getLikes() {
        return likes;
    }

    /**
     * Swaps in a whole new list. getLikes returns the stored list itself, so adding to or removing
     * from it changes this lesson directly.
     */
    public void setLikes(ArrayList<String> likes) {
        this.likes = likes;
    }

    public String getFavorite() {
        return favorite;
    }

    public void setFavorite(String favorite) {
        this.favorite = favorite;
    }
}
