package taldatix.viewer;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the viewer as its users do, in the test's working folder with the module jars the build
 * made, and drives it through its menus and dialogs.
 */
public abstract class ViewerTestCase {
	static final String MODULES = "PlModulePDB\nPlModuleData\nPlModuleScatter\nPlModuleCSV\n";

	@Before
	public void freshFolder() throws Exception {
		new File("taldatix.cfg").delete();
		new File("modules").mkdir();
		for (File jar : new File(System.getProperty("modules.dir")).listFiles())
			Files.copy(jar.toPath(), new File("modules", jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@After
	public void closeWindows() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
	}

	static TaldaTix start(String modules, String... args) throws Exception {
		write("modules.conf", modules.getBytes());
		TaldaTix.main(args);
		return (TaldaTix) waitFor(() -> find(c -> c instanceof TaldaTix));
	}

	static File write(String name, byte[] content) throws Exception {
		File f = new File(name).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(content);
		}
		return f;
	}

	/** A .pdb laid out as PlModulePDB reads it: block i at 0x70 + 0x20 * i is record i, block 0 the metadata. */
	static byte[] pdb(String name, String tag, int[]... blocks) {
		byte[] b = new byte[0x70 + 0x20 * blocks.length];
		System.arraycopy(name.getBytes(), 0, b, 0, name.length());
		b[0x37] = 0x70;
		System.arraycopy(tag.getBytes(), 0, b, 0x3c, 8);
		b[0x4d] = (byte) blocks.length;
		for (int i = 0; i < blocks.length; i++) {
			int ofs = 0x70 + 0x20 * i;
			b[0x4e + i * 8 + 3] = (byte) ofs;
			b[0x4e + i * 8 + 2] = (byte) (ofs >> 8);
			b[0x4e + i * 8 + 7] = (byte) i;
			for (int j = 0; j < blocks[i].length; j++)
				b[ofs + j] = (byte) blocks[i][j];
		}
		return b;
	}

	/** "Track day": RPM, Inj P/W, Timing, Coolant; RPM 3000, 4000, 3500 at times 100, 100.5, 101.25. */
	static byte[] gfms() {
		return pdb("Track day", "DataGFMS", new int[] {0, 0, 0, 0, 0, 4, 0x21, 0x29, 0x06, 0x07},
			new int[] {0, 100, 0, 96, 20, 30, 100, 50, 128, 24, 35, 90, 0xff},
			new int[] {0, 101, 25, 112, 22, 32, 80, 0xff});
	}

	/** "Commute": RPM (2 bytes), Coolant, O2 1 Bank 1 with its trim; samples 5 bytes apart. */
	static byte[] obd2() {
		int[] meta = new int[23];
		meta[5] = 3; meta[6] = 0x0c; meta[7] = 0x05; meta[8] = 0x14;
		meta[0x13] = 5;
		meta[21] = 2; meta[22] = 3;
		return pdb("Commute", "DataObd2", meta, new int[0],
			new int[] {0, 10, 0, 0x2e, 0xe0, 130, 80, 128, 40, 0x3e, 0x80, 140, 90, 100, 0xff},
			new int[] {0, 11, 10, 0x36, 0xb0, 150, 100, 64, 0xff});
	}

	static <T> T onEdt(Callable<T> call) throws Exception {
		if (SwingUtilities.isEventDispatchThread())
			return call.call();
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/** Polls on the event thread until the call gives something other than null or false. */
	static <T> T waitFor(Callable<T> call) throws Exception {
		for (int i = 0; i < 100; i++) {
			T value = onEdt(call);
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			Thread.sleep(100);
		}
		fail("Timed out waiting");
		return null;
	}

	static Component find(Predicate<Component> p) {
		for (Window w : Window.getWindows()) {
			Component c = w.isShowing() ? find(w, p) : null;
			if (c != null)
				return c;
		}
		return null;
	}

	static Component find(Component c, Predicate<Component> p) {
		if (p.test(c))
			return c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				Component found = find(child, p);
				if (found != null)
					return found;
			}
		return null;
	}

	static Window dialog(String title) throws Exception {
		return (Window) waitFor(() -> find(c -> c instanceof Dialog && title.equals(((Dialog) c).getTitle())));
	}

	static AbstractButton button(Container in, String text) {
		return (AbstractButton) find(in, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
	}

	static JMenuItem item(TaldaTix viewer, String text) throws Exception {
		return onEdt(() -> {
			for (int i = 0; i < viewer.getJMenuBar().getMenuCount(); i++) {
				JMenu menu = viewer.getJMenuBar().getMenu(i);
				for (int j = 0; j < menu.getItemCount(); j++)
					if (menu.getItem(j) != null && menu.getItem(j).getText().startsWith(text))
						return menu.getItem(j);
			}
			return null;
		});
	}

	/** Clicks as a user does, without waiting for what the click opens. */
	static void click(AbstractButton b) {
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	/** Picks a file, and the filter with that description unless null, in the chooser that the click opened. */
	static void choose(File file, String filter) throws Exception {
		JFileChooser fc = (JFileChooser) waitFor(() -> find(c -> c instanceof JFileChooser));
		onEdt(() -> {
			for (FileFilter f : fc.getChoosableFileFilters())
				if (f.getDescription().equals(filter))
					fc.setFileFilter(f);
			fc.setSelectedFile(file);
			fc.approveSelection();
			return null;
		});
	}

	static void open(TaldaTix viewer, File file) throws Exception {
		click(item(viewer, "Open"));
		choose(file, null);
	}

	/** Runs exit(), which ends with System.exit; that last step is stopped so the test goes on. */
	static void exitBlocked(Callable<?> run) throws Exception {
		boolean[] exited = new boolean[1];
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
				if (p.getName().startsWith("exitVM")) {
					exited[0] = true;
					throw new SecurityException("exit");
				}
			}
		});
		try {
			run.call();
			waitFor(() -> exited[0]);
		} finally {
			System.setSecurityManager(null);
		}
	}
}
