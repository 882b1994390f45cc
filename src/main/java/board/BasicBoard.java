/*
 * Builds a board with seven channels and gives each one a short label, which later code uses to
 * find the pin.
 */
package board;

public class BasicBoard extends Board {

	public BasicBoard() {
		super();
		
		int[] channels = { 2, 3, 6, 14, 15, 22, 23 };
		initPins(channels);
		

		getPin(3).setName("B");
		getPin(15).setName("P");
		
		getPin(14).setName("T");
		
		getPin(6).setName("L1");
		getPin(2).setName("L2");
		
		
		getPin(22).setName("M1");
		getPin(23).setName("M2");
	}
	
}
