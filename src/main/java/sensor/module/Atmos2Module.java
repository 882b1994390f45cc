/*
 * Sensor block of type id 21 with its own icon, a fixed period of 40 and the label code II4.
 */
package sensor.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;

public class Atmos2Module extends SensorModule
{
	public Atmos2Module(ModuleManager moduleManager)
	{
		super(moduleManager, 21, ModuleFactory.typeNames[21]);
	}
	
	@Override
	public String getLocalizedLabel(String label)
	{
		// "tw02" falls through to the superclass. Any other label is replaced by "II4".
		if (label.equals("tw02")) return super.getLocalizedLabel(label);
		else return "II4";
	}

    @Override
    public int getIconResId(String label)
    {
    	return R.drawable.mod_atmos2;
    }
    
	@Override
	public int getPeriod(int typeId)
	{
		return 40;
	}
}
