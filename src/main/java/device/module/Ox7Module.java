/*
 * Describes module type 35 as a two-pin block with a fixed icon. The label is "OX7" except for
 * language code "tw02", which uses the superclass label.
 */
package device.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.TwoPinBlock;

public class Ox7Module extends TwoPinBlock {

    public Ox7Module(ModuleManager manager) {
        super(manager, 35, ModuleFactory.typeNames[35]);
    }

    @Override
    public String getLocalizedLabel(String languageCode) {
        return languageCode.equals("tw02") ? super.getLocalizedLabel(languageCode) : "OX7";
    }

    @Override
    public int getIconResId(String languageCode) {
        return R.drawable.mod_ox7;
    }

}
