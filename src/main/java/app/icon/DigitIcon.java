/*
 * A one-pin block whose icon is found by looking up its label in the factory's code-to-icon map.
 * It falls back to the default digit drawable when the label is empty or has no entry.
 */
package app.icon;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.OnePinBlock;

public class DigitIcon extends OnePinBlock {

    public DigitIcon(ModuleManager manager) {
        // Passes fixed slot 1 and the matching factory type name.
        super(manager, 1, ModuleFactory.typeNames[1]);
    }

    @Override
    public int getIconResId(String language) {
        if (label.length() == 0) {
            return R.drawable.mod_in_digit2;
        }

        // A missing key gives null, which also selects the default.
        Integer resId = ModuleFactory.iconByCode.get(label);
        return resId != null ? resId : R.drawable.mod_in_digit2;
    }

}
