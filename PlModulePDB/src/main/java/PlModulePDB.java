/*
 * Reads a whole PocketLOGGER-style binary log into memory, checks an 8-byte type tag at offset
 * 0x3c, and hands the bytes to one of two parsers that fill a PlLog with a "Time" channel followed
 * by scaled sensor channels. Register must run first: it sets the shared static duty-cycle flag
 * and hands an instance to the registry. Both parsers read the same header layout through the
 * big-endian helpers read2 and read4. That layout is a name in the first 0x20 bytes, a record
 * count at 0x4c, 8-byte record table entries from 0x4e, and a metadata pointer at 0x34. Parallel
 * static tables, indexed alike, map each parameter byte ID to a label, a scale factor, an offset
 * and a rounding factor.
 */
import java.io.InputStream;
import java.util.ArrayList;

import taldatix.viewer.PlInputFilter;
import taldatix.viewer.PlLog;
import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlRegistryInterface;

/** An input module that reads PocketLOGGER log files (.pdb). 
*/


public class PlModulePDB implements PlInputFilter {
	// My config parameters
	private static boolean myComputeDC = true;

	// My input signature description
	private static String[] myTypes = { "pdb" };
	private static String myDescription = "PocketLOGGER log files (.pdb)";

	// Register and unregister methods
	public static void Register(PlRegistryInterface regInt, String[] args) throws Exception {
		for (int i=0; i<args.length; i++) {
			// The flag is static, so "-nodc" affects every instance, and nothing here sets it back
			// to true on a later registration.
			if(args[i].equals("-nodc")) myComputeDC = false;
		}

		regInt.addInputFilter(new PlModulePDB(), myTypes, myDescription);
	}

	public static void Unregister(PlRegistryInterface regInt) {
		return;
	}

	//
	//	These are the public methods specific to this class
	//
	public PlModulePDB() {
		return;
	}

	//
	//	These are the public methods used by the viewer
	//

	public PlLogInterface inputLog(InputStream is) throws Exception {
		PlLog plLog = new PlLog();
		int fileLen;
		byte[] data;

		// available() is taken as the full file length, and the read must return exactly that many
		// bytes or loading fails.
		fileLen = is.available();
		data = new byte[fileLen];
		if(is.read(data) != fileLen) throw new Exception("Failed to load datafile into memory");

		// The tag is decoded with the platform default charset and compared case-insensitively.
		String typeId = new String(data, 0x3c, 8);
		if(typeId.equalsIgnoreCase("DataGFMS")) {
			loadGFMS(data, plLog);
		} else if(typeId.equalsIgnoreCase("DataObd2")) {
			loadObd2(data, plLog);
		} else {
			throw new Exception("Not a PocketLOGGER PDB file");
		}

		return plLog;
	}

