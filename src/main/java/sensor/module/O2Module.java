/*
 * Sensor block of type id 18 with its own icon, a fixed period of 126 and the label code IIF.
 */
package sensor.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;

public class O2Module extends SensorModule
{
	public O2Module(ModuleManager moduleManager)
	{
		super(moduleManager, 18, ModuleFactory.typeNames[18]);
	}
	
	@Override
	public String getLocalizedLabel(String label)
	{
		// Only "tw02" is delegated upward. Other labels return "IIF".
		if (label.equals("tw02")) return super.getLocalizedLabel(label);
		else return "IIF";
	}
	
    @Override
    public int getIconResId(String label)
    {
    	return R.drawable.mod_o2_2;
    }
    
	@Override
	public int getPeriod(int typeId)
	{
		return 126;
	}
}
