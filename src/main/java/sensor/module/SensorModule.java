/*
 * Common base for the sensor blocks. Each passes its type id and label to BaseBlock with 2 as the
 * third argument, declares the SDA and SCL pin types, and describes itself as an i2c line.
 */
package sensor.module;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.block.pin.BaseBlock;
import app.block.pin.ModuleManager;
import app.block.pin.PinType;

public abstract class SensorModule extends BaseBlock
{
	public SensorModule(ModuleManager moduleManager, int typeId, String label)
	{
		super(moduleManager, typeId, 2, label);
	}
	
	@Override
	public Set<PinType> getPinTypes()
	{
		Set<PinType> keys = new HashSet<PinType>();
		keys.add(PinType.PIN_TYPE_SDA);
		keys.add(PinType.PIN_TYPE_SCL);
		return keys;
	}

	@Override
	public String getDescription()
	{
		// Type id 21 with suffix b, config 35 and flags 1 would produce "i2c 21,b,35,1".
		return String.format(Locale.getDefault(), "i2c %d,%s,%d,%d",getTypeId(), getSuffix(), getConfig(), getFlags(false));
	}

	/**
	 * Each subclass returns its polling period for a given type id.
	 */
	public abstract int getPeriod(int typeId);
}
