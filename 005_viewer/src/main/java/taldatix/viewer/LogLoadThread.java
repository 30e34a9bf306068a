package taldatix.viewer;

import java.io.FileInputStream;

import javax.swing.JOptionPane;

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
	 * both called from this thread.
	 */
	public void run() {
		try {
			// Load the Log File
			FileInputStream fis = new FileInputStream(myNewFile);
			PlLogInterface pli = myViewer.inputLog(myNewFile, fis);
			fis.close();
			// Remember the load directory
			myOldDir.setValue(myNewDir);
			// Set the Current Log file
			myViewer.setCurrentLog(pli);
		} catch (Exception e) {
			myViewer.logMessage(e.toString());
			JOptionPane.showMessageDialog(myViewer, "Error: " + e.getMessage(), "Command Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private final String myNewFile;
	private final PlPropertyString myOldDir;
	private final String myNewDir;
	private final TaldaTix myViewer;
}
