/*
 * Builds a ten-channel board in which the pairs 6/7 and 18/19 each share one label, and limits its
 * catalog to types 2, 9, 13, 42 and 43.
 */
package board;

import java.util.Arrays;

public class ExtendedBoard extends Board {
	
	public ExtendedBoard() {
		super();
		
		int[] channels = { 2, 3, 6, 7, 14, 15, 18, 19, 22, 23 };
		initPins(channels);
		
		getPin(6).setName("P2");
		getPin(7).setName("P2");
		getPin(14).setName("P4");
		
		getPin(15).setName("P3");
		getPin(2).setName("M4");
		getPin(3).setName("M3");
		
		getPin(18).setName("P1");
		getPin(19).setName("P1");
		
		getPin(22).setName("M1");
		getPin(23).setName("M2");
		
		filterIds.addAll(Arrays.asList(new Integer[] {2, 9, 13, 42, 43}));
	}

}
