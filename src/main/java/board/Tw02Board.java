package board;

/**
 * TW02 module board, the level-4 main board: the two-pin ports 6/7, 12/13 and 18/19 (SensorPage
 * offers 12/13 only here and on CX2), digital, analog and interrupt ports and the motor outputs.
 */
public class Tw02Board extends Board {

	public Tw02Board() {
		super();

		int[] channels = { 2, 3, 6, 7, 12, 13, 14, 15, 18, 19, 22, 23 };
		initPins(channels);

		getPin(18).setName("P1");
		getPin(19).setName("P1");
		getPin(14).setName("P2");
		getPin(15).setName("P3");
		getPin(2).setName("P4");
		getPin(3).setName("P5");
		getPin(6).setName("P6");
		getPin(7).setName("P6");
		getPin(12).setName("P7");
		getPin(13).setName("P7");
		getPin(22).setName("M1");
		getPin(23).setName("M2");
	}

}
