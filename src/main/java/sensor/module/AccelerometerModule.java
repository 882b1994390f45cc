/*
 * Sensor block of type id 27 that supplies a four-entry label table, its own icon and a fixed
 * period of 104.
 */
package sensor.module;

import android.util.SparseArray;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;

public class AccelerometerModule extends SensorModule
{
	public static final SparseArray<String> LABELS = new SparseArray<String>();
	/**
	 * Labels are read from string resources once, when the class loads, so the host app's context
	 * must already exist by then. Keys 0 to 3 use the amplitude, x, y and z strings.
	 */
	static
	{
		LABELS.append(0, AppConfig.getHostApp().getContext().getString(R.string.acc_amplitude));
		LABELS.append(1, AppConfig.getHostApp().getContext().getString(R.string.acc_x));
		LABELS.append(2, AppConfig.getHostApp().getContext().getString(R.string.acc_y));
		LABELS.append(3, AppConfig.getHostApp().getContext().getString(R.string.acc_z));
	}
	
	public AccelerometerModule(ModuleManager moduleManager)
	{
		super(moduleManager, 27, ModuleFactory.typeNames[27]);
	}
	
	@Override
	public String getLocalizedLabel(String label)
	{
		// Only "tw02" gets the superclass text. Every other label becomes "IIG".
		if (label.equals("tw02")) return super.getLocalizedLabel(label);
		else return "IIG";
	}

    @Override
    public SparseArray<String> getLabelTable()
    {
        return LABELS;
    }
	
    @Override
    public int getIconResId(String label)
    {
    	return R.drawable.mod_iig;
    }
    
	@Override
	public int getPeriod(int typeId)
	{
		return 104;
	}

}
