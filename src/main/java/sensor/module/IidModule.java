/*
 * Sensor block of type id 22 whose period depends on the type passed in, not on its own id. It
 * also has its own icon and the label code IID.
 */
package sensor.module;

import com.daltavex.bitmaker.R;

import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;

public class IidModule extends SensorModule {
	public IidModule(ModuleManager moduleManager) {
        super(moduleManager, 22, ModuleFactory.typeNames[22]);
    }
	
	@Override
	public int getPeriod(int type) {
		return choosePeriod(type);
	}
	
	@Override
	public String getLocalizedLabel(String label)
	{
		if (label.equals("tw02")) return super.getLocalizedLabel(label);
		else return "IID";
	}
	
	/**
	 * Types up to and including 4 give 90, and larger ones give 91. For example, 3 gives 90, 5
	 * gives 91, and 0 or negatives give 90.
	 */
	public static int choosePeriod(int type) {
		int period;
		if (type <= 4) period = 90;
        else period = 91;
		return period;
	}
	
    @Override
    public int getIconResId(String label)
    {
    	return R.drawable.mod_iid;
    }
    
}
