/*
 * Sensor block of type id 31 with its own icon, a fixed period of 121 and the label code II1.
 */
package sensor.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;

public class Ii1Module extends SensorModule
{
	public Ii1Module(ModuleManager moduleManager)
	{
		super(moduleManager, 31, ModuleFactory.typeNames[31]);
	}
	
	@Override
	public String getLocalizedLabel(String label)
	{
		// Only "tw02" keeps the superclass text. Any other label maps to "II1".
		if (label.equals("tw02")) return super.getLocalizedLabel(label);
		else return "II1";
	}
	
    @Override
    public int getIconResId(String label)
    {
    	return R.drawable.mod_ii1;
    }
    
	@Override
	public int getPeriod(int typeId)
	{
		return 121;
	}
}
