/*
 * Describes module type 11 as a two-pin block. Language code "tw02" gives the label "PS01" and the
 * port-expand icon, and any other code gives "OU2" with its own icon.
 */
package device.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.TwoPinBlock;

public class Ou2Module extends TwoPinBlock {

    public Ou2Module(ModuleManager manager) {
        super(manager, 11, ModuleFactory.typeNames[11]);
    }

    @Override
    public int getIconResId(String languageCode) {
        return languageCode.equals("tw02") ? R.drawable.mod_port_expand1 : R.drawable.mod_ou2;
    }

    @Override
    public String getLocalizedLabel(String languageCode) {
        return languageCode.equals("tw02") ? "PS01" : "OU2";
    }
}
