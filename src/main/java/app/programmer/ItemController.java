/*
 * Drives a chip programmer over a pair of byte streams using the STK500-style command set named in
 * its log messages. Each request is a command byte, its arguments and an end byte, and the device
 * answers with an in-sync byte, optional data and a status byte. send writes every request and
 * receive reads every reply, polling the input with a one-second inactivity timeout. Most commands
 * share one retry loop that calls getSync after a not-in-sync reply. configure must supply the
 * part and memory before initialize, readSignature or pagedWrite use them; initialize ends by
 * entering programming mode and disable leaves it.
 */
package app.programmer;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Holds the two streams plus the configured part and memory for one programmer link; no method
 * synchronizes, so concurrent calls would interleave bytes on the shared streams.
 */
public class ItemController extends GatewayConnection {
    private static final String TAG = "h";

    //调试
    private static final boolean DEBUG_SEND = false;
    /**
     * These flags and DEBUG_SEND gate hex logging of sent, received, drained and dumped bytes;
     * being static final false, the guarded logging never runs unless they are edited.
     */
    private static final boolean DEBUG_RECV = false;
    private static final boolean DEBUG_DRAIN = false;
    private static final boolean DEBUG_BUFFER = false;

    private InputStream input = null;
    private OutputStream output = null;

    /**
     * Target chip description read by initialize and readSignature; set only by configure, so it
     * is null until then.
     */
    DeviceUtil part;//目标芯片
    /**
     * Image that pagedWrite sends; its type string picks flash or eeprom, and its data array holds
     * the bytes.
     */
    CodeText memory;//目标行列



    /**
     * The streams are stored as given; nothing here opens them and close releases nothing, so the
     * caller owns their lifetime.
     */
    public ItemController(InputStream in, OutputStream out){
        this.input = in;
        this.output = out;
    }



    //排空所有剩余的数据
    private int drain() throws IOException {
        // Reads and discards one byte whenever one is available, for a fixed span of about 1000 ms
        // no matter what arrives, so each call blocks about a second; the result is the last
        // read's count, or 0 if no byte came.
        byte[] buf = new byte[1];
        long start = System.currentTimeMillis();
        int rc = 0;
        do{
            if(input.available() > 0){
                rc = input.read(buf);
            }
            if(rc > 0){
                if(DEBUG_DRAIN){
                    Log.d(TAG, "drain(" + rc + ") : " + toHex(buf[0]));
                }
            }
        }while((System.currentTimeMillis()-start)<=1000);
        return rc;
    }

    /**
     * Prints the whole array length, including unused trailing bytes, and only when DEBUG_BUFFER
     * is on.
     */
    private void dumpBuffer(byte[] buf){
        if(DEBUG_BUFFER){
            Log.e(TAG, "buffer(" + buf.length + ") : " + toHexString(buf, buf.length));
        }
    }

    /**
     * Asks for one parameter byte; on success stores it as 0..255 in result[0] and returns 0,
     * otherwise -1 for timeout or lost sync, -2 for a first byte other than in-sync, -3 for a
     * failed or unexpected status, leaving result untouched.
     */
    private int getParm(byte c, int[] result) throws IOException {
        byte[] buf = new byte[16];
        int tries = 0;
        boolean continueLoop = true;
        // The request is rebuilt each pass because receive overwrites buf[0]; tries is bumped
        // before the check, so the 34th not-in-sync reply gives up after 33 getSync calls.
        while(continueLoop){
            tries++;
            buf[0] = Cmnd_STK_GET_PARM;
            buf[1] = c;
            buf[2] = Sync_CRC_EOP;

            send(buf, 3);

            if(receive(buf, 1)<0){
                return -1;
            }
            if(buf[0] == Resp_STK_NOSYNC){
                if(tries>33){
                    Log.e(TAG, "STK500.getparm(): can't get into sync\n");
                    return -1;
                }
                if(getSync()<0){
                    return -1;
                }
                continueLoop = true;
            }else{
                continueLoop = false;
            }
        }
        if(buf[0] != Resp_STK_INSYNC){
            Log.e(TAG, "STK500.getparm(): (a) protocol error, expect=" + toHex(Resp_STK_INSYNC) + ", resp=" + toHex(buf[0]));
            return -2;
        }
        if(receive(buf, 1)<0){
            return -1;
        }
        // Masking turns a signed byte such as -112 into 144.
        int which = ((int) buf[0]) & 0x000000FF;
        if(receive(buf, 1)<0){
            return -1;
        }
        if(buf[0] == Resp_STK_FAILED){
            Log.e(TAG, "STK500.getparm(): parameter " + toHex((byte)which) + " failed");
            return -3;
        }
        if(buf[0] != Resp_STK_OK){
            Log.e(TAG, "STK500.getparm(): (a) protocol error, expect=" + toHex(Resp_STK_INSYNC) + ", resp=" + toHex(buf[0]));
            return -3;
        }
        result[0] = which;
        return 0;
    }

