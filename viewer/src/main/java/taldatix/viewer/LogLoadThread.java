package taldatix.viewer;

import java.io.FileInputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

///
/// \brief Loading thread for the viewer
///
class LogLoadThread extends Thread {
	/**
	 * This loads the file off the Swing event thread, so the UI stays responsive during long
	 * loads.
	 */
	LogLoadThread(TaldaTix viewer, String file, PlPropertyString directory, String path) {
		super();
		myViewer = viewer;
		myNewFile = file;
		myOldDir = directory;
		myNewDir = path;
	}

	/**
	 * The directory is remembered only if loading succeeds. setCurrentLog and the error dialog are
	 * both handed to the Swing event thread.
	 */
	public void run() {
		try (FileInputStream fis = new FileInputStream(myNewFile)) {
			// Load the Log File
			PlLogInterface pli = myViewer.inputLog(myNewFile, fis);
			// Remember the load directory
			myOldDir.setValue(myNewDir);
			// Set the Current Log file
			SwingUtilities.invokeLater(() -> myViewer.setCurrentLog(pli));
		} catch (Exception e) {
			SwingUtilities.invokeLater(() -> {
				myViewer.logMessage(e.toString());
				JOptionPane.showMessageDialog(myViewer, "Error: " + e.getMessage(), "Command Error", JOptionPane.ERROR_MESSAGE);
			});
		}
	}

	private final String myNewFile;
	private final PlPropertyString myOldDir;
	private final String myNewDir;
	private final TaldaTix myViewer;
}
