// Stand-in for Google Analytics v4's HitBuilders (see GoogleAnalytics): each builder collects its
// fields into the map that Tracker.send logs.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects each hit's fields in a map, and build returns a copy of it. Unlike Google Analytics v4,
 * whose builders store keys with a leading ampersand ("&t", "&ec"), this stub stores bare keys
 * ("t", "ec"). Its set is also package-private and takes any Object, stored via String.valueOf.
 */
public class HitBuilders {
    protected static class HitBuilder<T extends HitBuilder> {
        final Map<String, String> map = new HashMap<String, String>();

        @SuppressWarnings("unchecked")
        T set(String key, Object value) {
            map.put(key, String.valueOf(value));
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension) {
            return set("cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(map);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            set("t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("el", label);
        }

        public EventBuilder setValue(long value) {
            return set("ev", value);
        }
    }

    public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
        public TransactionBuilder() {
            set("t", "transaction");
        }

        public TransactionBuilder setTransactionId(String id) {
            return set("ti", id);
        }

        public TransactionBuilder setAffiliation(String affiliation) {
            return set("ta", affiliation);
        }

        public TransactionBuilder setRevenue(double revenue) {
            return set("tr", revenue);
        }

        public TransactionBuilder setTax(double tax) {
            return set("tt", tax);
        }

        public TransactionBuilder setShipping(double shipping) {
            return set("ts", shipping);
        }

        public TransactionBuilder setCurrencyCode(String code) {
            return set("cu", code);
        }
    }

    public static class ItemBuilder extends HitBuilder<ItemBuilder> {
        public ItemBuilder() {
            set("t", "item");
        }

        public ItemBuilder setTransactionId(String id) {
            return set("ti", id);
        }

        public ItemBuilder setName(String name) {
            return set("in", name);
        }

        public ItemBuilder setSku(String sku) {
            return set("ic", sku);
        }

        public ItemBuilder setCategory(String category) {
            return set("iv", category);
        }

        public ItemBuilder setPrice(double price) {
            return set("ip", price);
        }

        public ItemBuilder setQuantity(long quantity) {
            return set("iq", quantity);
        }

        public ItemBuilder setCurrencyCode(String code) {
            return set("cu", code);
        }
    }
}
