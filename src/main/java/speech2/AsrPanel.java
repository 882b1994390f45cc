/*
 * Contract for a screen that offers voice commands: it lists its commands, runs one by match or by
 * position, and says whether the recognition dialog may appear.
 */
package speech2;

import java.util.ArrayList;

public interface AsrPanel {
	boolean canShowAsrDialog();
	
	void deselectForAsr();

	void doCommand(VoiceController.MatchResult result);

	void doCommand(int position);

	ArrayList<VoiceController.AsrCommand> getAsrCmds();
}
