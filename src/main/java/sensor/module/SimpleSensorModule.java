/*
 * Sensor block of type id 34 with a fixed period of 118 that inherits label and icon handling.
 */
package sensor.module;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;

public class SimpleSensorModule extends SensorModule
{
	public SimpleSensorModule(ModuleManager moduleManager)
	{
		super(moduleManager, 34, ModuleFactory.typeNames[34]);
	}
	
	@Override
	public int getPeriod(int typeId)
	{
		return 118;
	}

}
