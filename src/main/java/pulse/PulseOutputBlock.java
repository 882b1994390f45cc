package pulse;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.OnePinBlock;

/**
 * Pulse output (OX3 music player, OP1 recorder): one digital channel driven with pulses; the
 * label picks the module and its icon.
 */
public class PulseOutputBlock extends OnePinBlock {

    public PulseOutputBlock(ModuleManager manager) {
        super(manager, 10, ModuleFactory.typeNames[10]);
    }

    @Override
    public int getIconResId(String boardName) {
        if (label.length() == 0) {
            return R.drawable.mod_play_voice1;
        }
        Integer resId = ModuleFactory.iconByCode.get(label);
        return resId != null ? resId : R.drawable.mod_play_voice1;
    }
}
