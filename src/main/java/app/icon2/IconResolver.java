/*
 * A one-pin block built with index 9 of ModuleFactory.typeNames. Its icon is looked up in
 * ModuleFactory.iconByCode by the block's own label field, and it falls back to mod_out_switch2
 * when that label is empty or has no entry.
 */
package app.icon2;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.OnePinBlock;

public class IconResolver extends OnePinBlock {

    public IconResolver(ModuleManager manager) {
        super(manager, 9, ModuleFactory.typeNames[9]);
    }

    @Override
    public int getIconResId(String label) {
        if (this.label.length() == 0) {
            return R.drawable.mod_out_switch2;
        }

        Integer iconId = ModuleFactory.iconByCode.get(this.label);
        if (iconId != null) {
            return iconId;
        }

        return R.drawable.mod_out_switch2;
    }

}