    //同步
    private int getSync() throws IOException {
        // Sends the sync request three times, draining for about a second after each of the first
        // two so stale and repeated replies are thrown away; only the third reply is checked and
        // must be in-sync then OK for 0, otherwise -1.
        byte[] buf = new byte[32];
        byte[] resp = new byte[32];
        buf[0] = Cmnd_STK_GET_SYNC;
        buf[1] = Sync_CRC_EOP;

        send(buf, 2);
        drain();

        send(buf, 2);
        drain();

        send(buf, 2);

        if(receive(resp, 1) < 0){
            return -1;
        }
        if(resp[0] != Resp_STK_INSYNC){
            Log.e(TAG, "STK500.getsync(): not in sync: resp=" + toHex(resp[0]));
            // Drains after a bad first byte so leftover reply bytes are not read as the answer to
            // the next command.
            drain();
            return -1;
        }
        if(receive(resp, 1)<0){
            return -1;
        }
        if(resp[0] != Resp_STK_OK){
            Log.e(TAG, "STK500.getsync(): can't communicate with device: resp=" + toHex(resp[0]));
            return -1;
        }
        return 0;
    }

    /**
     * True when the cnt bytes from start are all 0xFF; cnt of 0 gives true, and the caller must
     * keep start+cnt inside buf.
     */
    private boolean isAllFF(int start, int cnt, byte[] buf){
        boolean allff = true;
        for(int i = 0; i < cnt; i++){
            if(buf[start+i] != (byte)0xFF){
                allff = false;
                break;
            }
        }
        return allff;
    }