	public void loadGFMS(byte[] data, PlLog plLog) throws Exception {
		// Get the name string
		String logName = new String(data, 0, 0x20);
		// trim drops padding NULs and spaces at the ends, and the cut at the first remaining NUL
		// keeps only the text before any embedded terminator.
		logName = logName.trim();
		int i = logName.indexOf('\0');
		if(i != -1) logName = logName.substring(0, i);

		// Get the record block table
		int recCount = read2(data, 0x4c);
		int[] recOffset = new int[recCount];
		int entry;

		for(i=0; i<recCount; i++) {
			// Each table entry is 8 bytes: a 4-byte data offset, then a record index whose low 12
			// bits are kept from bytes 6–7. For example, i=2 reads the entry at 0x5e. Index 0 and
			// out-of-range indices are skipped, so recOffset[0] stays 0, and a repeated index
			// keeps the last offset.
			entry = 0x4e + i * 8;
			int offset = read4(data, entry);
			int index = read2(data, entry + 6);
			index &= 0xFFF;
			if (index < 1 || index >= recCount) continue;
			recOffset[index] = offset;
		}

		// Get the metadata information
		int meta = read4(data, 0x34) + 5;
		// Slot 0 belongs to the time channel, which leaves room for 12 parameter entries.
		int[] paramIndex = new int[13];
		int paramCount = 1;
		int numChan = 0, denChan = 0;

		// Get the parameter IDs
		int nParams = data[meta] & 0x3f;
		byte paramId;

		// IDs are read until nParams (the low 6 bits of the count byte) are consumed or a zero ID
		// byte is met.
		for(i=1; i<=nParams && data[meta+i] != 0; i++) {
			paramId = data[meta + i];
			int j;
			for(j=0; j<PlCPdbByteIDs.length; j++) {
				if(paramId == PlCPdbByteIDs[j]) {
					paramIndex[paramCount] = j;
					paramCount += 1;
					break;
				}
			}
			// paramCount starts at 1 and grows only on a match, so after the i-th ID it exceeds i
			// only if every ID so far was found in PlCPdbByteIDs.
			if(!(paramCount > i)) throw new Exception("Unrecognized parameter ID " + paramId);
			if(paramId == 0x29) {
				// numChan and denChan record channel numbers, not table indices: 0x29 is "Inj P/W"
				// and 0x21 is "RPM".
				numChan = paramCount - 1;
			} else if(paramId == 0x21) {
				denChan = paramCount - 1;
			}
		}
		
		// Deal with computed injector duty-cycle if both the numerator and
		// denominator were in the log, and the user asked for it to be
		// computed.
		int channelCount = paramCount;
		boolean computeDC = false;
		// The computed channel is appended last, at index paramCount, after all logged parameters.
		if(numChan > 0 && denChan > 0 && myComputeDC) {
			channelCount++;
			computeDC = true;
		}

		// Generate the labels
		String[] labels = new String[channelCount];
		labels[0] = "Time";
		for(i=1; i<paramCount; i++) {
			labels[i] = PlCPdbNames[paramIndex[i]];
		}
		if(computeDC) {
			labels[channelCount-1] = "Inj D/C";
		}

		// Load the data
		double d;
		float sample;
		int ofs;
		int timeOfs = 0, lastTime = 0, time;

		int sampleCount = 0;
		ArrayList[] channel = new ArrayList[paramCount];
		for(i=0; i<paramCount; i++) channel[i] = new ArrayList();

		// Records start at index 1, because slot 0 of the table is never filled.
		for(int ri = 1; ri<recCount; ri++) {
			ofs = recOffset[ri];
			if(ofs == 0) continue;

			// The stored time is 16 bits, so a drop marks a wrap, and timeOfs then lifts the time
			// to lastTime+1. For example, with lastTime 65530 and a raw value of 3, timeOfs
			// becomes 65528 and time becomes 65531. The next raw value of 4 then gives 65532.
			time = timeOfs + read2(data, ofs);
			ofs += 2;
			if(time < lastTime) {
				timeOfs += lastTime - time + 1;
				time = lastTime + 1;
			}
			lastTime = time;

			// A block holds samples until a 0xff marker byte. Each sample is one hundredths byte
			// followed by paramCount-1 value bytes, so a time of 10 with a byte of 25 gives 10.25.
			while(data[ofs] != (byte) 0xff) {
				sample = time + data[ofs] / 100f;
				channel[0].add(new Float(sample));
				for(i=1; i<paramCount; i++) {
					int raw = data[ofs+i];
					// Converts the signed Java byte to 0..255.
					if(raw < 0) raw += 256;
					// First, take care of a few special cases for input scaling
					if(PlCPdbByteIDs[paramIndex[i]] == 7) {
						d = coolant(raw);
					} else if(PlCPdbByteIDs[paramIndex[i]] == 58) {
						d = airTemp(raw);
					} else {
						d = raw * PlCPdbScaleX[paramIndex[i]];
						d += PlCPdbScaleC[paramIndex[i]];
					}
					// Rounding keeps 1/R precision: with R=100, 12.3456 becomes round(1234.56)/100
					// = 12.35.
					d = Math.round(d * PlCPdbRounding[paramIndex[i]])/PlCPdbRounding[paramIndex[i]];
					channel[i].add(new Float(d));
				}
				sampleCount++;
				ofs += paramCount;
			}
		}

		// Set the log data into the PlLog object
		plLog.setLogName(logName);
		plLog.setLabels(labels);
		// Every sample adds one entry to each channel, so the time channel's size fits them all.
		float[] samples = new float[channel[0].size()];
		for(i=0; i<paramCount; i++) {
			for(int j = 0; j<samples.length; j++) {
				samples[j] = ((Float) channel[i].get(j)).floatValue();
			}
			plLog.setSamples(i, samples);
		}

		if(computeDC) {
			for(int j=0; j<samples.length; j++) {
				// Computes P/W × RPM / 1200, rounded to hundredths. For example, 5 × 3000 / 12 =
				// 1250 gives 12.5.
				samples[j] = Math.round(((Float) channel[numChan].get(j)).floatValue() * ((Float) channel[denChan].get(j)).floatValue() / 12.0) / 100f;
			}
			plLog.setSamples(paramCount, samples);
		}
	}

