/*
 * Describes module type 42 as a one-pin block with a fixed icon. The label is "OX8" except for
 * language code "tw02", which uses the superclass label.
 */
package device.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.OnePinBlock;

public class Ox8Module extends OnePinBlock {

    public Ox8Module(ModuleManager manager) {
        super(manager, 42, ModuleFactory.typeNames[42]);
    }

    @Override
    public String getLocalizedLabel(String languageCode) {
        return languageCode.equals("tw02") ? super.getLocalizedLabel(languageCode) : "OX8";
    }

    @Override
    public int getIconResId(String languageCode) {
        return R.drawable.mod_ox8;
    }

}
