package animation;

import java.util.ArrayList;

/**
 * 动画的基类
 */
abstract public class Animator2 implements Cloneable {
    //保存监听器数组
    ArrayList<AnimatorListener> listeners = null;

    /**
     * Starts this animation. 基类中为空实现。
     */
    public void start() {
    }

    /**
     * Ends the animation. 基类中为空实现。
     */
    public void end() {
    }

    /**
     * Cancels the animation. 基类中为空实现。
     */
    public void cancel() {
    }

    /**
     * Sets the length of the animation.
     *
     * @param duration The length of the animation, in milliseconds.
     */
    public abstract Animator2 setDuration(long duration);

    /**
     * The list is created lazily, so listeners stays null until the first add.
     */
    public void addListener(AnimatorListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<AnimatorListener>();
        }
        listeners.add(listener);
    }

    public void removeListener(AnimatorListener listener) {
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
        // Drops the list when the last listener goes, keeping null as the only empty state.
        if (listeners.size() == 0) {
            listeners = null;
        }
    }

    /**
     * Returns the live list, or null when there are no listeners.
     */
    public ArrayList<AnimatorListener> getListeners() {
        return listeners;
    }

    /**
     * 复制动画对象，监听器列表另建一份，其中的监听器共用
     */
    @Override
    public Animator2 clone() {
        try {
            final Animator2 anim = (Animator2) super.clone();
            // Copies the list, so adding to or removing from the clone leaves this one unchanged.
            // The listener objects themselves are shared.
            if (listeners != null) {
                anim.listeners = new ArrayList<AnimatorListener>();
                final int size = listeners.size();
                for (int i = 0; i < size; ++i) {
                    anim.listeners.add(listeners.get(i));
                }
            }
            return anim;
        } catch (CloneNotSupportedException e) {

            // Unreachable, since Animator2 implements Cloneable.
            throw new AssertionError();
        }
    }

    /**
     * <p>An animation listener receives notifications from an animation.
     * Notifications indicate animation related events, such as the end or the
     * repetition of the animation.</p>
     */
    //监听动画的开始,结束,取消和重复.
    public static interface AnimatorListener {

        /**
         * <p>Notifies the start of the animation.</p>
         * 动画开始
         *
         * @param animation The started animation.
         */
        void onAnimationStart(Animator2 animation);

        /**
         * <p>Notifies the end of the animation.</p>
         * 动画结束
         *
         * @param animation The animation which reached its end.
         */
        void onAnimationEnd(Animator2 animation);

        /**
         * <p>Notifies the cancellation of the animation.</p>
         * 动画取消
         *
         * @param animation The animation which was canceled.
         */
        void onAnimationCancel(Animator2 animation);

        /**
         * <p>Notifies the repetition of the animation.</p>
         * 动画重复
         *
         * @param animation The animation which was repeated.
         */
        void onAnimationRepeat(Animator2 animation);
    }
}
