/*
 * Sensor block of type id 20 with its own icon, a fixed period of 56 and the label code II3.
 */
package sensor.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;

public class UvModule extends SensorModule
{

	public UvModule(ModuleManager moduleManager)
	{
		super(moduleManager, 20, ModuleFactory.typeNames[20]);
	}

	@Override
	public String getLocalizedLabel(String label)
	{
		// Only "tw02" keeps the superclass text. All other labels map to "II3".
		if (label.equals("tw02")) return super.getLocalizedLabel(label);
		else return "II3";
	}

    @Override
    public int getIconResId(String label)
    {
    	return R.drawable.mod_uv2;
    }
    
	@Override
	public int getPeriod(int typeId)
	{
		return 56;
	}
}
