package app.util;

import java.util.ArrayList;

/**
 * Undo/redo history of workspace texts with a fixed capacity. push() adds a new state after the
 * current one (dropping any redo states); goBack()/goForward() move through it and return the
 * state moved to, or null at either end.
 */
public class NavHistory {
    private final int capacity;
    private final ArrayList<String> states = new ArrayList<>();
    private int position = -1;

    public NavHistory(int capacity) {
        this.capacity = Math.max(1, capacity);
    }

    public void push(String state) {
        if (state == null) {
            return;
        }
        if (position >= 0 && state.equals(states.get(position))) {
            return;
        }
        while (states.size() > position + 1) {
            states.remove(states.size() - 1);
        }
        states.add(state);
        while (states.size() > capacity) {
            states.remove(0);
        }
        position = states.size() - 1;
    }

    /** Forgets everything and starts again from the given state (none when null). */
    public void reset(String state) {
        states.clear();
        position = -1;
        push(state);
    }

    public boolean hasBack() {
        return position > 0;
    }

    public boolean hasForward() {
        return position >= 0 && position < states.size() - 1;
    }

    public String goBack() {
        if (!hasBack()) {
            return null;
        }
        position--;
        return states.get(position);
    }

    public String goForward() {
        if (!hasForward()) {
            return null;
        }
        position++;
        return states.get(position);
    }
}
