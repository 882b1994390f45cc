/*
 * A type 15 config block that shows the VRT2 icon, and the VRT2 label except under tw02, where the
 * parent label applies.
 */
package app.block.pin;

import com.daltavex.bitmaker.R;

import java.util.Locale;

public class VirtualSensor extends ConfigBlock {
    public VirtualSensor(ModuleManager moduleManager) {
        super(moduleManager, 15, ModuleFactory.typeNames[15]);
    }

    @Override
    public String getDescription() {
        // Writes the d0 layout that parse reads back: index letter, variant, then flags.
        return String.format(Locale.getDefault(),"d0 %s,%d,%d", getSuffix(),
                variant, getFlags(true));
    }

    @Override
    public String getLocalizedLabel(String variant) {
        if (variant.equals("tw02")) {
            return super.getLocalizedLabel(variant);
        } else return "VRT2";
    }

    @Override
    public int getIconResId(String variant) {
        return R.drawable.mod_vrt2;
    }
}
