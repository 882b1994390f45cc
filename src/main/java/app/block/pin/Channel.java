/*
 * Models one numbered pin channel of the expansion board: a fixed id, an optional display name, a
 * count of how many users currently hold it, and the set of PinType owners allowed to use it.
 * acquire and release move the count up and down, and isActive reports whether the count is above
 * zero.
 */
package app.block.pin;

import java.util.HashSet;
import java.util.Set;

/**
 * 扩展板上的引脚通道类，定义了引脚通道的编号及名称，包含了该通道所属的逻辑控制器集合
 */
public class Channel implements Comparable<Channel>{
    private final int channelId;
    private String name = null;
    private int refCount = 0;
    private final HashSet<PinType> owners = new HashSet<>();

    public Channel(int id, PinType owner) {
        channelId = id;
        if (owner != null) owners.add(owner);
    }

    public void addOwner(PinType owner) {
        owners.add(owner);
    }

    @Override
    public int compareTo(Channel o) {
        // Orders by id alone, so two channels with the same id compare equal and a TreeSet keeps
        // only one of them.
        return channelId - o.getChannelId();
    }

    public void copyRefCount(Channel source) {
        // Takes over another channel's current use count, leaving name and owners alone.
        refCount = source.refCount;
    }

    public Set<PinType> getOwners() {
        return owners;
    }

    /**
     * 获取通道ID
     * @return 通道ID
     */
    public int getChannelId() {
        return channelId;
    }

    /**
     * 检测该通道是否被使用
     * @return 当通道未被使用时返回<code>false</code>
     */
    public boolean isActive() {
        return refCount > 0;
    }

    /**
     * 注册该通道并标记为使用状态，允许被多个逻辑控制器引用
     */
    public void acquire() {
        ++refCount;
    }

    /**
     * 获取通道的名称
     * @return 通道的名称，未设置时为<code>null</code>
     */
    public String getName() {
        return name;
    }

    /**
     * 将引用计数清零
     */
    public void reset() {refCount = 0;}

    /**
     * 设置通道的名称
     * @param name 要设置的名称
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 释放通道
     */
    public void release() {
        refCount--;
        if (refCount < 0) refCount = 0;//安全性检查
    }
}
