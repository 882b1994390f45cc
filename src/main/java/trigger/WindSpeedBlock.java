package trigger;

import com.daltavex.bitmaker.R;

import java.util.HashSet;
import java.util.Set;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.OnePinBlock;
import app.block.pin.PinType;

/**
 * Wind speed sensor (WX5-1): the anemometer's pulses counted on an interrupt channel.
 */
public class WindSpeedBlock extends OnePinBlock {

    public WindSpeedBlock(ModuleManager manager) {
        super(manager, 24, ModuleFactory.typeNames[24]);
    }

    @Override
    public int getIconResId(String boardName) {
        return R.drawable.mod_wx5_1;
    }

    @Override
    public Set<PinType> getPinTypes() {
        Set<PinType> pinTypeSet = new HashSet<>();
        pinTypeSet.add(PinType.PIN_TYPE_INT);
        return pinTypeSet;
    }

    @Override
    public String getLocalizedLabel(String boardName) {
        return boardName.equals("tw02") ? super.getLocalizedLabel(boardName) : "WX5-1";
    }
}
