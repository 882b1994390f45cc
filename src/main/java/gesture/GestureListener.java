/*
 * Receives a scroll gesture as start, scroll-distance and end callbacks.
 */
package gesture;

public interface GestureListener {

    void onScroll(float distX, float distY);

    void onStart();

    void onEnd();
}
