/*
 * Sensor block of type id 17 with its own icon, a fixed period of 125 and the label code II9.
 */
package sensor.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;

public class Ch2oModule extends SensorModule
{
	public Ch2oModule(ModuleManager moduleManager)
	{
		super(moduleManager, 17, ModuleFactory.typeNames[17]);
	}
	
	@Override
	public String getLocalizedLabel(String label)
	{
		// Only "tw02" keeps the superclass text. All other labels map to "II9".
		if (label.equals("tw02")) return super.getLocalizedLabel(label);
		else return "II9";
	}

    @Override
    public int getIconResId(String label)
    {
    	return R.drawable.mod_ch2o_2;
    }
    
	@Override
	public int getPeriod(int typeId)
	{
		return 125;
	}

}
