// Stand-in for Google Play services (its app is absent on this machine).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<>();

        public EventBuilder setCategory(String value) { fields.put("category", value); return this; }
        public EventBuilder setAction(String value) { fields.put("action", value); return this; }
        public EventBuilder setLabel(String value) { fields.put("label", value); return this; }
        /**
         * Keys here are plain field names, unlike the library's &-prefixed hit parameters.
         */
        public Map<String, String> build() { return new HashMap<>(fields); }
    }
}
