// Stand-in for the MIDI library's invalid-data exception: a message field out of its range.
package midi;

public class MidiDataException extends Exception {
    public MidiDataException(String message) {
        super(message);
    }
}
