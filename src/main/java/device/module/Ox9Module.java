/*
 * Describes module type 46 as a two-pin block that uses the shared sensor icon and the label "OX9"
 * for every language code.
 */
package device.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.TwoPinBlock;

public class Ox9Module extends TwoPinBlock {

    public Ox9Module(ModuleManager manager) {
        super(manager, 46, ModuleFactory.typeNames[46]);
    }

    @Override
    public int getIconResId(String languageCode) {
        return R.drawable.mod_sensor;
    }

    @Override
    public String getLocalizedLabel(String languageCode) {
        return  "OX9";
    }
}
