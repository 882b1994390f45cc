package app.store;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The process-wide list of settings stores, keyed by name; registering a name again replaces the
 * earlier store.
 */
public class StoreRegistry {
    private static final StoreRegistry instance = new StoreRegistry();
    private final Map<String, NamedStore> stores = new LinkedHashMap<>();

    public static StoreRegistry getInstance() {
        return instance;
    }

    public synchronized void register(NamedStore store) {
        stores.put(store.getName(), store);
    }

    /** The store registered first (the app's settings file), or null while none is registered. */
    public synchronized NamedStore getPrimary() {
        return stores.isEmpty() ? null : stores.values().iterator().next();
    }
}
