/*
 * Stand-in for the Google Play in-app billing (v3) helper, which cannot be had here. It answers
 * unpaid: setup succeeds, the inventory holds no purchases and every purchase flow fails.
 */
package time.com.pallesi.com.osmcorsi.util;

/**
 * Never made by the stand-in, since every purchase flow fails.
 */
public class Purchase {

    private String sku;

    public String getSku() {
        return sku;
    }
}
