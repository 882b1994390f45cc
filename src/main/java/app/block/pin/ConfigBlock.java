/*
 * A block with no pins and a zero port count that carries a variant number, uses a fixed icon and
 * reports "CFG2" as its label on any board but "tw02".
 */
package app.block.pin;

import com.daltavex.bitmaker.R;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ConfigBlock extends BaseBlock {
    protected int variant = 0;

    @Override
    public Set<PinType> getPinTypes() {
        return new HashSet<>();
    }

    public int getVariant() {
        return variant;
    }

    public void setVariant(int variant) {
        this.variant = variant;
    }

    @Override
    public String getLocalizedLabel(String boardName) {
        if (!boardName.equals("tw02")) {
            return "CFG2";
        }
        return super.getLocalizedLabel(boardName);
    }

    @Override
    public String getDescription() {
        // Index 0, variant 2, enabled and high byte 0 give "d0 a,2,1".
        return String.format(Locale.getDefault(), "d0 %s,%d,%d", getSuffix(), variant, getFlags(false));
    }

    protected ConfigBlock(ModuleManager moduleManager, int type, String label) {
        super(moduleManager, type, 0, label);
    }

    public ConfigBlock(ModuleManager moduleManager) {
        // Uses type 0 and the first type name as its name; with zero ports getPortPair returns "".
        super(moduleManager, 0, 0, ModuleFactory.typeNames[0]);
    }

    @Override
    public int getIconResId(String boardName) {
        return R.drawable.mod_cfg2;
    }
}
