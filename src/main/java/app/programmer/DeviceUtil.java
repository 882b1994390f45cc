package app.programmer;

/**
 * Description of a target chip for the STK500 programmer: signature, device code, SET_DEVICE
 * flags and the flash and EEPROM geometry.
 */
public class DeviceUtil {

    /**
     * One SET_DEVICE flag value.
     */
    public static class Setting {
        public final int value;

        public Setting(int value) {
            this.value = value;
        }
    }

    /**
     * One memory of the chip as the programmer sees it.
     */
    public static class Memory {
        public final int size;
        public final int pageSize;
        public final boolean paged;
        public final int pollValue1;
        public final int pollValue2;

        public Memory(int size, int pageSize, boolean paged, int pollValue1, int pollValue2) {
            this.size = size;
            this.pageSize = pageSize;
            this.paged = paged;
            this.pollValue1 = pollValue1;
            this.pollValue2 = pollValue2;
        }
    }

    public final String name;
    public final byte[] signature;
    public final byte devCode;
    public final Setting config;
    public final Setting programMode;
    public final Setting pollingMode;
    public final Setting selfTimedMode;
    public final Setting lockBytes;
    public final Memory flash;
    public final Memory eeprom;
    public final byte pagel;
    public final byte bs2;
    private final int hardwareVersion;

    public DeviceUtil(String name, byte[] signature, byte devCode, int config, int programMode,
                      int pollingMode, int selfTimedMode, int lockBytes, Memory flash, Memory eeprom,
                      byte pagel, byte bs2, int hardwareVersion) {
        this.name = name;
        this.signature = signature;
        this.devCode = devCode;
        this.config = new Setting(config);
        this.programMode = new Setting(programMode);
        this.pollingMode = new Setting(pollingMode);
        this.selfTimedMode = new Setting(selfTimedMode);
        this.lockBytes = new Setting(lockBytes);
        this.flash = flash;
        this.eeprom = eeprom;
        this.pagel = pagel;
        this.bs2 = bs2;
        this.hardwareVersion = hardwareVersion;
    }

    /**
     * ATmega328P with a serial bootloader (the board's main chip).
     */
    public static DeviceUtil atmega328p() {
        return new DeviceUtil("ATmega328P", new byte[]{0x1E, (byte) 0x95, 0x0F}, (byte) 0x86,
                0x00, 0x01, 0x02, 0x04, 0x08,
                new Memory(32768, 128, true, 0xFF, 0xFF),
                new Memory(1024, 4, false, 0xFF, 0xFF),
                (byte) 0xD7, (byte) 0xC2, -1);
    }

    /**
     * -1 accepts any programmer hardware version.
     */
    public int getHardwareVersion() {
        return hardwareVersion;
    }

    /**
     * Flash over 64 KiB needs the extended page-write command.
     */
    public boolean isFlash16() {
        return flash.size > 65536;
    }
}
