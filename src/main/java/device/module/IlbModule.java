/*
 * Describes module type 39 as a two-pin block. The label is "ILB" unless the language code is
 * "tw02", and the icon is fixed.
 */
package device.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.TwoPinBlock;

public class IlbModule extends TwoPinBlock {

    public IlbModule(ModuleManager manager) {
        super(manager, 39, ModuleFactory.typeNames[39]);
    }

    @Override
    public String getLocalizedLabel(String languageCode) {
        return languageCode.equals("tw02") ? super.getLocalizedLabel(languageCode) : "ILB";
    }

    @Override
    public String getPortPair() {
        // Needs at least two ports. The pairs "7,6", "13,12" and "18,19" are reordered to "6,7",
        // "12,13" and "19,18", and any other pair is left to the superclass.
        String port_pair = ports.get(0).getChannelId() + "," + ports.get(1).getChannelId();
        if (port_pair.equals("7,6")) {
            return "6,7";
        } else if (port_pair.equals("13,12")) {
            return "12,13";
        } else if (port_pair.equals("18,19")) {
            return "19,18";
        }
        return super.getPortPair();
    }

    @Override
    public int getIconResId(String languageCode) {
        return R.drawable.mod_ilb;
    }

}
