/*
 * Sensor block of type id 41 with a four-entry label table, the generic sensor icon, period 56,
 * and the label code III for every label, with no "tw02" exception.
 */
package sensor.module;

import android.util.SparseArray;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;

public class ColorSensorModule extends SensorModule
{
	public static final SparseArray<String> LABELS = new SparseArray<String>();
	/**
	 * These labels are literal strings rather than resources, so they stay the same whatever the
	 * device language.
	 */
	static
	{
		LABELS.append(0,"颜色号");
		LABELS.append(1,"颜色值");
		LABELS.append(2,"亮度");
		LABELS.append(3,"色温");
	}
	
	public ColorSensorModule(ModuleManager moduleManager)
	{
		super(moduleManager, 41, ModuleFactory.typeNames[41]);
	}
	
    @Override
    public SparseArray<String> getLabelTable()
    {
        return LABELS;
    }

	@Override
	public String getLocalizedLabel(String label) {
		return "III";
	}
	
    @Override
    public int getIconResId(String label)
    {
    	return R.drawable.mod_sensor;
    }
    
	@Override
	public int getPeriod(int typeId)
	{
		return 56;
	}
}
