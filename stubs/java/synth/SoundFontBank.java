// Stand-in for the synthesiser library's SoundFont bank. It checks that the stream holds a
// SoundFont 2 file (a RIFF form of type "sfbk"); the samples themselves are not used by the
// stand-in synthesiser, which makes its own tones.
package synth;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SoundFontBank {
    public SoundFontBank(InputStream in) throws IOException {
        byte[] head = new byte[12];
        new DataInputStream(in).readFully(head);
        if (head[0] != 'R' || head[1] != 'I' || head[2] != 'F' || head[3] != 'F'
                || head[8] != 's' || head[9] != 'f' || head[10] != 'b' || head[11] != 'k')
            throw new IOException("not a SoundFont 2 file");
    }
}
