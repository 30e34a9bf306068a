/*
 * Drives the whole viewer through its menus, file chooser and dialogs, with the module jars listed
 * in MODULES, and checks what a user would see. Each test starts a fresh viewer with start and
 * opens logs with open, which clicks Open and then picks the file. Clicks run later on the event
 * thread, so results are awaited with waitFor rather than read at once. State shared by the viewer
 * and its modules is read through getProperties, and the exit test checks that it survives a
 * restart. The static helpers at the end read tables, dialogs and the scatter plot's toolbar
 * readout.
 */
package taldatix.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ViewerTest extends ViewerTestCase {
	@Test
	public void startRegistersTheModules() throws Exception {
		TaldaTix viewer = start(MODULES);
		assertEquals("PocketLOGGER Log Viewer", viewer.getTitle());
		// Data and Scatter need a current log, so they start disabled, and no text area shows
		// because the log window was not asked for with -log.
		assertFalse(item(viewer, "Data").isEnabled());
		assertFalse(item(viewer, "Scatter").isEnabled());
		assertTrue(viewer.getJMenuBar().getMenu(2).isEnabled());
		assertFalse(viewer.getJMenuBar().getMenu(1).isEnabled());
		assertNull(find(c -> c instanceof JTextArea));
	}

	@Test
	public void eachModuleLoaderReadsItsOwnJar() throws Exception {
		// Two jars with a class of the same name: each loader defines its own
		Files.copy(new File("modules/PlModulePDB.jar").toPath(), new File("modules/Copy.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// PlModulePDB is first loaded from its own jar, so the copy below is tested while a class
		// of that name is already defined.
		new PlModuleLoader("PlModulePDB").loadClass("PlModulePDB");
		PlModuleLoader copy = new PlModuleLoader("Copy");
		// The copy's own loader defines the class, so two jars holding the same class name each
		// get their own class.
		assertSame(copy, copy.loadClass("PlModulePDB").getClassLoader());

		// A class in a package is read from its folder in the jar
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream("modules/Packaged.jar"))) {
			// The entry path mirrors the package folders, which the loader must map from the
			// dotted class name.
			jar.putNextEntry(new JarEntry("taldatix/viewer/PlModule.class"));
			jar.write(PlModule.class.getResourceAsStream("PlModule.class").readAllBytes());
		}
		PlModuleLoader packaged = new PlModuleLoader("Packaged");
		// findClass is called directly so that the parent loader, which also sees PlModule on the
		// test classpath, cannot define it first.
		assertSame(packaged, packaged.findClass("taldatix.viewer.PlModule").getClassLoader());

		try {
			// No modules/Missing.jar exists, so loading must fail with ClassNotFoundException.
			new PlModuleLoader("Missing").loadClass("Missing");
			fail("A missing jar gives no class");
		} catch (ClassNotFoundException e) {
		}
	}

	@Test
	public void logWindowListsEachMessage() throws Exception {
		// With -log, the TaldaTix Log dialog records each module as it registers and each filter
		// it adds.
		TaldaTix viewer = start(MODULES, "-log");
		JTextArea log = (JTextArea) find(dialog("TaldaTix Log"), c -> c instanceof JTextArea);
		assertTrue(log.getText().startsWith("Registering module: PlModulePDB\nAdded input filter PocketLOGGER log files (.pdb)\n"));
		open(viewer, write("run.pdb", gfms()));
		// The load finishes after the chooser closes, so the test polls until the last line names
		// the new log.
		waitFor(() -> log.getText().endsWith("Set log to Track day\n"));
	}

	@Test
	public void openMakesTheLogCurrent() throws Exception {
		TaldaTix viewer = start(MODULES);
		File log = write("RUN.PDB", gfms());
		open(viewer, log);
		// The title takes the log's name from inside the file, not the file name RUN.PDB, whose
		// upper-case extension still matched.
		waitFor(() -> viewer.getTitle().equals("PocketLOGGER Log Viewer:   Track day"));
		assertTrue(item(viewer, "Data").isEnabled());
		assertTrue(item(viewer, "Scatter").isEnabled());
		// The folder of the opened file is kept in directory.fileLoad for the next chooser.
		assertEquals(log.getParent(), viewer.getProperties().getPropertyString("directory.fileLoad").getValue());
	}

	@Test
	public void openReportsErrorsAndGoesOn() throws Exception {
		TaldaTix viewer = start(MODULES);
		// Zero bytes fail the PDB check, the error shows as a Command Error dialog, and the viewer
		// keeps its bare title.
		open(viewer, write("notes.pdb", new byte[0x100]));
		assertEquals("Error: Not a PocketLOGGER PDB file", closeMessage("Command Error"));
		assertEquals("PocketLOGGER Log Viewer", viewer.getTitle());
		// A file that passes that check can still fail on its metadata, and the parameter ID is
		// reported.
		open(viewer, write("run.pdb", pdb("Bad", "DataGFMS", new int[] {0, 0, 0, 0, 0, 1, 0x55})));
		assertEquals("Error: Unrecognized parameter ID 85", closeMessage("Command Error"));

		viewer.dispose();
		// With no modules listed, Open has no input filter to offer and reports that instead.
		TaldaTix bare = start("# no modules\n");
		click(item(bare, "Open"));
		assertEquals("Error: No Input Filters registered", closeMessage("Open Error"));
	}

	/**
	 * The Data dialog shows one column per label and one row per sample, and its row selection and
	 * graph.selection follow each other both ways.
	 */
	@Test
	public void dataTableFollowsTheSelectionAndTheLog() throws Exception {
		TaldaTix viewer = start(MODULES);
		open(viewer, write("run.pdb", gfms()));
		waitFor(() -> item(viewer, "Data").isEnabled());
		click(item(viewer, "Data"));
		JTable table = (JTable) find(dialog("Log Data: Track day"), c -> c instanceof JTable);
		assertEquals("Time,RPM,Inj P/W,Timing,Coolant,Inj D/C", columns(table));
		assertEquals("[3000.0, 4000.0, 3500.0]", column(table, 1));
		assertEquals("[12.82, 20.51, 16.45]", column(table, 5));

		// Dragging over the first two rows
		onEdt(() -> {
			// The selection is set the way a mouse drag sets it: adjusting on, then the interval,
			// then adjusting off.
			table.getSelectionModel().setValueIsAdjusting(true);
			table.getSelectionModel().setSelectionInterval(0, 1);
			table.getSelectionModel().setValueIsAdjusting(false);
			return null;
		});
		PlPropertySet properties = viewer.getProperties();
		// Rows 0 and 1 hold times 100 and 100.5, so those become the selected range and 100.5, its
		// end, the current time.
		assertArrayEquals(new float[] {100f, 100.5f}, (float[]) properties.getPropertyObj("graph.selection").getValue(), 0);
		assertEquals(100.5f, properties.getPropertyFloat("graph.currentTime").getValue(), 0);

		// A range set elsewhere selects its rows, and one within a row is kept
		select(properties, 100.4f, 101.3f);
		// 100.4 to 101.3 covers the samples at 100.5 and 101.25, which are rows 1 and 2.
		assertArrayEquals(new int[] {1, 2}, table.getSelectedRows());
		// 100.4 to 100.6 holds only the 100.5 sample, row 1, and the range stays as given rather
		// than becoming the row's time.
		select(properties, 100.4f, 100.6f);
		assertArrayEquals(new int[] {1}, table.getSelectedRows());
		assertArrayEquals(new float[] {100.4f, 100.6f}, (float[]) properties.getPropertyObj("graph.selection").getValue(), 0);

		// Opening a second log rebuilds the open table under the new log's title and columns.
		open(viewer, write("commute.pdb", obd2()));
		JTable rebuilt = (JTable) find(dialog("Log Data: Commute"), c -> c instanceof JTable);
		assertEquals("Time,RPM,Coolant,O2 1 Bank 1,O2 Trim 1 Bank 1", columns(rebuilt));
		assertEquals("[10.0, 3000.0, 194.0, 0.4, 0.0]", row(rebuilt, 0));
		assertEquals("[11.1, 3500.0, 230.0, 0.5, -50.0]", row(rebuilt, 2));
	}

	@Test
	public void scatterGraphsTheSelectedRange() throws Exception {
		TaldaTix viewer = start(MODULES);
		open(viewer, write("run.pdb", gfms()));
		waitFor(() -> item(viewer, "Scatter").isEnabled());
		// 100.5 to 101.25 covers the last two samples, so the axes span only their values.
		viewer.getProperties().getPropertyObj("graph.selection").setValue(new float[] {100.5f, 101.25f});
		click(item(viewer, "Scatter"));
		Window scatter = dialog("Scatter Graph");

		// The lower left corner of the plot is the range's smallest RPM and Timing
		assertEquals("3,500.00 22.00", clickPlot(scatter, 60, -60));
		JComboBox x = (JComboBox) find(scatter, c -> "X".equals(c.getName()));
		onEdt(() -> {
			x.setSelectedItem("Coolant");
			return null;
		});
		// With Coolant on X, the upper right corner reads the range's largest Coolant and Timing,
		// 108 and 25.
		assertEquals("108.00 25.00", clickPlot(scatter, -60, 60));
		assertEquals("Coolant", viewer.getProperties().getPropertyString("window.scatter.xlabel").getValue());

		click(button(scatter, "Close"));
		waitFor(() -> !scatter.isShowing());

		// One sample: its point sits on the plot's lower left corner
		viewer.getProperties().getPropertyObj("graph.selection").setValue(new float[] {101.25f, 101.25f});
		click(item(viewer, "Scatter"));
		Window second = dialog("Scatter Graph");
		// The plot is painted into an image so that one pixel can be checked.
		Component plot = waitFor(() -> find(second, c -> c.getClass().getName().endsWith("ScatterGraph")));
		BufferedImage image = new BufferedImage(plot.getWidth(), plot.getHeight(), BufferedImage.TYPE_INT_RGB);
		onEdt(() -> {
			Graphics g = image.getGraphics();
			g.setClip(0, 0, image.getWidth(), image.getHeight());
			plot.paint(g);
			return null;
		});
		// 60 pixels from the left and bottom is the corner clickPlot read above, and the lone
		// sample is drawn there in black.
		assertEquals(Color.BLACK.getRGB(), image.getRGB(60, image.getHeight() - 60));
		open(viewer, write("commute.pdb", obd2()));
		// Opening another log closes the scatter window.
		waitFor(() -> !second.isShowing());
	}

	@Test
	public void saveAsWritesTheCurrentLogAsCsv() throws Exception {
		TaldaTix viewer = start(MODULES);
		click(item(viewer, "Save"));
		// Save needs a current log, and without one it reports a Save Error.
		assertEquals("Error: No log file loaded", closeMessage("Save Error"));

		open(viewer, write("run.pdb", gfms()));
		waitFor(() -> viewer.getCurrentLog());
		// The file is made absolute so that getParent gives the folder compared with
		// directory.fileSave.
		File csv = new File("run.csv").getAbsoluteFile();
		click(item(viewer, "Save"));
		// Choosing this filter picks PlModuleCSV as the writer.
		choose(csv, "Comma separated values (.csv)");
		waitFor(() -> csv.getParent().equals(viewer.getProperties().getPropertyString("directory.fileSave").getValue()));
		assertEquals(Arrays.asList("Time,RPM,Inj P/W,Timing,Coolant,Inj D/C", "100.0,3000.0,5.128,20.0,93.0,12.82",
			"100.5,4000.0,6.154,25.0,101.0,20.51", "101.25,3500.0,5.641,22.0,108.0,16.45"), Files.readAllLines(csv.toPath()));
	}

	@Test
	public void aboutDialogsOpenAndClose() throws Exception {
		TaldaTix viewer = start(MODULES);
		// Each About item opens a dialog of that title, and its OK button must close it.
		for (String title : new String[] {"About TaldaTix", "About PocketLOGGER"}) {
			click(item(viewer, title));
			Window about = dialog(title);
			click(button(about, "OK"));
			waitFor(() -> !about.isShowing());
		}
	}

	@Test
	public void exitAsksFirstThenSavesWhatTheNextStartReads() throws Exception {
		// With -exitdialog, closing asks first: No keeps the viewer and writes no configuration,
		// while Yes saves and exits.
		TaldaTix viewer = start(MODULES, "-exitdialog");
		File log = write("run.pdb", gfms());
		open(viewer, log);
		waitFor(() -> item(viewer, "Data").isEnabled());
		// The scatter width is changed here so that the restart can show it was saved.
		viewer.getProperties().checkProperty("window.scatter.width", 0).setValue(321);
		viewer.setLocation(345, 234);
		// myY follows the frame's move, so the test waits until the move has landed before
		// exiting.
		waitFor(() -> viewer.myY.getValue() == 234);

		// This acts like the title bar's close button.
		SwingUtilities.invokeLater(() -> viewer.dispatchEvent(new WindowEvent(viewer, WindowEvent.WINDOW_CLOSING)));
		click(button(dialog("TaldaTix"), "No"));
		waitFor(() -> find(c -> c instanceof JOptionPane) == null);
		assertFalse(new File("taldatix.cfg").exists());

		// Exit ends in System.exit, which exitBlocked stops so the test can start a second viewer
		// in the same JVM.
		exitBlocked(() -> {
			click(item(viewer, "Exit"));
			click(button(dialog("TaldaTix"), "Yes"));
			return null;
		});
		viewer.dispose();

		// The new viewer reads taldatix.cfg at start, so it restores the location, the last load
		// folder and the scatter width, and the default of 400 loses to the saved 321.
		TaldaTix next = start(MODULES);
		assertEquals(new Point(345, 234), next.getLocation());
		PlPropertySet read = next.getProperties();
		assertEquals(log.getParent(), read.getPropertyString("directory.fileLoad").getValue());
		assertEquals(321, read.checkProperty("window.scatter.width", 400).getValue());
	}

	/**
	 * Sets graph.selection and notifies on the event thread, as another module would, so that
	 * observers such as the Data table react.
	 */
	static void select(PlPropertySet properties, float... range) throws Exception {
		onEdt(() -> {
			properties.getPropertyObj("graph.selection").setValue(range);
			// setValue only marks the property changed, and observers hear nothing until this
			// call.
			properties.notifyListeners();
			return null;
		});
	}

	/**
	 * Returns the titled option pane's message and closes it with OK, then waits until it is gone
	 * so that a later dialog lookup cannot find it.
	 */
	static String closeMessage(String title) throws Exception {
		Window w = dialog(title);
		String message = (String) ((JOptionPane) find(w, c -> c instanceof JOptionPane)).getMessage();
		click(button(w, "OK"));
		waitFor(() -> !w.isShowing());
		return message;
	}

	/**
	 * Joins the header names with commas, so the result can be compared with a CSV header line.
	 */
	static String columns(JTable table) {
		String s = table.getColumnName(0);
		for (int c = 1; c < table.getColumnCount(); c++)
			s += "," + table.getColumnName(c);
		return s;
	}

	/**
	 * Column c for every row, as the string Arrays.toString gives.
	 */
	static String column(JTable table, int c) {
		Object[] values = new Object[table.getRowCount()];
		for (int r = 0; r < values.length; r++)
			values[r] = table.getValueAt(r, c);
		return Arrays.toString(values);
	}

	/**
	 * Row r across every column, in the same form as column.
	 */
	static String row(JTable table, int r) {
		Object[] values = new Object[table.getColumnCount()];
		for (int c = 0; c < values.length; c++)
			values[c] = table.getValueAt(r, c);
		return Arrays.toString(values);
	}

	/** Clicks the plot at x, y from its left and top, or from its right and bottom where negative; gives the X and Y shown. */
	static String clickPlot(Window scatter, int x, int y) throws Exception {
		// The plot may appear after its dialog, so it is polled for.
		Component plot = waitFor(() -> find(scatter, c -> c.getClass().getName().endsWith("ScatterGraph")));
		return onEdt(() -> {
			// A negative offset counts from the right or bottom edge, so x = -60 on a plot 400
			// wide clicks at 340.
			plot.dispatchEvent(new MouseEvent(plot, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_MASK,
				x < 0 ? plot.getWidth() + x : x, y < 0 ? plot.getHeight() + y : y, 1, false));
			String shown = "";
			// The readout is the toolbar's labels whose text begins with a space, each trimmed and
			// joined with one space.
			for (Component c : ((JToolBar) find(scatter, b -> b instanceof JToolBar)).getComponents())
				if (c instanceof JLabel && ((JLabel) c).getText().startsWith(" "))
					shown += ((JLabel) c).getText().trim() + " ";
			return shown.trim();
		});
	}
}
