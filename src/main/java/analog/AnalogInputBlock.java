package analog;

import com.daltavex.bitmaker.R;

import java.util.HashSet;
import java.util.Set;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.OnePinBlock;
import app.block.pin.PinType;

/**
 * Analog input (IA1, IA3 … IP2-L): one analog channel; the label picks the module and its icon.
 */
public class AnalogInputBlock extends OnePinBlock {

    public AnalogInputBlock(ModuleManager manager) {
        super(manager, 2, ModuleFactory.typeNames[2]);
    }

    @Override
    public int getIconResId(String boardName) {
        if (label.length() == 0) {
            return R.drawable.mod_analog2;
        }
        Integer resId = ModuleFactory.iconByCode.get(label);
        return resId != null ? resId : R.drawable.mod_analog2;
    }

    @Override
    public Set<PinType> getPinTypes() {
        Set<PinType> pinTypeSet = new HashSet<>();
        pinTypeSet.add(PinType.PIN_TYPE_ANALOG);
        return pinTypeSet;
    }
}
