/*
 * Tests without windows for the small rules the viewer relies on: extension matching in
 * PlLogFilter, option lookup in PlModule, defaults and notification in PlPropertySet after a
 * serialize and read, and PlLog's time-range lookups.
 */
package taldatix.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RulesTest {
	@Test
	public void logFilterMatchesExtensionsIgnoringCaseAndShowsFolders() {
		Object module = new Object();
		PlLogFilter filter = new PlLogFilter(module, new String[] {"pdb"}, "PocketLOGGER log files (.pdb)");
		assertTrue(filter.accept("RUN.PDB"));
		assertTrue(filter.accept("logs/run.pdb"));
		// Only the final extension counts, so a .pdb renamed to .csv is rejected, and the dot is
		// required.
		assertFalse(filter.accept("run.pdb.csv"));
		assertFalse(filter.accept("runpdb"));
		// A folder passes whatever its name, so the chooser can browse through it.
		assertTrue(filter.accept(new File(System.getProperty("java.io.tmpdir"))));
		assertFalse(filter.accept(new File("notes.txt")));
		assertSame(module, filter.getFilter());
	}

	@Test
	public void optionsFillOneReusedBuffer() {
		String[] args = {"-font", "Serif", "-fontsize", "14", "-exitdialog", "-pointsize"};
		StringBuffer value = new StringBuffer();
		assertTrue(PlModule.getOption(args, "-font", value));
		assertEquals("Serif", value.toString());
		assertTrue(PlModule.getOption(args, "-fontsize", value));
		assertEquals("14", value.toString());
		assertTrue(PlModule.getOption(args, "-pointsize", value));
		// -pointsize is the last argument, so it is found but its value stays empty; the buffer
		// was cleared rather than keeping 14.
		assertEquals("", value.toString());
		assertFalse(PlModule.getOption(args, "-log", value));
		assertTrue(PlModule.getOption(args, "-exitdialog"));
		// Each argument is matched whole, so joined or partial text never matches.
		assertFalse(PlModule.getOption(args, "Serif-"));
	}

	@Test
	public void propertiesKeepSavedValuesAndNotifyOnlyWhenChanged() throws Exception {
		PlPropertySet set = new PlPropertySet("root");
		set.checkProperty("window.main.x", 280).setValue(10);
		set.getPropertyString("directory.fileLoad").setValue("/logs");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The set goes through Java serialization and is read back, the way a saved configuration
		// is, so the checks below run on saved values.
		new ObjectOutputStream(bytes).writeObject(set);
		PlPropertySet read = (PlPropertySet) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals(10, read.checkProperty("window.main.x", 280).getValue());
		// A name missing from the saved set is created with the default given, 200.
		assertEquals(200, read.checkProperty("window.main.y", 200).getValue());
		assertEquals("/logs", read.getPropertyString("directory.fileLoad").getValue());
		assertEquals("", read.getPropertyString("directory.fileSave").getValue());
		assertNull(read.getPropertyObj("graph.selection").getValue());
		// A created property is stored, so a second lookup returns the same object.
		assertSame(read.getProperty("event.logLoaded"), read.getProperty("event.logLoaded"));

		List heard = new ArrayList();
		read.getProperty("event.logLoaded").addObserver((o, arg) -> heard.add("logLoaded"));
		read.getPropertyFloat("graph.currentTime").addObserver((o, arg) -> heard.add("currentTime"));
		read.notifyListeners();
		// Nothing is marked changed after reading, so notifying reaches no observer.
		assertTrue(heard.isEmpty());
		read.getProperty("event.logLoaded").changed();
		read.notifyListeners();
		// The second notify reaches no one, because Observable clears the changed mark when it
		// notifies.
		read.notifyListeners();
		assertEquals("[logLoaded]", heard.toString());
	}

	@Test
	public void logRangesAreInclusiveAndNearest() throws Exception {
		PlLog log = new PlLog();
		log.setLabels(new String[] {"Time", "RPM"});
		log.setSamples(0, new float[] {0, 1, 2, 3});
		// Samples can be set by label, and "rpm" finds the RPM column whatever its case.
		log.setSamples("rpm", new float[] {1000, 2000, 3000, 4000});
		// A range given high to low still works: 0.6 to 2.4 covers times 1 and 2, and both are
		// included.
		assertArrayEquals(new float[] {2000, 3000}, log.getSamples(1, 2.4f, 0.6f), 0);
		// An end past the last time stops at the last sample, so 1.5 to 9 gives times 2 and 3.
		assertArrayEquals(new float[] {3000, 4000}, log.getSamples(1, 1.5f, 9), 0);
		// Min and max time are the ends of column 0, here 0 and 3.
		assertEquals(0, log.getMinTime(), 0);
		assertEquals(3, log.getMaxTime(), 0);
	}
}
