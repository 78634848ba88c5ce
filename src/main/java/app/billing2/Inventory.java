/*
 * Holds sku details and purchases, each keyed by sku string; lookups return null for an unknown
 * sku.
 */
package app.billing2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Inventory {
    Map<String, SkuDetails> skuDetails = new HashMap<>();
    Map<String, PageOwner> purchases = new HashMap<>();

    Inventory() {
    }

    public final SkuDetails getSkuDetails(String sku) {
        return (SkuDetails)this.skuDetails.get(sku);
    }

    public final PageOwner getPurchase(String sku) {
        return (PageOwner)this.purchases.get(sku);
    }

    public final boolean hasPurchase(String sku) {
        return this.purchases.containsKey(sku);
    }

    /**
     * Scans purchase values and collects skus whose itemType equals type exactly; the order
     * follows HashMap iteration and is unspecified, and no match gives an empty list.
     */
    final List<String> getSkusByType(String type) {
        List skus = new ArrayList();
        Iterator purchase = this.purchases.values().iterator();

        while(purchase.hasNext()) {
            PageOwner skuPurchase = (PageOwner)purchase.next();
            if(skuPurchase.itemType.equals(type)) {
                skus.add(skuPurchase.sku);
            }
        }

        return skus;
    }
}
