/*
 * A block with one port that describes itself as one text command. The command starts with d1 and
 * carries the type id, the suffix, the first port's channel and the flags. With no port it returns
 * null.
 */
package app.block.pin;

import java.util.Locale;

public class OnePinBlock extends BaseBlock {

    public OnePinBlock(ModuleManager manager, int blockId, String blockName) {
        super(manager, blockId, 1, blockName);
    }

    // 积木描述
    @Override
    public String getDescription() {
        if (getPorts().size() >= 1) {
            return String.format(Locale.getDefault(), "d1 %d,%s,%d,%d",
                    getTypeId(),
                    getSuffix(),
                    getPorts().get(0).getChannelId(),
                    getFlags(false));
        } else {
            return null;
        }
    }
}
