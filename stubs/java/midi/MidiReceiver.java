// Stand-in for the MIDI library's receiver: whatever takes MIDI messages (here the synthesiser).
package midi;

public interface MidiReceiver {
    /**
     * Handles one message. timeStamp is in microseconds; -1 means "now".
     */
    void send(MidiShortMessage message, long timeStamp);
}
