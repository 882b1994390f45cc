package app.store;

/**
 * A settings store known by its name (the shared preferences file of that name).
 */
public class NamedStore {
    private final String name;

    public NamedStore(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
