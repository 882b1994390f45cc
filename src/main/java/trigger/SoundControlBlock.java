package trigger;

import com.daltavex.bitmaker.R;

import java.util.HashSet;
import java.util.Set;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.OnePinBlock;
import app.block.pin.PinType;

/**
 * Sound control sensor (IP2): a pulse on an interrupt channel for each loud sound.
 */
public class SoundControlBlock extends OnePinBlock {

    public SoundControlBlock(ModuleManager manager) {
        super(manager, 3, ModuleFactory.typeNames[3]);
    }

    @Override
    public int getIconResId(String boardName) {
        return R.drawable.mod_ip2;
    }

    @Override
    public Set<PinType> getPinTypes() {
        Set<PinType> pinTypeSet = new HashSet<>();
        pinTypeSet.add(PinType.PIN_TYPE_INT);
        return pinTypeSet;
    }

    @Override
    public String getLocalizedLabel(String boardName) {
        return boardName.equals("tw02") ? super.getLocalizedLabel(boardName) : "IP2";
    }
}
