/*
 * Describes module type 37 as a one-pin block that reuses the SRV2 icon. The label is "SRV3"
 * except for language code "tw02", which uses the superclass label.
 */
package device.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.OnePinBlock;

public class Srv3Module extends OnePinBlock {

    public Srv3Module(ModuleManager manager) {
        super(manager, 37, ModuleFactory.typeNames[37]);
    }

    @Override
    public String getLocalizedLabel(String languageCode) {
        return languageCode.equals("tw02") ? super.getLocalizedLabel(languageCode) : "SRV3";
    }

    @Override
    public int getIconResId(String languageCode) {
        return R.drawable.mod_srv2;
    }
}
