/*
 * Sensor block of type id 32 with its own icon, a fixed period of 120 and the label code IIC.
 */
package sensor.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;

public class FingerprintModule extends SensorModule
{
	public FingerprintModule(ModuleManager moduleManager)
	{
		super(moduleManager, 32, ModuleFactory.typeNames[32]);
	}
	
	@Override
	public String getLocalizedLabel(String label)
	{
		// "tw02" keeps the superclass text. Every other label is replaced by "IIC".
		if (label.equals("tw02")) return super.getLocalizedLabel(label);
		else return "IIC";
	}

    @Override
    public int getIconResId(String label)
    {
    	return R.drawable.mod_finger_print2;
    }
    
	@Override
	public int getPeriod(int typeId)
	{
		return 120;
	}

}
