/*
 * Holds the current board, its channels and the list of placed blocks, and keeps channel use
 * counts in step as blocks are added, removed or cleared. Sensor modules share channels 18 and 19
 * and set the paired flag. Motor2Module blocks set the serial flag, which findActiveChannels uses
 * to hold back channels 8 to 11. setBoard must succeed before any channel lookup, since channels
 * stays null until then.
 */
package app.block.pin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import board.BasicBoard;
import board.BitaiBuddyBoard;
import board.Board;
import board.Cx2Board;
import board.Cx5Board;
import board.Ev80lBoard;
import board.Ev80sBoard;
import board.ExtendedBoard;
import board.Tw02Board;
import device.module.Motor2Module;
import sensor.module.SensorModule;

/**
 * 模块管理器，用于管理当前的模块列表。
 */
public class ModuleManager {
    private TreeSet<Channel> channels = null;
    private final ArrayList<BaseBlock> modules = new ArrayList<>();
    private boolean paired = false;
    private boolean serial = false;
    private Board board = null;

    public void addModule(BaseBlock module) {
        if (module instanceof SensorModule) {
            paired = true;
            // Each sensor module acquires both shared channels once more, so their counts grow by
            // one per sensor module. A channel the board lacks is skipped.
            Channel o2 = findChannel(18), pm25 = findChannel(19);
            if (pm25 != null) pm25.acquire();
            if (o2 != null) o2.acquire();
        } else {
            if (module instanceof Motor2Module) {
                serial = true;
            }
        }
        modules.add(module);
    }

    public void clearModules() {
        //保证先清除之前所占用的通道
        for (BaseBlock module:modules) {
            if (module instanceof SensorModule) {
                Channel o2 = findChannel(18), pm25 = findChannel(19);
                if (pm25 != null) pm25.release();
                if (o2 != null) o2.release();
            } else {
                module.releasePorts();
            }
        }

        modules.clear();
        paired = false;
        serial = false;
        // After the per-block release, every channel is released once more; release stops at zero,
        // so no count goes negative.
        for (Channel pc:channels) {
            pc.release();
        }
    }

    public ArrayList<BaseBlock> getModules() {
        return modules;
    }

    /**
     * 获取当前使用的扩展板
     *
     * @return 当前使用的扩展板（或<code>null</code>）
     */
    public Board getBoard() {
        return board;
    }

    /**
     * Returns every channel sharing at least one owner with the given set, in ascending id order
     * because Channel compares by id, whether in use or not. The argument is copied for each
     * channel, so the caller's set is not changed.
     */
    public ArrayList<Channel> findChannelsWith(Set<PinType> owners) {
        ArrayList<Channel> cl = new ArrayList<>();
        for (Channel channel:channels) {
            Set<PinType> ins = new HashSet<>(owners);
            ins.retainAll(channel.getOwners());
            if (ins.size() > 0) cl.add(channel);
        }

        return cl;
    }

    /**
     * 根据逻辑控制器集合查询未被使用的可用通道列表
     *
     * @param owner 要使用的引脚的所有者
     * @return 可用的通道列表
     */
    public ArrayList<Channel> findActiveChannels(Set<PinType> owner) {
        ArrayList<Channel> cl = new ArrayList<>();
        for (Channel pc:channels) {
            Set<PinType> ins = new HashSet<>(owner);
            ins.retainAll(pc.getOwners());
            if (!pc.isActive() && ins.size() > 0) {
                // Channels 22 and 23 are held back only while isReserved is true, which it never
                // is here. Channels 8 to 11 are held back while any Motor2Module is placed.
                if (pc.getChannelId() == 22 || pc.getChannelId() == 23) {
                    if (isReserved()) continue;
                } else {
                    if (pc.getChannelId() >= 8 && pc.getChannelId() <= 11) {
                        if (serial) continue;
                    }
                }
                cl.add(pc);
            }
        }
        return cl;
    }

    public boolean isPaired() {
        return paired;
    }

    public Channel findChannel(int id){
        for (Channel ch:channels) {
            if (ch.getChannelId() == id) {
                return ch;
            }
        }
        return null;
    }

    /**
     * Maps a stored channel reference to its display name: "5" or "5,x" looks up channel 5 and
     * returns its name if one is set. An empty, non-numeric or unnamed reference comes back
     * unchanged.
     */
    public String resolveChannelName(String s) {
        if (s.length() == 0) return s;

        int index;
        try {
            if (s.contains(",")) {
                String[] pp = s.split(",", 2);
                index = Integer.parseInt(pp[0]);
            } else {
                index = Integer.parseInt(s);
            }
        } catch (Exception e) {
            return s;
        }

        StringBuilder builder = new StringBuilder();
        Channel pc = findChannel(index);
        if (pc != null && pc.getName() != null) {
            builder.append(pc.getName());
        } else {
            builder.append(s);
        }

        return builder.toString();
    }

    public boolean isReserved() {
        return false;
    }

    public void removeModule(BaseBlock module) {
        modules.remove(module);
        if (module instanceof SensorModule) {
            Channel o2 = findChannel(18), pm25 = findChannel(19);
            if (o2 != null) o2.release();
            if (pm25 != null) pm25.release();
            // paired is recomputed from the remaining blocks, so removing one sensor module does
            // not clear it while another remains.
            paired = false;
            for (BaseBlock block : modules) {
                if (block instanceof SensorModule) {
                    paired = true;
                    break;
                }
            }
        } else if (module instanceof Motor2Module) {
            serial = false;
            for (BaseBlock block : modules) {
                if (block instanceof Motor2Module) {
                    serial = true;
                    break;
                }
            }
            module.releasePorts();
        } else {
            module.releasePorts();
        }
    }

    /**
     * 配置指定型号的扩展板
     *
     * @param type 扩展板型号代码
     * @return 配置成功返回<code>true</code>，<code>false</code>配置不成功（保留之前的扩展板）
     */
    public boolean setBoard(String type) {
        Board nb;
        switch (type) {
            case "ev80s":
                nb = new Ev80sBoard();
                break;
            case "ev80l":
                nb = new Ev80lBoard();
                break;
            case "cx5":
                nb = new Cx5Board();
                break;
            case "cx6k":
                nb = new ExtendedBoard();
                break;
            case "cx2":
                nb = new Cx2Board();
                break;
            case "bitai_buddy":
                nb = new BitaiBuddyBoard();
                break;
            case "cx8":
                nb = new BasicBoard();
                break;
            case "tw02":
                nb = new Tw02Board();
                break;
            default:
                return false;
        }

        // An incompatible new board is discarded and the current one stays in use.
        if (board != null && !board.isCompatibleWith(nb)) {
            return false;
        }

        if (board != null) {
            // The new board copies from the old one before the old one's pins are reset, so this
            // order matters.
            nb.copyPinsFrom(board);
            board.resetPins();
        }

        board = nb;
        channels = board.getPins();
        //将各模块引用的通道替换为新扩展板上同ID的通道
        for (BaseBlock module:modules) {
            ArrayList<Channel> cl = module.getPorts();
            // Each stored port is swapped for the new board's channel with the same id; an id the
            // new board lacks becomes null.
            for (int i=0; i<cl.size(); i++) cl.set(i, findChannel(cl.get(i).getChannelId()));
        }
        return true;
    }
}
