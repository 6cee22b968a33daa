/*
 * Mutable Serializable bean for one course, built empty and then filled one setter at a time.
 * Serializing it also writes the three lists and every element in them, so Partners, Tutors and
 * Lessons must stay Serializable. A screen that receives it as an extra gets its own deserialized
 * copy, not the sender's object.
 */
package time.com.pallesi.com.osmcorsi.object;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One course with its partners, tutors and lessons, as the courseDetail reply gives it. It travels
 * between screens as the "CourseDetail" extra and is saved inside UltimaLezione.
 */
public class CourseDetail implements Serializable {

    private String courseID;
    private String categoryID;
    private String category;
    private String level;
    private String title;
    private String description;
    private String image;
    private String free;
    /**
     * The three lists stay null until their setters run, because the constructor creates none.
     * Each setter stores the list it is given, not a copy, so later changes made through the
     * caller's reference show up here.
     */
    private ArrayList<Partners> listaPartner;
    private ArrayList<Tutors> listaTutors;
    private ArrayList<Lessons> listaLessons;

    /**
     * Leaves every field null; callers fill the course in afterwards.
     */
    public CourseDetail() {
    }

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

    public ArrayList<Partners> getListaPartner() {
        return listaPartner;
    }

    /**
     * Replaces the whole partner list with the caller's own list object.
     */
    public void setListaPartner(ArrayList<Partners> listaPartner) {
        this.listaPartner = listaPartner;
    }

    public ArrayList<Tutors> getListaTutors() {
        return listaTutors;
    }

    public void setListaTutors(ArrayList<Tutors> listaTutors) {
        this.listaTutors = listaTutors;
    }

    /**
     * Returns the list itself, not a copy: callers change its lessons in place.
     */
    public ArrayList<Lessons> getListaLessons() {
        return listaLessons;
    }

    public void setListaLessons(ArrayList<Lessons> listaLessons) {
        this.listaLessons = listaLessons;
    }
}
