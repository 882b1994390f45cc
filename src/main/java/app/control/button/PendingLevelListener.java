/*
 * Lets another thread hand a slider length to a view for its next update.
 */
package app.control.button;

/**
 * 在子线程中获取到了控件的数值，通知UI更新
 */
public interface PendingLevelListener {
    void setPendingLevel(int value);
}
