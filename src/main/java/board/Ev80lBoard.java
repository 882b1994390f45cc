package board;

/**
 * EV80L main board: the EV80S ports plus two more analog ports.
 */
public class Ev80lBoard extends Board {

	public Ev80lBoard() {
		super();

		int[] channels = { 2, 3, 6, 7, 14, 15, 16, 17, 18, 19, 22, 23 };
		initPins(channels);

		getPin(18).setName("P1");
		getPin(19).setName("P1");
		getPin(6).setName("P2");
		getPin(7).setName("P2");
		getPin(14).setName("P3");
		getPin(15).setName("P4");
		getPin(16).setName("P5");
		getPin(17).setName("P6");
		getPin(2).setName("P7");
		getPin(3).setName("P8");
		getPin(22).setName("M1");
		getPin(23).setName("M2");
	}

}
