/*
 * Sensor block of type id 29 that supplies a two-entry label table, its own icon, a fixed period
 * of 124 and the label code II6.
 */
package sensor.module;

import android.util.SparseArray;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;

public class HeartRateModule extends SensorModule
{
	public static final SparseArray<String> LABELS = new SparseArray<String>();
	/**
	 * Both labels are read from string resources when the class loads, so the host app's context
	 * must be ready before first use. Key 0 is heart rate and key 1 is blood oxygen.
	 */
	static
	{
		LABELS.append(0, AppConfig.getHostApp().getContext().getString(R.string.heart_rate));
		LABELS.append(1, AppConfig.getHostApp().getContext().getString(R.string.blood_oxygen));
	}
	
	public HeartRateModule(ModuleManager moduleManager)
	{
		super(moduleManager, 29, ModuleFactory.typeNames[29]);
	}
	
	@Override
	public String getLocalizedLabel(String label)
	{
		// "tw02" goes to the superclass. All others become "II6".
		if (label.equals("tw02")) return super.getLocalizedLabel(label);
		else return "II6";
	}

    @Override
    public SparseArray<String> getLabelTable()
    {
        return LABELS;
    }
	
    @Override
    public int getIconResId(String label)
    {
    	return R.drawable.mod_ii6;
    }
    
	@Override
	public int getPeriod(int typeId)
	{
		return 124;
	}

}
