package board;

/**
 * CX5 main board: the channels SensorPage offers on it, 2, 3, 6, 14, 15, 16, 19 and the motor
 * outputs for one-pin modules, and the two-pin ports 6/7 and 18/19.
 */
public class Cx5Board extends Board {

	public Cx5Board() {
		super();

		int[] channels = { 2, 3, 6, 7, 14, 15, 16, 18, 19, 22, 23 };
		initPins(channels);

		getPin(18).setName("P1");
		getPin(19).setName("P1");
		getPin(6).setName("P2");
		getPin(7).setName("P2");
		getPin(14).setName("P4");
		getPin(15).setName("P5");
		getPin(16).setName("P6");
		getPin(2).setName("D2");
		getPin(3).setName("D3");
		getPin(22).setName("M1");
		getPin(23).setName("M2");
	}

}
