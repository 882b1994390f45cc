package board;

/**
 * EV80S main board: one I2C port, the two-pin port 6/7, two analog ports, two interrupt ports and
 * two motor outputs.
 */
public class Ev80sBoard extends Board {

	public Ev80sBoard() {
		super();

		int[] channels = { 2, 3, 6, 7, 14, 15, 18, 19, 22, 23 };
		initPins(channels);

		getPin(18).setName("P1");
		getPin(19).setName("P1");
		getPin(14).setName("P2");
		getPin(15).setName("P3");
		getPin(2).setName("P4");
		getPin(3).setName("P5");
		getPin(6).setName("P6");
		getPin(7).setName("P6");
		getPin(22).setName("M1");
		getPin(23).setName("M2");
	}

}
