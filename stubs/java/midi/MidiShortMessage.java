// Stand-in for the MIDI library's short message: a channel message of a status byte and up to two
// data bytes. One object may be set and sent again and again.
package midi;

public class MidiShortMessage {
    private int command = 0x90;
    private int channel = 0;
    private int data1 = 0;
    private int data2 = 0;

    /**
     * command is the status without the channel (0x80 note off, 0x90 note on, 0xC0 program
     * change ...), channel 0..15, data bytes 0..127.
     */
    public void setMessage(int command, int channel, int data1, int data2) throws MidiDataException {
        if (command < 0x80 || command > 0xEF)
            throw new MidiDataException("command out of range: " + command);
        if (channel < 0 || channel > 15)
            throw new MidiDataException("channel out of range: " + channel);
        if (data1 < 0 || data1 > 127 || data2 < 0 || data2 > 127)
            throw new MidiDataException("data out of range: " + data1 + ", " + data2);
        this.command = command & 0xF0;
        this.channel = channel;
        this.data1 = data1;
        this.data2 = data2;
    }

    public int getCommand() {
        return command;
    }

    public int getChannel() {
        return channel;
    }

    public int getData1() {
        return data1;
    }

    public int getData2() {
        return data2;
    }
}
