package trigger;

import com.daltavex.bitmaker.R;

import java.util.HashSet;
import java.util.Set;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.OnePinBlock;
import app.block.pin.PinType;

/**
 * PIR sensor (IP1): a pulse on an interrupt channel when a body moves in range.
 */
public class PirSensorBlock extends OnePinBlock {

    public PirSensorBlock(ModuleManager manager) {
        super(manager, 4, ModuleFactory.typeNames[4]);
    }

    @Override
    public int getIconResId(String boardName) {
        return R.drawable.mod_ip1;
    }

    @Override
    public Set<PinType> getPinTypes() {
        Set<PinType> pinTypeSet = new HashSet<>();
        pinTypeSet.add(PinType.PIN_TYPE_INT);
        return pinTypeSet;
    }

    @Override
    public String getLocalizedLabel(String boardName) {
        return boardName.equals("tw02") ? super.getLocalizedLabel(boardName) : "IP1";
    }
}
