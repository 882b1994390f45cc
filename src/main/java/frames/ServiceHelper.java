package frames;

/**
 * A source of frames for an encoder: prepare once, then next() while hasNext(). next() may return
 * null for a frame that cannot be made; the encoder skips it. onFrameDone gets each frame after it
 * is encoded, onComplete runs when the source is used up.
 */
public interface ServiceHelper<T> {
    void prepare();

    boolean hasNext();

    T next();

    int size();

    void onFrameDone(T frame);

    void onComplete();
}
