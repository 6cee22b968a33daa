/*
 * Stand-in for the Google Play in-app billing (v3) helper, which cannot be had here. It answers
 * unpaid: setup succeeds, the inventory holds no purchases and every purchase flow fails.
 */
package time.com.pallesi.com.osmcorsi.util;

/**
 * Has details for every SKU, and a purchase only for those the tests marked as owned.
 */
public class Inventory {

    Inventory() {
    }

    public boolean hasPurchase(String sku) {
        return IabHelper.owned.contains(sku);
    }

    public boolean hasDetails(String sku) {
        return true;
    }

    public SkuDetails getSkuDetails(String sku) {
        return new SkuDetails();
    }
}
