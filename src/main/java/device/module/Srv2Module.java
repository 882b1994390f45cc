/*
 * Describes module type 12 as a one-pin block with a fixed icon. The label is "SRV2" except for
 * language code "tw02", which uses the superclass label.
 */
package device.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.OnePinBlock;

public class Srv2Module extends OnePinBlock {

    public Srv2Module(ModuleManager manager) {
        super(manager, 12, ModuleFactory.typeNames[12]);
    }

    @Override
    public String getLocalizedLabel(String languageCode) {
        return languageCode.equals("tw02") ? super.getLocalizedLabel(languageCode) : "SRV2";
    }

    @Override
    public int getIconResId(String languageCode) {
        return R.drawable.mod_srv2;
    }
}
