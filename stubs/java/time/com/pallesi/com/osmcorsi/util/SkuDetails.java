/*
 * Stand-in for the Google Play in-app billing (v3) helper, which cannot be had here. It answers
 * unpaid: setup succeeds, the inventory holds no purchases and every purchase flow fails.
 */
package time.com.pallesi.com.osmcorsi.util;

public class SkuDetails {

    SkuDetails() {
    }

    /**
     * No store, no price: a placeholder text.
     */
    public String getPrice() {
        return "—";
    }
}
