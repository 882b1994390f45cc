/*
 * Builds a starter project from a numeric type. Each branch first switches the global board type
 * through BoardManager, then fills a new ProjectData with a name, a fixed program text, sensor
 * names, a JSON document of four status arrays, and sensor indices. Type 3 picks another board
 * type and carries no program or sensor values. Nothing is read from storage.
 */
package imake.project;

import com.daltavex.bitblockly.BoardManager;

public class ProjectFactory
{
	public static ProjectData createProject(int type)
	{
		ProjectData pd = new ProjectData();
		// The name embeds the type: type 2 gives "$iMake-2", and an unlisted type such as 7 gives
		// "$iMake-7".
		pd.name = "$iMake-"+type;
		pd.type = type;
		// setBoardType changes shared board state, so creating a project has that side effect even
		// if the result is discarded.
		switch (type)
		{
		case 1:
			BoardManager.setBoardType(BoardManager.BoardType.eBitMaker);
			pd.program = 
				"d1 13,a,22,1\n" +
				"d1 13,b,23,1\n" +
				"d1 42,c,6,1\n" +
				"d1 42,d,2,1\n" +
				"d1 1,e,3,1\n" +
				"d1 1,f,15,1\n" +
				"d1 5,g,14,1\n" +
				"goto 7\n";
			pd.sensorNames = new String[]{"senM1","senM2","senCLED1","senCLED2","senBtnCtrl","senBtnPwr","senTemp"};
			// SensorStatus repeats the sensorNames entries in the same order for this type.
			pd.eventStatusJson = "{"+"\"SensorEventStatus\":[\"senBtnCtrl$1\", \"senBtnPwr$1\"],\n"
				+"\"SensorStatus\": [\"senM1\", \"senM2\", \"senCLED1\", \"senCLED2\", \"senBtnCtrl\", \"senBtnPwr\", \"senTemp\"],\n"
				+"\"DeviceSensorStatus\":[\"d$1$0$e\", \"d$1$1$e\", \"d$1$2$e\", \"d$1$3$e\", \"d$1$4$e\", \"d$1$5$e\"],\n"
				+"\"SensorValues\":[\"mot$400\", \"mot$700\", \"mot$1000\", \"mot$-400\", \"mot$-700\", \"mot$-1000\",\"cRed$31\", \"cOrange$255\",\"cGreen$960\",\"cCyan$31680\",\"cBlue$31744\",\"cPurple$31751\",\"cMagenta$7199\",\"cWhite$32767\", \"level$0\"]}\n";
			// All four values are valid positions in sensorNames. They select senM1, senM2,
			// senCLED1 and senCLED2.
			pd.sensorIndices = new int[] {0,1,2,3};
			break;
		case 2:
			BoardManager.setBoardType(BoardManager.BoardType.eBitMaker);
			pd.program = 
				"d1 5,a,14,1\n" +
				"i2c 7,b,35,1\n" +
				"i2c 31,c,121,1\n" +
				"d1 9,d,6,1\n" +
				"d1 2,e,15,1\n" +
				"d1 1,f,16,1\n" +
				"d1 4,g,2,1\n" +
				"d1 42,h,3,1\n" +
				"d1 13,i,22,1\n" +
				"d1 13,j,23,1\n" +
				"goto 11"
				;
			// The names run D, C, B, A and then H, G, F, E, while SensorStatus below lists A to H
			// in order. The positions in the two arrays therefore differ.
			pd.sensorNames = new String[]{"senD","senC","senB","senA",
			"senH","senG","senF","senE",
			"senM1","senM2"};
			pd.eventStatusJson = "{"+"\"SensorEventStatus\":[\"senF$1\", \"senG$1\", \"senH$300$l\", \"senH$500$g\"],\n"
				+"\"SensorStatus\": [\"senA\", \"senB\", \"senC\", \"senD\", \"senE\", \"senF\", \"senG\", \"senH\", \"senM1\", \"senM2\"],\n"
				+"\"DeviceSensorStatus\":[\"d$1$0$e\", \"d$1$1$e\", \"d$1$2$e\", \"d$1$3$e\", \"d$1$4$e\", \"d$1$5$e\"],\n"
				+"\"SensorValues\":[\"mot$400\", \"mot$700\", \"mot$1000\", \"mot$-400\", \"mot$-700\", \"mot$-1000\",\"cRed$31\", \"cOrange$255\",\"cGreen$960\",\"cCyan$31680\",\"cBlue$31744\",\"cPurple$31751\",\"cMagenta$7199\",\"cWhite$32767\", \"level$0\", \"level$1\"]}\n";
			// Positions 3, 8 and 9 in sensorNames hold senA, senM1 and senM2.
			pd.sensorIndices = new int[] {3,8,9};
			break;
		case 3:
			BoardManager.setBoardType(BoardManager.BoardType.ePianoMini);
			// Empty program and no indices. The eight event entries all use the single name
			// senBtn.
			pd.program = "";
			pd.sensorNames = new String[]{"senBtn"};
			pd.eventStatusJson = "{"+"\"SensorEventStatus\":[\"senBtn$1\", \"senBtn$2\", \"senBtn$3\", \"senBtn$4\", \"senBtn$5\", \"senBtn$6\", \"senBtn$7\", \"senBtn$8\"],\n"
				+"\"SensorStatus\": [\"senBtn\"],\n"
				+"\"DeviceSensorStatus\":[\"d$1$0$e\", \"d$1$1$e\", \"d$1$2$e\", \"d$1$3$e\", \"d$1$4$e\", \"d$1$5$e\"],\n"
				+"\"SensorValues\":[]}\n";
			pd.sensorIndices = new int[] {};
			break;
		// Also covers 0, negative values and any other unlisted type.
		default:
			BoardManager.setBoardType(BoardManager.BoardType.eBitMaker);
			pd.program = "d1 42,a,14,1\n" +
				"d1 2,b,15,1\n" +
				"d1 2,c,16,1\n" +
				"d1 4,d,2,1\n" +
				"d1 1,e,3,1\n" +
				"d1 13,f,22,1\n" +
				"d1 13,g,23,1\n" +
				"goto 8\n";
			pd.sensorNames = new String[]{"senCLED1","senSound","senDistance","senPIR","senTouch","senM1","senM2"};
			pd.eventStatusJson = "{"+"\"SensorEventStatus\":[\"senDistance$600$l\", \"senDistance$700$g\", \"senPIR$1\", \"senTouch$1\", \"senSound$170$g\"],\n"
				+"\"SensorStatus\": [\"senCLED1\", \"senSound\", \"senDistance\", \"senPIR\", \"senTouch\", \"senM1\", \"senM2\"],\n"
				+"\"DeviceSensorStatus\":[\"d$1$0$e\", \"d$1$1$e\", \"d$1$2$e\", \"d$1$3$e\", \"d$1$4$e\", \"d$1$5$e\"],\n"
				+"\"SensorValues\":[\"mot$400\", \"mot$700\", \"mot$1000\", \"mot$-400\", \"mot$-700\", \"mot$-1000\",\"cRed$31\", \"cOrange$255\",\"cGreen$960\",\"cCyan$31680\",\"cBlue$31744\",\"cPurple$31751\",\"cMagenta$7199\",\"cWhite$32767\", \"level$0\"]}\n";
			// Positions 0, 5 and 6 in sensorNames hold senCLED1, senM1 and senM2.
			pd.sensorIndices = new int[] {0,5,6};
			break;
		}
		return pd;
	}
}
