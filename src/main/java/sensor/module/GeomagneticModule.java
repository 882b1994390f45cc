/*
 * Sensor block of type id 26 with its own icon, a fixed period of 30 and the label code II2.
 */
package sensor.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;

public class GeomagneticModule extends SensorModule
{
	public GeomagneticModule(ModuleManager moduleManager)
	{
		super(moduleManager, 26, ModuleFactory.typeNames[26]);
	}
	
	@Override
	public String getLocalizedLabel(String label)
	{
		// Only "tw02" is delegated upward. Any other label returns "II2".
		if (label.equals("tw02")) return super.getLocalizedLabel(label);
		else return "II2";
	}

	@Override
    public int getIconResId(String label)
    {
    	return R.drawable.mod_geomagnetic2;
    }
    
	@Override
	public int getPeriod(int typeId)
	{
		return 30;
	}
}
