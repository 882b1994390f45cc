/*
 * Describes module type 43 as a two-pin block that uses the shared sensor icon and the label "ILC"
 * for every language code.
 */
package device.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.TwoPinBlock;

public class IlcModule extends TwoPinBlock {

    public IlcModule(ModuleManager manager) {
        super(manager, 43, ModuleFactory.typeNames[43]);
    }

    @Override
    public String getPortPair() {
        // Only the pair "7,6" is reordered, to "6,7". Anything else comes from the superclass.
        String port_pair = ports.get(0).getChannelId() + "," + ports.get(1).getChannelId();
        if (port_pair.equals("7,6")) {
            return "6,7";
        }
        return super.getPortPair();
    }

    @Override
    public int getIconResId(String languageCode) {
        return R.drawable.mod_sensor;
    }

    @Override
    public String getLocalizedLabel(String languageCode) {
        return "ILC";
    }
}
