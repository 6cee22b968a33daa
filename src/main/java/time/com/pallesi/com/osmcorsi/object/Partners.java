package time.com.pallesi.com.osmcorsi.object;

import java.io.Serializable;

/**
 * A partner of a course: its page and its logo.
 */
public class Partners implements Serializable {

    private String partnerID;
    private String url;
    private String image;

    public Partners(String partnerID, String url, String image) {
        this.partnerID = partnerID;
        this.url = url;
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }
}
