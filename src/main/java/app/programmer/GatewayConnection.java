package app.programmer;

/**
 * Base of a chip programmer that talks over a device link: the STK500 command set and the steps a
 * firmware upload runs. ItemController is the STK500v1 one.
 */
public abstract class GatewayConnection {
    // STK500 commands
    protected static final byte Cmnd_STK_GET_SYNC = 0x30;
    protected static final byte Cmnd_STK_GET_PARM = 0x41;
    protected static final byte Cmnd_STK_SET_DEVICE = 0x42;
    protected static final byte Cmnd_STK_SET_DEVICE_EXT = 0x45;
    protected static final byte Cmnd_STK_ENTER_PROGMODE = 0x50;
    protected static final byte Cmnd_STK_LEAVE_PROGMODE = 0x51;
    protected static final byte Cmnd_STK_LOAD_ADDRESS = 0x55;
    protected static final byte Cmnd_STK_PROG_PAGE = 0x64;
    protected static final byte Cmnd_STK_READ_SIGN = 0x75;
    protected static final byte Sync_CRC_EOP = 0x20;

    // STK500 replies
    protected static final byte Resp_STK_OK = 0x10;
    protected static final byte Resp_STK_FAILED = 0x11;
    protected static final byte Resp_STK_NODEVICE = 0x13;
    protected static final byte Resp_STK_INSYNC = 0x14;
    protected static final byte Resp_STK_NOSYNC = 0x15;

    // STK500 parameters
    protected static final byte Parm_STK_HW_VER = (byte) 0x80;
    protected static final byte Parm_STK_SW_MAJOR = (byte) 0x81;
    protected static final byte Parm_STK_SW_MINOR = (byte) 0x82;

    private FirmwareUploader.UploadListener listener = null;
    private volatile boolean cancelled = false;

    public void setListener(FirmwareUploader.UploadListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the upload as cancelled and tells the listener.
     */
    public void cancel() {
        cancelled = true;
        if (listener != null) {
            listener.onCancelled();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Reports write progress: percent done of a size-byte image.
     */
    protected void dumpProgress(int percent, int size) {
        if (listener != null) {
            listener.onProgress(percent, size);
        }
    }

    public abstract void configure(DeviceUtil part, CodeText memory);

    public abstract int synchronize();

    public abstract int initialize();

    public abstract int readSignature();

    public abstract int pagedWrite();

    public abstract void disable();

    public abstract void close();
}
