/*
 * Sensor block of type id 19 with its own icon, a fixed period of 123 and the label code II0.
 */
package sensor.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;

public class Pm25Module extends SensorModule
{
	public Pm25Module(ModuleManager moduleManager)
	{
		super(moduleManager, 19, ModuleFactory.typeNames[19]);
	}
	
	@Override
	public String getLocalizedLabel(String label)
	{
		// Only "tw02" reaches the superclass. Every other label yields "II0".
		if (label.equals("tw02")) return super.getLocalizedLabel(label);
		else return "II0";
	}
	
    @Override
    public int getIconResId(String label)
    {
    	return R.drawable.mod_pm25_2;
    }
    
	@Override
	public int getPeriod(int typeId)
	{
		return 123;
	}
}
