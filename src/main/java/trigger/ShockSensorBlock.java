package trigger;

import com.daltavex.bitmaker.R;

import java.util.HashSet;
import java.util.Set;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.OnePinBlock;
import app.block.pin.PinType;

/**
 * Shock sensor (IP3): a pulse on an interrupt channel for each knock.
 */
public class ShockSensorBlock extends OnePinBlock {

    public ShockSensorBlock(ModuleManager manager) {
        super(manager, 38, ModuleFactory.typeNames[38]);
    }

    @Override
    public int getIconResId(String boardName) {
        return R.drawable.mod_ip3;
    }

    @Override
    public Set<PinType> getPinTypes() {
        Set<PinType> pinTypeSet = new HashSet<>();
        pinTypeSet.add(PinType.PIN_TYPE_INT);
        return pinTypeSet;
    }

    @Override
    public String getLocalizedLabel(String boardName) {
        return boardName.equals("tw02") ? super.getLocalizedLabel(boardName) : "IP3";
    }
}
