/*
 * Describes module type 40 as a two-pin block. It has a label table of two app strings under keys
 * 0 and 1, the label "CX6" except for language code "tw02", which uses the superclass label, and a
 * fixed icon.
 */
package device.module;

import android.util.SparseArray;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.TwoPinBlock;

public class Cx6Module extends TwoPinBlock {

    public static final SparseArray<String> labels = new SparseArray<>();

    static {
        // Runs when the class is first loaded, so the host app context from AppConfig must already
        // be available then.
        labels.append(0, AppConfig.getHostApp().getContext().getString(R.string.radio_freq));
        labels.append(1, AppConfig.getHostApp().getContext().getString(R.string.radio_volume));
    }

    public Cx6Module(ModuleManager manager) {
        super(manager, 40, ModuleFactory.typeNames[40]);
    }

    @Override
    public String getLocalizedLabel(String languageCode) {
        return languageCode.equals("tw02") ? super.getLocalizedLabel(languageCode) : "CX6";
    }

    @Override
    public SparseArray<String> getLabelTable() {
        return labels;
    }

    @Override
    public int getIconResId(String languageCode) {
        return R.drawable.mod_cx6;
    }

}