	public void loadObd2(byte[] data, PlLog plLog) throws Exception {
		// Get the name string
		String logName = new String(data, 0, 0x20);
		logName = logName.trim();
		int i = logName.indexOf('\0');
		if(i != -1) logName = logName.substring(0, i);

		// Get the record block table
		int recCount = read2(data, 0x4c);
		int[] recOffset = new int[recCount];
		int entry;
		for(i=0; i<recCount; i++) {
			entry = 0x4e + i * 8;
			int offset = read4(data, entry);
			int index = read2(data, entry + 6);
			index &= 0xFFF;
			if (index < 1 || index >= recCount) continue;
			recOffset[index] = offset;
		}

		// Get the metadata information
		int meta = read4(data, 0x34);

		// Get the parameter IDs
		ArrayList paramIndex = new ArrayList();
		ArrayList paramOfs = new ArrayList();
		paramIndex.add(new Integer(0)); paramOfs.add(new Integer(0));

		int logInterval = data[meta + 0x13];
		int nParams = data[meta + 5] & 0x3f;
		byte paramId;

		// Once meta has moved up by 5, the IDs are at meta+i and their offsets at meta+i+14. IDs
		// not found in the table are skipped without an error.
		for(i=1, meta += 5; i<=nParams; i++) {
			paramId = data[meta + i];
			int j;
			for(j=0; j<PlCObdByteIDs.length; j++) {
				if(paramId == PlCObdByteIDs[j]) {
					switch (paramId) {
						// Each O2 sensor ID yields two channels: the voltage at its offset and the
						// trim in the next byte, using the following table slot j+1.
						case 0x14:case 0x15:case 0x16:case 0x17:case 0x18:case 0x19:case 0x1a:case 0x1b:
							paramIndex.add(new Integer(j));
							paramOfs.add(new Integer(data[meta + i + 14]));
							paramIndex.add(new Integer(j+1));
							paramOfs.add(new Integer(data[meta + i + 14] + 1));
							break;
						default:
							paramIndex.add(new Integer(j));
							paramOfs.add(new Integer(data[meta + i + 14]));
					}
					break;
				}
			}
		}

		// Element 0 of both arrays stays 0 for the time channel.
		int[] paramOfs2 = new int[paramIndex.size()];
		int[] paramIndex2 = new int[paramIndex.size()];
		for(i=1; i<paramOfs2.length; i++) {
			paramIndex2[i] = ((Integer) paramIndex.get(i)).intValue();
			paramOfs2[i] = ((Integer) paramOfs.get(i)).intValue();
		}

		// Generate the labels
		String[] labels = new String[paramOfs2.length];
		labels[0] = "Time";
		for(i=1; i<paramOfs2.length; i++) {
			labels[i] = PlCObdNames[paramIndex2[i]];
		}

		// Load the data
		double d;
		float sample;
		int raw, ofs;
		int timeOfs = 0, lastTime = 0, time;

		ArrayList[] channel = new ArrayList[paramOfs2.length];
		for(i=0; i<paramOfs2.length; i++) channel[i] = new ArrayList();

		// Records start at 2, so record 1 is never read as sample data.
		for(int ri=2; ri<recCount; ri++) {
			ofs = recOffset[ri];
			if(ofs == 0) continue;

			time = timeOfs + read2(data, ofs);
			ofs += 2;
			if(time < lastTime) {
				timeOfs += lastTime - time + 1;
				time = lastTime + 1;
			}
			lastTime = time;

			while(data[ofs] != (byte) 0xff) {
				sample = time + data[ofs] / 100f;
				channel[0].add(new Float(sample));
				// Parameter offsets count from the byte after the hundredths byte.
				ofs++;
				for(i=1; i<paramOfs2.length;i++) {
					switch(PlCObdByteIDs[paramIndex2[i]]) {
						// 0x0c (RPM) and 0x10 (Airflow) are 16-bit big-endian. For example, 0x1F40
						// = 8000 × 0.25 gives 2000 RPM.
						case 0xc:case 0x10:
							raw = read2(data, ofs + paramOfs2[i]);
							break;
						default:
							raw = data[ofs + paramOfs2[i]];
							if(raw < 0) raw += 256;
					}
					d = raw * PlCObdScaleX[paramIndex2[i]] + PlCObdScaleC[paramIndex2[i]];
					d = Math.round(d * PlCObdRounding[paramIndex2[i]])/PlCObdRounding[paramIndex2[i]];
					channel[i].add(new Float(d));
				}
				// Samples are logInterval bytes apart.
				ofs += logInterval;
			}
		}

		// Set the log data into the PlLog object
		plLog.setLogName(logName);
		plLog.setLabels(labels);
		float[] samples = new float[channel[0].size()];
		for(i=0; i<paramOfs2.length; i++) {
			for(int j=0; j<channel[i].size(); j++) {
				samples[j] = ((Float) channel[i].get(j)).floatValue();
			}
			plLog.setSamples(i, samples);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	//
	//	PRIVATE METHODS
	//
	//////////////////////////////////////////////////////////////////////////

	private double coolant(int value) {
		// The coolant curve is piecewise linear in 255-raw, with breaks at 17, 45 and 72. For
		// example, a raw value of 100 gives 0.7646×155 − 25.626 ≈ 92.89, which rounds to 93.
		double d = value;
	
		// Piecewise-linear conversion of the raw sensor value to a temperature
		if(value <= 17)
			return (5.9167*(255-d)) - 1196.1;
		else if(value <= 45)
			return (2.4229*(255-d)) - 365.03;
		else if(value <= 72)
			return (1.2397*(255-d)) - 112.01;
		else
			return (0.7646*(255-d)) - 25.626;
	}

	/**
	 * The air temperature curve falls in seven linear pieces. For example, a raw value of 100
	 * gives −81.38 + 178.25 = 96.87, which rounds to 97.
	 */
	private double airTemp(int value) {
		double d = value;
	
		// Piecewise-linear conversion of the raw sensor value to a temperature
		if(value <= 16)
			return (-7.6382 * d) + 363.25;
		else if(value <= 32)
			return (-3.50 * d) + 297.24;
		else if(value <= 49)
			return (-1.9649 * d) + 248.58;
		else if(value <= 80)
			return (-1.2273 * d) + 212.72;
		else if(value <= 186)
			return (-0.8138 * d) + 178.25;
		else if(value <= 218)
			return (-1.1962 * d) + 248.67;
		else
			return (-3.1604 * d) + 683.99;
	}
	
	private int read2(byte[] data, int ofs) {
		// Unsigned big-endian 16-bit value (0..65535). The masks stop sign extension of bytes ≥
		// 0x80.
		return (((int) data[ofs] & 0xFF) << 8) | (((int) data[ofs+1]) & 0xFF);
	}

	/**
	 * Big-endian 32-bit value. A top byte ≥ 0x80 yields a negative int.
	 */
	private int read4(byte[] data, int ofs) {
		return	(((int) data[ofs] & 0xFF) << 24)
				| (((int) data[ofs+1] & 0xFF) << 16)
				| (((int) data[ofs+2] & 0xFF) << 8)
				| (((int) data[ofs+3]) & 0xFF);
	}

	//////////////////////////////////////////////////////////////////////////
	//
	//	STATIC TABLES
	//
	//	These arrays define the log parsing constants.  They are used
	//	by the loadGFMS() and loadObd2() methods to parse the PDB file.
	//
	//////////////////////////////////////////////////////////////////////////

	private static byte[] PlCPdbByteIDs = new byte[] {0x6, 0x07, 0x0c, 0x0d, 0x0e, 0x0f,
			0x13, 0x14, 0x15, 0x16, 0x17, 0x1a, 0x1d,
			0x21, 0x26, 0x29, 0x2c, 0x3a, 0x3e};

	/**
	 * Each scale, offset and rounding entry applies to the ID at the same index in PlCPdbByteIDs,
	 * with value = raw × ScaleX + ScaleC.
	 */
	private static double[] PlCPdbScaleX = new double[] {1, 0, 0.78039215686, 0.78039215686, 0.78039215686,
			0.78039215686, 0.01960784313, 0.07333333333, 0.00485294117, 1, 0.392156866274, 6.3019608, 0.395,
			31.25, 1, 0.2564, 1, 0, 0.01960784313};

	private static double[] PlCPdbScaleC = new double[] {-10, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0};

	private static double[] PlCPdbRounding = new double[] {1, 1, 1, 1, 1, 1, 100, 100,
			100, 1, 1, 1,1, 1, 1, 1000, 1, 1, 100};

	/**
	 * The name index matches PlCPdbByteIDs, and the trailing comments give those indices.
	 */
	private static String[] PlCPdbNames = new String[] {"Timing", "Coolant", 		// 0  1
		"Fuel Trim Low", "Fuel Trim Mid", "Fuel Trim High", "O2 Trim",	//	2  3  4  5
		"O2", "Battery", "Barometer", "ISC", "TPS", "Airflow",			// 6  7  8  9  10 11
		"Accel Enrichment", "RPM", "Knock", "Inj P/W", "Air Volume",	// 12 13 14 15 16
		"Air Temp", "02 (RH)"};											// 17 18

	private static String[] PlCObdNames = new String[] {
		"Timing", "Coolant", "TPS","Airflow", "RPM", "Air Temp", 			// 0  1  2  3  4  5
		"O2 1 Bank 1", "O2 Trim 1 Bank 1", "O2 2 Bank 1", "O2 Trim 2 Bank 1", // 6  7 8  9
		"O2 3 Bank 1", "O2 Trim 3 Bank 1", "O2 4 Bank 1", "O2 Trim 4 Bank 1", // 10 11  12 13
		"O2 1 Bank 2", "O2 Trim 1 Bank 2", "O2 2 Bank 2", "O2 Trim 2 Bank 2", // 14 15 16 17
		"O2 3 Bank 2", "O2 Trim 3 Bank 2", "O2 4 Bank 2", "O2 Trim 4 Bank 2", // 18 19 20 21
		"Load", "Short Term Fuel Trim 1", "Short Term Fuel Trim 2",		//	22 23  24
		"Long Term Fuel Trim 1", "Long Term Fuel Trim 2", "Fuel Pressure",	// 25 26   27
		"MAP Sensor", "Speed"};											//  28   29

	/**
	 * Each (byte)0xFF follows an O2 ID and holds the slot of that ID's trim channel.
	 */
	private static byte[] PlCObdByteIDs = new byte[] {0x0E, 0x05, 0x11, 0x10, 0x0C,
			0x0F, 0x14, (byte)0xFF, 0x15, (byte)0xFF, 0x16, (byte)0xFF, 0x17, (byte)0xFF, 0x18,
			(byte)0xFF, 0x19, (byte)0xFF, 0x1a,(byte)0xFF, 0x1b, (byte)0xFF, 0x04, 0x06, 0x08,
			0x07, 0x09, 0x0a, 0x0b, 0x0d};

	/**
	 * Entries line up with PlCObdByteIDs. For example, Timing raw 140 × 0.5 − 64 = 6.
	 */
	private static double[] PlCObdScaleX = new double[] {1/2.0, 1.8, 0.39292731, 0.0013227736, 
			1/4.0, 1.8, .005, 200/256.0,.005, 200/256.0, .005, 200/256.0, .005, 200/256.0, .005,
			200/256.0, .005, 200/256.0, .005,200/256.0, .005, 200/256.0, 0.39292731, 200/256.0,
			200/256.0, 200/256.0, 200/256.0, .435, 1.0, .6214};

	private static double[] PlCObdScaleC = new double[] {-64.0, -40, 0.0, 0, 0, -40, 0, -100,
			0, -100, 0, -100, 0, -100, 0, -100, 0, -100, 0, -100, 0, -100, 0, -100, -100, -100,
			-100,0,0,0};

	private static double[] PlCObdRounding = new double[] {1, 1, 100, 100, 1, 1, 100, 100, 100,
			100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 1, 1, 1,
			1, 100, 1, 1};
}
