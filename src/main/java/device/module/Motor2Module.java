/*
 * Describes module type 13 as a one-pin block that accepts only motor pins. The icon and label
 * depend on whether the language code is "tw02".
 */
package device.module;

import com.daltavex.bitmaker.R;

import java.util.HashSet;
import java.util.Set;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.OnePinBlock;
import app.block.pin.PinType;

public class Motor2Module extends OnePinBlock {

    public Motor2Module(ModuleManager manager) {
        super(manager, 13, ModuleFactory.typeNames[13]);
    }

    @Override
    public int getIconResId(String languageCode) {
        return languageCode.equals("tw02") ? R.drawable.mod_motor1 : R.drawable.mod_motor2;
    }

    @Override
    public Set<PinType> getPinTypes() {
        // A new set is built on each call, holding only PIN_TYPE_MOTOR, so changes a caller makes
        // to it do not reach other callers.
        Set<PinType> pinTypeSet = new HashSet<>();
        pinTypeSet.add(PinType.PIN_TYPE_MOTOR);
        return pinTypeSet;
    }

    @Override
    public String getLocalizedLabel(String languageCode) {
        return languageCode.equals("tw02") ? super.getLocalizedLabel(languageCode) : "MOT2";
    }
}
