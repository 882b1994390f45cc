/*
 * A block with two ports whose description starts with d2. It lists both port channels and then a
 * packed value, with the stored config byte above bit 8 and the flag bits in the low byte.
 */
package app.block.pin;

import java.util.Locale;

public class TwoPinBlock extends BaseBlock {
    private int config2 = 0; // 配置字节

    public TwoPinBlock(ModuleManager manager, int blockId, String blockName) {
        super(manager, blockId, 2, blockName);
    }

    // 配置字节的低6位
    public int getConfig2() {
        return config2 & 0x3f;
    }

    // 配置积木时的命令字节
    public int buildCommand(boolean trunPwm, int config2) {
        // Example: getConfigHigh() of 2, enabled and no PWM give cmd 0x41, and config2 0x12 then
        // gives 0x1241. Bits shifted above bit 7 are cut off by the mask.
        int cmd = getConfigHigh() << 5;

        if (isEnabled()) cmd |= 0x01;
        if (trunPwm) cmd |= 0x02; // 传入的参数 trunPwm

        // 外部一次性传入config2
        return ((config2 << 8) | (cmd & 0xff));
    }

    // 设置配置字节
    public void setConfig2(int config2) {
        // Only the low byte is kept, so 0x1C5 is stored as 0xC5, and getConfig2 then reports 0x05.
        this.config2 = config2 & 0xff;
    }

    // 积木描述
    @Override
    public String getDescription() {
        if (getPorts().size() >= 2) {
            return String.format(Locale.getDefault(), "d2 %d,%s,%d,%d,%d",
                    getTypeId(),
                    getSuffix(),
                    getPorts().get(0).getChannelId(),
                    getPorts().get(1).getChannelId(),
                    buildCommand(false, config2));
        } else {
            return null;
        }
    }
}
