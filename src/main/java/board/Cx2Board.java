package board;

/**
 * CX2 main board, the default for projects saved without a main board id.
 */
public class Cx2Board extends Board {

	public Cx2Board() {
		super();

		int[] channels = { 2, 3, 6, 7, 12, 13, 14, 15, 16, 17, 18, 19, 22, 23 };
		initPins(channels);

		getPin(18).setName("P1");
		getPin(19).setName("P1");
		getPin(6).setName("P2");
		getPin(7).setName("P2");
		getPin(12).setName("P3");
		getPin(13).setName("P3");
		getPin(14).setName("P4");
		getPin(15).setName("P5");
		getPin(16).setName("P6");
		getPin(17).setName("P7");
		getPin(2).setName("P8");
		getPin(3).setName("P9");
		getPin(22).setName("M1");
		getPin(23).setName("M2");
	}

}
