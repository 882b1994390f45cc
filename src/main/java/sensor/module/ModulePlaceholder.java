/*
 * Sensor block of type id 30 that only fixes its period at 122 and inherits label and icon
 * handling.
 */
package sensor.module;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;

public class ModulePlaceholder extends SensorModule {    
	public ModulePlaceholder(ModuleManager moduleManager) {
        super(moduleManager, 30, ModuleFactory.typeNames[30]);
    }    
	
	@Override
	public int getPeriod(int typeId) {
		return 122;
	}

}
