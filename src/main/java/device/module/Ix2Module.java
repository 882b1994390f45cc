/*
 * Describes module type 45 as a two-pin block with a fixed icon and the label "IX2" for every
 * language code, including "tw02".
 */
package device.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.TwoPinBlock;

public class Ix2Module extends TwoPinBlock {

    public Ix2Module(ModuleManager manager) {
        super(manager, 45, ModuleFactory.typeNames[45]);
    }

    @Override
    public int getIconResId(String languageCode) {
        return R.drawable.mod_ix2;
    }

    @Override
    public String getLocalizedLabel(String languageCode) {
        return "IX2";
    }
}
