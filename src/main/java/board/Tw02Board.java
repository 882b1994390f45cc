package board;

/**
 * TW02 module board: ports only, no motor outputs.
 */
public class Tw02Board extends Board {

	public Tw02Board() {
		super();

		int[] channels = { 2, 3, 14, 15, 18, 19 };
		initPins(channels);

		getPin(18).setName("P1");
		getPin(19).setName("P1");
		getPin(14).setName("P2");
		getPin(15).setName("P3");
		getPin(2).setName("P4");
		getPin(3).setName("P5");
	}

}
