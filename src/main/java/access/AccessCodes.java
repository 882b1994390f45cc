package access;

/**
 * Access codes for the offline lock of a Bluetooth module: the code printed with a module is
 * derived from its device id by the maker. That derivation is not part of this program, so no
 * code is known here and no entered code is accepted; the lock check stays in force.
 */
public class AccessCodes {

    /** The access code for the device id, or null when it cannot be derived here. */
    public static String forDeviceId(int deviceId) {
        return null;
    }
}
