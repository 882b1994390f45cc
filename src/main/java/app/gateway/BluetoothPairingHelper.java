/*
 * Calls the pairing methods of a Bluetooth device through reflection on a class the caller passes
 * in: bond, unbond, confirm pairing, and set a PIN. All methods except setPin pass reflection
 * failures on to the caller.
 */
package app.gateway;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * 配对帮助类
 *
 */
public class BluetoothPairingHelper {
	public static boolean createBond(Class btDeviceInstance, BluetoothDevice selectedDevice) throws Exception {
		return (Boolean) btDeviceInstance.getMethod("createBond").invoke(selectedDevice);
	}

	public static boolean removeBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		Method removeBondMethod = btClass.getMethod("removeBond");
		return (Boolean) removeBondMethod.invoke(btDevice);
	}

	public static void setPairingConfirmation(Class<?> btClass, BluetoothDevice device, boolean isConfirm) throws Exception {
		// 确认配对
		Method setPairingConfirmation = btClass.getDeclaredMethod("setPairingConfirmation", boolean.class);
		setPairingConfirmation.invoke(device, isConfirm);
	}

	public static boolean setPin(Class<? extends BluetoothDevice> btClass, BluetoothDevice btDevice, String str) throws Exception {
		try {
			Method setPinMethod = btClass.getDeclaredMethod("setPin", byte[].class); //密码
			// The PIN is converted with the platform default charset. Any exception is printed and
			// reported as false.
			return (Boolean) setPinMethod.invoke(btDevice, new Object[]{str.getBytes()});
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
