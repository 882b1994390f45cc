/*
 * Sensor block of type id 16 with its own icon, a fixed period of 49 and the label code IIE.
 */
package sensor.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;

public class Co2Module extends SensorModule
{
	public Co2Module(ModuleManager moduleManager)
	{
		super(moduleManager, 16, ModuleFactory.typeNames[16]);
	}
	
	@Override
	public String getLocalizedLabel(String label)
	{
		// "tw02" is delegated to the superclass. Every other label yields "IIE".
		if (label.equals("tw02")) return super.getLocalizedLabel(label);
		else return "IIE";
	}

    @Override
    public int getIconResId(String label)
    {
    	return R.drawable.mod_co2_2;
    }
    
	@Override
	public int getPeriod(int typeId)
	{
		return 49;
	}
}