    /**
     * Sends the address low byte first, so 0x1234 goes out as 0x34 then 0x12 and bits above 16 are
     * dropped; uses the shared resync retry and turns each IOException into -1, returning 0 only
     * for in-sync followed by OK.
     */
    private int loadAddress(int addr){
        byte[] buf = new byte[16];
        int tries = 0;
        boolean continueLoop = true;
        while(continueLoop){
            tries++;
            buf[0] = Cmnd_STK_LOAD_ADDRESS;
            buf[1] = (byte)(addr & 0x00FF);
            buf[2] = (byte)((addr >> 8)&0x00FF);
            buf[3] = Sync_CRC_EOP;
            try {
                send(buf, 4);
                if(receive(buf, 1)<0){
                    return -1;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }

            if(buf[0] == Resp_STK_NOSYNC){
                // attempt to get back "into sync" of no response
                if(tries>33){
                    Log.e(TAG, "STK500.loadaddr(): can't get into sync");
                    return -1;
                }
                try {
                    if(getSync()<0){
                        return -1;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }
                continueLoop = true;
            }else{
                if(buf[0] != Resp_STK_INSYNC){
                    Log.e(TAG, "STK500.loadaddr(): (a) protocol error, expect=" + toHex(Resp_STK_INSYNC) + ", resp=" + toHex(buf[0]));
                    return -1;
                }
                continueLoop = false;//ok
            }
        }
        try {
            if(receive(buf, 1)<0){
                return -1;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        if(buf[0] != Resp_STK_OK){
            Log.e(TAG, "STK500.loadaddr(): (b) protocol error, expect=" + toHex(Resp_STK_INSYNC) + ", resp=" + toHex(buf[0]));
            return -1;
        }
        return 0;
    }

    /**
     * Enters programming mode with the same resync retry; 0 only for an OK status, while
     * no-device, failed and unknown statuses are logged and give -1.
     */
    private int programEnable(){
        byte[] buf = new byte[16];
        int tries = 0;
        boolean continueLoop = true;
        while (continueLoop){
            tries++;
            buf[0] = Cmnd_STK_ENTER_PROGMODE;
            buf[1] = Sync_CRC_EOP;
            try {
                send(buf, 2);
                if(receive(buf, 1) < 0){
                    return -1;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }

            if(buf[0] == Resp_STK_NOSYNC){
                // attempt to get back "into sync" of no response
                if(tries > 33){
                    Log.e(TAG, "STK500.program_enable(): can't get into sync");
                    return -1;
                }
                try {
                    if(getSync()<0){
                        return -1;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }
                continueLoop = true;
            }else{
                if(buf[0] != Resp_STK_INSYNC){
                    Log.e(TAG, "STK500.program_enable(): protocol error, expect=" + toHex(Resp_STK_INSYNC) + ", resp=" + toHex(buf[0]));
                    return -1;
                }
                continueLoop = false;
            }
        }
        try {
            if(receive(buf, 1) <0){
                return -1;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        if(buf[0] == Resp_STK_OK){
            return 0;
        }
        if(buf[0] == Resp_STK_NODEVICE){
            Log.e(TAG, "STK500.program_enable(): no device");
            return -1;
        }
        if(buf[0] == Resp_STK_FAILED){
            Log.e(TAG, "STK500.program_enable(): failed to enter programming mode");
            return -1;
        }
        Log.e(TAG, "STK500.program_enable(): unknown response=" + toHex(buf[0]));
        return -1;
    }

    private int receive(byte[] buf, int sz) throws IOException {
        // Polls available() and copies each read into buf until at least sz bytes arrived; the
        // timer restarts whenever data comes, so it fails after a second of silence rather than a
        // second overall.
        long timerStart = System.currentTimeMillis();
        byte[] recv = new byte[sz];
        int total = 0;
        int rc = 0;
        do{
            rc = 0;
            // available() is checked without blocking, so the loop spins without sleeping while
            // waiting.
            if(input.available() > 0){
                rc = input.read(recv);
            }

            if(rc > 0){
                System.arraycopy(recv, 0, buf, total, rc);
                total += rc;
                timerStart = System.currentTimeMillis();
                if(DEBUG_RECV){
                    Log.d(TAG, "recv(" + rc + ") : " + toHexString(buf, total));
                }
            }
            if(total >= sz){
                break;
            }
        }while((System.currentTimeMillis() - timerStart) <= 1000);
        // A short reply gives -1; success returns the count of the final read rather than the
        // total, so callers only test for a negative value.
        if(total < sz){
            Log.e(TAG, "recv timeout.");
            return -1;
        }
        return rc;
    }

    private int send(byte[] buf, int sz) throws IOException {
        // Flushing pushes the command out before the matching receive starts its timer.
        output.write(buf, 0, sz);
        output.flush();
        if(DEBUG_SEND && sz > 0){
            StringBuilder b = new StringBuilder();
            for(int i = 0; i < sz; i++){
                b.append(toHex(buf[i]));
                b.append(" ");
            }
            Log.d(TAG, "send(" + sz + ") : " + b);
        }
        return sz;
    }

    /**
     * Sends the extended command with size bytes copied from parms at index 0 between the command
     * byte and the end byte, so size can be at most 14 in the 16-byte buffer; parms is recopied
     * each pass because the reply overwrites buf.
     */
    private int setExtendedParams(int size, byte[] parms){
        byte[] buf = new byte[16];
        int tries = 0;
        boolean continueLoop = true;
        while(continueLoop){
            tries++;
            buf[0] = Cmnd_STK_SET_DEVICE_EXT;
            System.arraycopy(parms, 0, buf, 1, size);
            buf[1+size] = Sync_CRC_EOP;
            try {
                send(buf, 1+size+1);
                if(receive(buf, 1) < 0){
                    return -1;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }

            if(buf[0] == Resp_STK_NOSYNC){
                if(tries>33){
                    Log.e(TAG, "STK500.set_extended_parms(): can't get into sync");
                    return -1;
                }
                try {
                    if(getSync() < 0){
                        return -1;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }
                continueLoop = true;
            }else{
                if(buf[0] != Resp_STK_INSYNC){
                    Log.e(TAG, "STK500.set_extended_parms(): protocol error, expect=" + toHex(Resp_STK_INSYNC) + ", resp=" + toHex(buf[0]));
                    return -1;
                }
                continueLoop = false;
            }
        }
        try {
            if(receive(buf, 1) < 0){
                return -1;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        if(buf[0] == Resp_STK_OK){
            return 0;
        }
        if(buf[0] == Resp_STK_NODEVICE){
            Log.e(TAG, "STK500_set_extended_parms(): no device");
            return -1;
        }
        if(buf[0] == Resp_STK_FAILED){
            Log.e(TAG, "STK500.set_extended_parms(): failed to set extended device programming parameters");
            return -1;
        }
        Log.e(TAG, "STK500.set_extended_parms(): unknown response=" + toHex(buf[0]));
        return -1;
    }

    private String toHex(byte oneB){
        // For a negative byte %02x prints its unsigned value, so -1 shows as 0xff.
        return String.format("0x%02x", oneB);
    }

    /**
     * Lists the first length bytes, each followed by a space.
     */
    private String toHexString(byte[] buf, int length){
        StringBuilder b = new StringBuilder();
        for(int i = 0; i < length; i++){
            String s = String.format("0x%02x ", buf[i]);
            b.append(s);
        }
        return b.toString();
    }

    @Override
    public int readSignature(){
        // Expects five bytes in one reply: in-sync, three signature bytes and OK; unlike the other
        // commands it does not resync, returning -1 for not-in-sync or timeout, -2 for another
        // first byte, -3 for a bad last byte.
        byte[] buf = new byte[32];

        buf[0] = Cmnd_STK_READ_SIGN;
        buf[1] = Sync_CRC_EOP;
        try {
            send(buf, 2);
            if(receive(buf, 5) < 0){
                return -1;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        if(buf[0] == Resp_STK_NOSYNC){
            Log.e(TAG, "STK500.cmd(): programmer is out of sync");
            dumpBuffer(buf);
            return -1;
        }
        if(buf[0] != Resp_STK_INSYNC){
            Log.e(TAG, "STK500.read_sig_bytes(): (a) protocol error, expect=" + toHex(Resp_STK_INSYNC) + ", resp=" + toHex(buf[0]));
            dumpBuffer(buf);
            return -2;
        }
        if(buf[4] != Resp_STK_OK){
            Log.e(TAG, "STK500.read_sig_bytes(): (a) protocol error, expect=" + toHex(Resp_STK_OK) + ", resp=" + toHex(buf[4]));
            dumpBuffer(buf);
            return -3;
        }

        // The three reply bytes at positions 1 to 3 must equal part.signature in order, else -4; a
        // match gives 0.
        byte[] signature = part.signature;
        if(signature[0] != buf[1] || signature[1] != buf[2] || signature[2] != buf[3]){
            return -4;//检测和连接设备的ID
        }
        return 0;
    }

    @Override
    public void disable(){
        // Leaves programming mode with the same resync retry; it returns nothing, so every failure
        // is only logged and the caller cannot tell it from success.
        byte[] buf = new byte[16];

        int tries = 0;
        boolean continueLoop = true;
        while(continueLoop){
            tries++;
            buf[0] = Cmnd_STK_LEAVE_PROGMODE;
            buf[1] = Sync_CRC_EOP;
            try {
                send(buf, 2);
                if(receive(buf, 1)<0){
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            if(buf[0] == Resp_STK_NOSYNC){
                // attempt to get back "into sync" of no response
                if(tries>33){
                    Log.e(TAG, "STK500.disable(): can't get into sync");
                    return;
                }
                try {
                    if(getSync() < 0){
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                continueLoop = true;
            }else {
                if(buf[0] != Resp_STK_INSYNC){
                    Log.e(TAG, "STK500.disable(): protocol error, expect=" + toHex(Resp_STK_INSYNC) + ", resp=" + toHex(buf[0]));
                    return;
                }
                continueLoop = false;
            }
        }
        try {
            if(receive(buf, 1)<0){
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if(buf[0] == Resp_STK_OK){
            Log.d(TAG, "disable OK");
            return;
        }
        if(buf[0] == Resp_STK_NODEVICE){
            Log.e(TAG, "STK500.disable(): no device");
            return;
        }
        Log.e(TAG, "STK500.disable(): unknown response=" + toHex(buf[0]));
    }

    /**
     * 初始化芯片
     */
    @Override
    public int initialize(){
        // Reads the hardware version and firmware major and minor, checks the version, sends the
        // 22-byte device description and optional extended parameters, then returns
        // programEnable's result; communication failures give -1 and a version mismatch -8.
        byte[] buf = new byte[32];
        int[] hwResult = {0};
        int[] majorResult = {0};
        int[] minorResult = {0};
        int extparms = 0;
        int tries = 0;
        int hardwareVersion = 0;
        int majorFwVer = 0;
        int minorFwVer = 0;

        try {
            // The || chain stops at the first failing query.
            if(getParm(Parm_STK_HW_VER, hwResult) < 0
                    || getParm(Parm_STK_SW_MAJOR, majorResult) < 0
                    || getParm(Parm_STK_SW_MINOR, minorResult) < 0){
                return -1;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        hardwareVersion = hwResult[0];
        majorFwVer = majorResult[0];
        minorFwVer = minorResult[0];
        // A part hardware version of -1 accepts any programmer; otherwise the low byte must match,
        // so part 2 against a reply of 3 returns -8 before anything is configured.
        if(((hardwareVersion & 0x000000FF) != part.getHardwareVersion()) && (part.getHardwareVersion()!=-1)){
            return -8;
        }

        // Firmware newer than 1.10 gets four extended bytes: 1.11 or 2.0 choose 4, while 1.10 or
        // 0.9 choose 3.
        if(majorFwVer > 1 || (majorFwVer==1 && minorFwVer>10)){
            extparms = 4;
        }else{
            extparms = 3;
        }
        boolean continueLoop = true;
        while(continueLoop){
            tries++;

            // Clearing is needed each pass because receive overwrote buf[0], and bytes 13 and 14
            // must read zero when flash is not paged.
            Arrays.fill(buf, (byte)0);
            buf[0] = Cmnd_STK_SET_DEVICE;
            buf[1] = part.devCode;
            buf[2] = 0;
            buf[3] = 0;
            buf[4] = 1;
            buf[5] = 1;
            buf[6] = 1;
            buf[7] = (byte) part.config.value;
            buf[8] = 0;
            // The four mode values are added into one byte, wrapping at the byte cast if the sum
            // exceeds 255.
            buf[8] += (byte) part.programMode.value;
            buf[8] += (byte) part.pollingMode.value;
            buf[8] += (byte) part.selfTimedMode.value;
            buf[8] += (byte) part.lockBytes.value;
            buf[9] = (byte) part.flash.pollValue1;
            buf[10] = (byte) part.flash.pollValue2;
            if(part.flash.paged){
                // Flash page size goes big-endian in bytes 13 and 14, so 128 becomes 0x00, 0x80.
                int altCount = part.flash.pageSize;
                buf[13] = (byte)(altCount >> 8 & 0xFF);
                buf[14] = (byte)(altCount & 0xFF);
            }
            // pageSize here holds the whole flash size, sent as four big-endian bytes: 32768
            // becomes 00 00 80 00.
            int pageSize = part.flash.size;
            buf[17] = (byte)((pageSize >> 24) & 0xFF);
            buf[18] = (byte)((pageSize >> 16) & 0xFF);
            buf[19] = (byte)((pageSize >> 8) & 0xFF);
            buf[20] = (byte)(pageSize & 0xFF);
            buf[11] = (byte)part.eeprom.pollValue1;
            buf[12] = (byte)part.eeprom.pollValue2;
            int eepromSize = part.eeprom.size;
            // EEPROM size takes two big-endian bytes, 1024 becoming 0x04, 0x00; higher bits are
            // dropped.
            buf[15] = (byte)((eepromSize >> 8) & 0xFF);
            buf[16] = (byte)(eepromSize & 0xFF);
            buf[21] = Sync_CRC_EOP;

            try {
                send(buf, 22);
                if(receive(buf, 1) < 0){
                    return -1;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }

            // Logs every not-in-sync reply, resyncs and resends, and after the 34th gives -1 with
            // no further message.
            if(buf[0] == Resp_STK_NOSYNC){
                Log.e(TAG, "STK500.initialize(): programmer not in sync, resp=" + toHex(buf[0]));
                if(tries>33){
                    return -1;
                }
                try {
                    if(getSync()<0){
                        return -1;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }
                continueLoop = true;
            }else{
                if(buf[0] != Resp_STK_INSYNC){
                    Log.e(TAG, "STK500.initialize(): (a) protocol error, expect=" + toHex(Resp_STK_INSYNC) + ", resp=" +toHex(buf[0]));
                    return -1;
                }
                try {
                    if(receive(buf, 1)<0){
                        return -1;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }

                if(buf[0] != Resp_STK_OK){
                    Log.e(TAG, "STK500.initialize(): (b) protocol error, expect=" + toHex(Resp_STK_OK) + ", resp=" +toHex(buf[0]));
                    return -1;
                }
                continueLoop = false;
            }
        }

        if(0 != extparms){
            // Extended parameters go out only when pagel and bs2 are both nonzero; otherwise a
            // message is logged and setup continues to programming mode.
            if(part.pagel!=0 && part.bs2!=0){
                // buf[0] carries the block's own length: with four extended bytes the block is 5,
                // EEPROM page size, pagel, bs2, 0; with three it is 4, page size, pagel, bs2, and
                // the page size is cut to one byte.
                int cmdlen = extparms+1;
                buf[0] = (byte) cmdlen;
                buf[1] = (byte) part.eeprom.pageSize;
                buf[2] = part.pagel;
                buf[3] = part.bs2;
                if(4 == extparms){
                    buf[4] = 0;
                }
                if(setExtendedParams(cmdlen, buf) != 0){
                    Log.e(TAG, "STK500.initialize(): failed");
                    return -1;
                }
            }else{
                Log.e (TAG, "please define PAGEL and BS2 signals in the configuration file for part " + part.name);
            }
        }
        // Programming mode is entered last, after the device description has been accepted.
        return programEnable();
    }

    /**
     * 同步
     */
    @Override
    public int synchronize(){
        // Discards pending input for about a second and then runs getSync, so with its own two
        // drains the call takes at least three seconds; 0 on sync, -1 otherwise.
        int rc = 0;
        try {
            drain();
            rc = getSync();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        if(rc<0){
            return -1;
        }
        return 0;
    }

    /**
     * 写入
     */
    @Override
    public int pagedWrite(){
        // Writes memory.data page by page, each page a load-address exchange followed by a
        // program-page exchange; returns the data length on success, 0 after an interrupt, and -1
        // comms, -2 unknown type, -3 sync lost, -4 bad first byte, -5 bad status, -6 data larger
        // than memory.size.
        int i = 0;
        int halfwordCount;
        int start = 0;
        int pagesize, size;
        int addr = 0;
        byte cmdFlash;

        pagesize = memory.pageSize;
        size = memory.data.length;
        // Room for four header bytes, one page of data and the end byte.
        byte[] buf = new byte[pagesize + 16];
        // A zero page size falls back to 128 bytes per page.
        if(pagesize == 0){
            pagesize = 128;
        }

        boolean isFlash = true;
        // The byte after the page length names the target memory: flash takes one of two values
        // chosen by part.isFlash16(), eeprom a third, and any other type returns -2 before
        // anything is sent.
        if(memory.type.compareTo("flash") == 0){
            if(part.isFlash16()){
                cmdFlash = (byte) 0xC6;
            }else {
                cmdFlash = 0x46;
            }
        }else if(memory.type.compareTo("eeprom") == 0){
            cmdFlash = 0x45;
            isFlash = false;
        }else {
            Log.e(TAG, "STK500.paged_write(): \u70e7\u5199\u7c7b\u578b\u9519\u8bef");
            return -2;
        }
        if(size > memory.size){
            return -6;
        }
        // start is size rounded up to a whole page: size 300 with pagesize 128 gives 300+128-44 =
        // 384, so pages begin at 0, 128 and 256.
        if(size%pagesize != 0){
            start = size + pagesize - size%pagesize;
        }else{
            start = size;
        }


            for(addr = 0; addr < start; addr += pagesize){
                // Thread.interrupted() clears the flag and is checked once per page before
                // sending, so an interrupt stops between pages, calls cancel() and returns 0.
                if(Thread.interrupted()){
                    cancel();
                    Log.e(TAG, "STK500.paged_write(): \u5df2\u53d6\u6d88\u70e7\u5199");
                    return 0;
                }

                // Progress is the page start as a percentage of the rounded total: 128*100/384
                // gives 33.
                i = addr*100/start;
                dumpProgress(i, size);
                // 全为0xFF的flash页不需要写入
                if(!isFlash || !isAllFF(addr, Math.min(pagesize, size - addr), memory.data)){
                    boolean continueLoop = true;
                    int tries = 0;
                    while(continueLoop){
                        tries++;
                        // The address sent is half the byte offset, so the page at 256 loads 128;
                        // it is reloaded on every retry pass.
                        if(loadAddress(addr/2) < 0){
                            Log.e(TAG, "STK500.paged_write(): load address failed");
                            return -1;
                        }

                        // The last page may be partial: at addr 256 with size 300 this gives
                        // 128-(384-300) = 44 bytes, and the page is never padded.
                        if((addr+pagesize)>size){
                            halfwordCount = pagesize - (addr+pagesize-size);
                        }else {
                            halfwordCount = pagesize;
                        }
                        buf[0] = Cmnd_STK_PROG_PAGE;
                        // The byte count goes high byte first, unlike loadAddress.
                        buf[1] = (byte) ((halfwordCount>>8) & 0x00FF);
                        buf[2] = (byte) (halfwordCount & 0x00FF);
                        buf[3] = cmdFlash;
                        System.arraycopy(memory.data, addr, buf, 4, halfwordCount);
                        buf[4+halfwordCount] = Sync_CRC_EOP;
                        try {
                            send(buf, 4+halfwordCount+1);
                            if(receive(buf,1)<0){
                                Log.e(TAG, "STK500.paged_write(): \u63a5\u6536\u56de\u9988\u9519\u8befCmnd_STK_PROG_PAGE");
                                return -1;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return -1;
                        }

                        if(buf[0] == Resp_STK_NOSYNC){
                            // attempt to get back "into sync" of no response
                            if(tries > 33){
                                Log.e(TAG, "STK500.paged_write(): can't get into sync");
                                return -3;
                            }else{
                                try {
                                    if(getSync() < 0){
                                        Log.e(TAG, "STK500.paged_write(): \u63a5\u6536\u540c\u6b65\u9519\u8bef1");
                                        return -1;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    return -1;
                                }
                                continueLoop = true;
                            }
                        }else {
                            if(buf[0] != Resp_STK_INSYNC){
                                Log.e(TAG, "STK500.paged_write(): (a) protocol error, "
                                        +"expect=" + toHex(Resp_STK_INSYNC) +", resp=" + toHex(buf[0]));
                                return -4;
                            }
                            continueLoop = false;//ok
                        }
                    }
                    // The status byte is read once, after the in-sync reply has ended the retry
                    // loop.
                    try {
                        if(receive(buf, 1)<0){
                            Log.e(TAG, "STK500.paged_write(): \u63a5\u6536\u540c\u6b65\u9519\u8bef2");
                            return -1;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return -1;
                    }
                    if(buf[0] != Resp_STK_OK){
                        Log.e(TAG, "STK500.paged_write(): (a) protocol error, expect="
                                + toHex(Resp_STK_INSYNC) +", resp=" + toHex(buf[0]));
                        return -5;
                    }

                }

            }

            // After a full loop addr equals start, so the final report is 100, as in 384*100/384.
            i = addr*100/start;
            dumpProgress(i, size);
            return size;
    }

    /**
     * 初始化part参数
     * @param p 目标芯片
     * @param m 目标行列
     */
    @Override
    public void configure(DeviceUtil p, CodeText m){
        // Stores the references only; initialize, readSignature and pagedWrite dereference part
        // and memory, so this must run first.
        this.part = p;
        this.memory = m;
    }

    /**
     * Releases nothing; the streams stay open and remain the caller's to close.
     */
    @Override
    public void close(){

    }
}
