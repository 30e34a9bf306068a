/*
 * Runs the converter tool on four files in one call and checks its results. Each log that reads
 * gets a .csv beside it, even when its extension is upper case. The report text has one line per
 * input, in the order given: a converted log, a file that fails to parse, a file skipped for its
 * extension, then the second log.
 */
package taldatix.viewer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JTextArea;

import org.junit.Test;

import taldatix.tools.converter;

public class ConverterTest extends ViewerTestCase {
	@Test
	public void convertWritesCsvBesideEachLogAndReportsEachFile() throws Exception {
		String gfms = write("run.PDB", gfms()).getPath(), obd2 = write("commute.pdb", obd2()).getPath();
		String bad = write("bad.pdb", new byte[0x100]).getPath(), notes = write("notes.txt", new byte[1]).getPath();
		converter frame = new converter();
		frame.convert(new String[] {gfms, bad, notes, obd2});

		// Only the header of the first log is compared, while the second log's file is compared
		// whole, line by line.
		assertEquals("Time,RPM,Inj P/W,Timing,Coolant,Inj D/C", Files.readAllLines(new File("run.csv").toPath()).get(0));
		assertEquals(Arrays.asList("Time,RPM,Coolant,O2 1 Bank 1,O2 Trim 1 Bank 1", "10.0,3000.0,194.0,0.4,0.0",
			"10.4,4000.0,212.0,0.45,-21.87", "11.1,3500.0,230.0,0.5,-50.0"), Files.readAllLines(new File("commute.csv").toPath()));
		assertEquals(gfms + " converted to " + gfms.replace(".PDB", ".csv") + "\n"
			+ bad + " failed: Not a PocketLOGGER PDB file\n"
			+ notes + " is not a log file\n"
			+ obd2 + " converted to " + obd2.replace(".pdb", ".csv") + "\n",
			((JTextArea) find(frame, c -> c instanceof JTextArea)).getText());
		// Close ends in System.exit, so it runs under exitBlocked to keep the test JVM alive.
		exitBlocked(() -> {
			click(button(frame, "Close"));
			return null;
		});
	}
}
