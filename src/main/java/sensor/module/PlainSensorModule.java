/*
 * Sensor block of type id 36 with a fixed period of 115 and the label code IIG. It inherits icon
 * handling.
 */
package sensor.module;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;

public class PlainSensorModule extends SensorModule
{
	public PlainSensorModule(ModuleManager moduleManager)
	{
		super(moduleManager, 36, ModuleFactory.typeNames[36]);
	}
	
	@Override
	public String getLocalizedLabel(String label)
	{
		// "tw02" keeps the superclass text. Any other label becomes "IIG".
		if (label.equals("tw02")) return super.getLocalizedLabel(label);
		else return "IIG";
	}

	@Override
	public int getPeriod(int typeId)
	{
		return 115;
	}

}
