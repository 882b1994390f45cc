package trigger;

import com.daltavex.bitmaker.R;

import java.util.HashSet;
import java.util.Set;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.OnePinBlock;
import app.block.pin.PinType;

/**
 * Rain meter (WX5-3): one pulse per bucket tip, counted on an interrupt channel.
 */
public class RainfallBlock extends OnePinBlock {

    public RainfallBlock(ModuleManager manager) {
        super(manager, 25, ModuleFactory.typeNames[25]);
    }

    @Override
    public int getIconResId(String boardName) {
        return R.drawable.mod_wx5_3;
    }

    @Override
    public Set<PinType> getPinTypes() {
        Set<PinType> pinTypeSet = new HashSet<>();
        pinTypeSet.add(PinType.PIN_TYPE_INT);
        return pinTypeSet;
    }

    @Override
    public String getLocalizedLabel(String boardName) {
        return boardName.equals("tw02") ? super.getLocalizedLabel(boardName) : "WX5-3";
    }
}
