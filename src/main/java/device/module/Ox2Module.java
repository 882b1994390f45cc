/*
 * Describes module type 14 as a two-pin block whose icon and label switch on language code "tw02".
 */
package device.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.TwoPinBlock;

public class Ox2Module extends TwoPinBlock {

    public Ox2Module(ModuleManager manager) {
        super(manager, 14, ModuleFactory.typeNames[14]);
    }

    @Override
    public int getIconResId(String languageCode) {
        return languageCode.equals("tw02") ? R.drawable.mod_play_voice1 : R.drawable.mod_ox2;
    }

    @Override
    public String getLocalizedLabel(String languageCode) {
        return languageCode.equals("tw02") ? super.getLocalizedLabel(languageCode) : "OX2";
    }

    @Override
    public String getPortPair() {
        // Needs at least two ports. "7,6", "13,12" and "18,19" are reordered to "6,7", "12,13" and
        // "19,18", and other pairs go to the superclass.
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
}
