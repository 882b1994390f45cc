package animation;

/**
 * <p>This adapter class provides empty implementations of the methods from {@link Animator2.AnimatorListener},
 * except {@link #onAnimationEnd(Animator2)}, which subclasses must implement.</p>
 * 动画监听器的适配器
 */
public abstract class AnimatorListenerAdapter2 implements Animator2.AnimatorListener {

    @Override
    public void onAnimationCancel(Animator2 animation) {
    }

    /**
     * Abstract, so every subclass must handle the end event. The other three callbacks do nothing.
     */
    @Override
    abstract public void onAnimationEnd(Animator2 animation);

    @Override
    public void onAnimationRepeat(Animator2 animation) {
    }

    @Override
    public void onAnimationStart(Animator2 animation) {
    }
}
