/*
 * Sensor block of type id 8 with its own icon, a fixed period of 15 and the label code II7.
 */
package sensor.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;

/**
 * RFID
 */
public class RfidModule extends SensorModule
{

	public RfidModule(ModuleManager moduleManager)
	{
		super(moduleManager, 8, ModuleFactory.typeNames[8]);
	}

	@Override
	public String getLocalizedLabel(String label)
	{
		// "tw02" goes to the superclass. Other labels are replaced by "II7".
		if (label.equals("tw02")) return super.getLocalizedLabel(label);
		else return "II7";
	}

    @Override
    public int getIconResId(String label)
    {
    	return R.drawable.mod_rfid2;
    }
    
	@Override
	public int getPeriod(int typeId)
	{
		return 15;
	}
}
