package analog;

import com.daltavex.bitmaker.R;

import java.util.HashSet;
import java.util.Set;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.OnePinBlock;
import app.block.pin.PinType;

/**
 * Wind direction sensor (WX5-2): the vane position read as a voltage on one analog channel.
 */
public class WindDirectionBlock extends OnePinBlock {

    public WindDirectionBlock(ModuleManager manager) {
        super(manager, 23, ModuleFactory.typeNames[23]);
    }

    @Override
    public int getIconResId(String boardName) {
        return R.drawable.mod_wx5_2;
    }

    @Override
    public Set<PinType> getPinTypes() {
        Set<PinType> pinTypeSet = new HashSet<>();
        pinTypeSet.add(PinType.PIN_TYPE_ANALOG);
        return pinTypeSet;
    }

    @Override
    public String getLocalizedLabel(String boardName) {
        return boardName.equals("tw02") ? super.getLocalizedLabel(boardName) : "WX5-2";
    }
}
