/*
 * Sensor block of type id 33 with its own icon, a fixed period of 119 and the label code IIA.
 */
package sensor.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;

public class DirtyModule extends SensorModule
{
	public DirtyModule(ModuleManager moduleManager)
	{
		super(moduleManager, 33, ModuleFactory.typeNames[33]);
	}
	
	@Override
	public String getLocalizedLabel(String label)
	{
		// Only "tw02" reaches the superclass. Other labels become "IIA".
		if (label.equals("tw02")) return super.getLocalizedLabel(label);
		else return "IIA";
	}
	
    @Override
    public int getIconResId(String label)
    {
    	return R.drawable.mod_dirty2;
    }
    
	@Override
	public int getPeriod(int typeId)
	{
		return 119;
	}

}
