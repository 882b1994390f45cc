package board;

/**
 * CX5 main board: the full set of digital, analog, I2C and motor channels.
 */
public class Cx5Board extends Board {

	public Cx5Board() {
		super();

		int[] channels = { 2, 3, 4, 5, 6, 7, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23 };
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
		getPin(20).setName("A1");
		getPin(21).setName("A2");
		getPin(2).setName("D2");
		getPin(3).setName("D3");
		getPin(4).setName("D4");
		getPin(5).setName("D5");
		getPin(22).setName("M1");
		getPin(23).setName("M2");
	}

}
