/*
 * Sensor block of type id 44 that maps every label to "II?". It uses the generic sensor icon for
 * any board version and reports period 0.
 */
package sensor.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;

public class DefaultSensorModule extends SensorModule {    
	public DefaultSensorModule(ModuleManager moduleManager) {
		super(moduleManager, 44, ModuleFactory.typeNames[44]);
	}

	@Override
	public String getLocalizedLabel(String label) {
		return "II?";
	}
	
    @Override
    public int getIconResId(String boardVersion)
    {
    	return R.drawable.mod_sensor;
    }

	@Override
	public int getPeriod(int typeId) {
		return 0;
	}
}
