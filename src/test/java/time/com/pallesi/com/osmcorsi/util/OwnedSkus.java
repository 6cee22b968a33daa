package time.com.pallesi.com.osmcorsi.util;

/** Test-only: marks SKUs as bought in the billing stand-in's inventory. */
public final class OwnedSkus {

    public static void own(String sku) {
        IabHelper.owned.add(sku);
    }

    public static void clear() {
        IabHelper.owned.clear();
    }
}
