/*
 * Sensor block of type id 7 with its own icon, a fixed period of 35 and the label code II5.
 */
package sensor.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;

public class Ii5Module extends SensorModule
{
	public Ii5Module(ModuleManager moduleManager)
	{
		super(moduleManager, 7, ModuleFactory.typeNames[7]);
	}
	
	@Override
	public String getLocalizedLabel(String label)
	{
		// "tw02" is passed to the superclass. Every other label becomes "II5".
		if (label.equals("tw02")) return super.getLocalizedLabel(label);
		else return "II5";
	}
	
    @Override
    public int getIconResId(String label)
    {
    	return R.drawable.mod_ii5;
    }

	@Override
	public int getPeriod(int typeId)
	{
		return 35;
	}
}
