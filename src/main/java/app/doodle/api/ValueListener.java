package app.doodle.api;

/**
 * 属性值改变监听
 */
public interface ValueListener {
    /**
     * 当某个属性值发生改变的时候触发
     * @param key 表示属性名的值
     */
    void onValueChanged(int key);
}
