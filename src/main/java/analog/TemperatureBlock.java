package analog;

import com.daltavex.bitmaker.R;

import java.util.HashSet;
import java.util.Set;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.OnePinBlock;
import app.block.pin.PinType;

/**
 * Temperature sensor (TMP2): a thermistor read on one analog channel.
 */
public class TemperatureBlock extends OnePinBlock {

    public TemperatureBlock(ModuleManager manager) {
        super(manager, 5, ModuleFactory.typeNames[5]);
    }

    @Override
    public int getIconResId(String boardName) {
        return R.drawable.mod_temp2;
    }

    @Override
    public Set<PinType> getPinTypes() {
        Set<PinType> pinTypeSet = new HashSet<>();
        pinTypeSet.add(PinType.PIN_TYPE_ANALOG);
        return pinTypeSet;
    }

    @Override
    public String getLocalizedLabel(String boardName) {
        return boardName.equals("tw02") ? super.getLocalizedLabel(boardName) : "TMP2";
    }
}
