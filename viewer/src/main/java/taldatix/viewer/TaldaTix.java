package taldatix.viewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

///
/// \brief Main TaldaTix Application UI - for viewing PocketLOGGER Log files
///
public class TaldaTix extends JFrame implements PlRegistryInterface {
	/**
	 * Any startup failure, including a module that fails to load, ends up here and is printed to
	 * the console.
	 */
	public static void main(String[] args) {
		try {
		new TaldaTix(args);
		} catch (Throwable e) {
			System.out.println("Fatal Error : " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	private TaldaTix(String[] args) throws Exception {
		// Show Running message
		logMessage("TaldaTix starting");
		
		// Look for a configuration file
		try {
			// The configuration is a Java-serialized PlPropertySet. Only a missing file is
			// tolerated. A corrupt file or unknown class propagates out of the constructor.
			ObjectInputStream in = new ObjectInputStream(new FileInputStream("taldatix.cfg"));
			myProperties = (PlPropertySet)in.readObject();
			in.close();
		} catch (FileNotFoundException ex) {
			// Okay to have no configuration file
			logMessage("No saved configuration");
		}
		if (PlModule.getOption(args, "-exitdialog"))
			myExitDialog = true;
		if (PlModule.getOption(args, "-log"))
			myLogDialog = true;
		// Until this is set, logMessage writes only to the console. That is why "TaldaTix
		// starting" never reaches the property.
		myLogMessage = myProperties.checkProperty("event.logMessage", "");
		// With -log, a window lists each message as the property notifies it
		if (myLogDialog) {
			final JTextArea logText = new JTextArea(10, 50);
			JDialog logWindow = new JDialog(this, "TaldaTix Log");
			logWindow.getContentPane().add("Center", new JScrollPane(logText));
			myLogMessage.addObserver(new Observer() {
				public void update(Observable o, Object arg) {
					logText.append(myLogMessage.getValue() + "\n");
				}
			} );
			logWindow.pack();
			logWindow.show();
		}
		
		// Initialize the Frame and MenuBar
		setTitle(myTitle);
		setSize(600, 400);
		setLocation(500, 500);
		createMenuBar();

		// Load our main window position from the configuration file
		myX = myProperties.checkProperty("window.main.x", 280);
		myY = myProperties.checkProperty("window.main.y", 200);
		setLocation(myX.getValue(), myY.getValue());

		// Add our image
		URL url = ClassLoader.getSystemClassLoader().getResource(
				"taldatix/viewer/images/car.gif");
		if (url != null) {
			ImageIcon ico = new ImageIcon(url);
			JLabel lab = new JLabel(ico);
			getContentPane().add("Center", lab);
			setIconImage(ico.getImage());
		}
		
		// Intercept window close event
		addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					exit();
				}
			}
		);
		// Swing must not close the frame itself, so every close goes through exit(), which asks
		// for confirmation and saves the configuration.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// Display our main window
		show();
		
		// Connect components to our properties
		addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent e) {
				myX.setValue(TaldaTix.this.getX());
				myY.setValue(TaldaTix.this.getY());
			}
		});
	
		// Load Modules
		if (!loadModules("modules.conf")) {
			throw new Exception("Module initialization failure");
		}
	}
	
	// Create our base MenuBar
	private void createMenuBar() {
		// Create a place to hold the menu items
		JMenuBar menuBar = new JMenuBar();
		
		// File Menu
		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic('f');
		menuBar.add(fileMenu);
		
		// Open
		JMenuItem openMenu = new JMenuItem("Open...", 'o');
		openMenu.setName("Open");
		openMenu.setToolTipText("Open a new log");
		fileMenu.add(openMenu);
		fileMenu.addSeparator();
		openMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				inputLog();			
			}
		} );
		
		// Save
		JMenuItem saveMenu = new JMenuItem("Save As...", 's');
		saveMenu.setName("Save");
		saveMenu.setToolTipText("Save current log");
		fileMenu.add(saveMenu);
		fileMenu.addSeparator();
		saveMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				outputLog();
			}
		} );
		
		// Exit
		JMenuItem exitMenu = new JMenuItem("Exit", 'x');
		exitMenu.setName("Exit");
		exitMenu.setToolTipText("Exit TaldaTix");
		fileMenu.add(exitMenu);
		exitMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				exit();
			}
		} );
		
		// Preferences
		JMenu prfMenu = new JMenu("Preferences");
		prfMenu.setMnemonic('p');
		// Preferences, Windows and Tools start disabled. addCommand enables a menu when a module
		// inserts into it.
		prfMenu.setEnabled(false);
		menuBar.add(prfMenu);
		
		// Windows
		JMenu wndMenu = new JMenu("Windows");
		wndMenu.setMnemonic('s');
		wndMenu.setEnabled(false);
		menuBar.add(wndMenu);
		
		// Tools
		JMenu toolsMenu = new JMenu("Tools");
		toolsMenu.setMnemonic('t');
		toolsMenu.setEnabled(false);
		menuBar.add(toolsMenu);
		
		// Set the menu bar
		setJMenuBar(menuBar);
		
		// Help
		JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic('h');	
		helpMenu.setEnabled(true);
		menuBar.add(helpMenu);
		
		// About TaldaTix
		JMenuItem aboutPl = new JMenuItem("About TaldaTix", 'v');
		aboutPl.setName("About TaldaTix");
		aboutPl.setToolTipText("About TaldaTix");
		helpMenu.add(aboutPl);
		aboutPl.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				new PlAbout(TaldaTix.this, "About TaldaTix", "taldatix/viewer/images/taldatix.gif");
			}
		} );
		
		// About PocketLOGGER
		JMenuItem aboutPk = new JMenuItem("About PocketLOGGER", 'p');
		aboutPk.setName("About PocketLOGGER");
		aboutPk.setToolTipText("About PocketLOGGER");
		helpMenu.add(aboutPk);
		aboutPk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				new PlAbout(TaldaTix.this, "About PocketLOGGER", "taldatix/viewer/images/digitaltuning.gif");
			}
		} );
		
		// Set the menu bar
		setJMenuBar(menuBar);
	}
	
	// Load and register modules - returns true on success
	private boolean loadModules(String configFile) {
		// Open the configuration file
		String line = "";
		// The current line is kept out here so the catch can report which module failed. The
		// first failure stops all remaining lines.
		try (FileInputStream inputFileStream = new FileInputStream(configFile)) {
			LineNumberReader lineReader = new LineNumberReader(new InputStreamReader(inputFileStream));
			// Iterate through the file
			while ((line = lineReader.readLine()) != null) {
				line = line.trim();
				// Parse the line into an String array.
				if (line.length() > 0 && line.charAt(0) != '#') {
					StringTokenizer tok = new StringTokenizer(line);
					// First token is the name
			    	String name = tok.nextToken();
			    	// Remaining tokens are the "args"
			    	String[] args = new String[tok.countTokens()];
			    	for (int i = 0; i < args.length; i++)
			    		args[i] = tok.nextToken();
			    	// Create a Module Loader
					PlModuleLoader loader = new PlModuleLoader(name);
					// Load Module
					loadModule(loader, name, args);
				}
			}
		} catch (Exception e) {
			logMessage("Initialization failure for module: " + line);
			logMessage(e.getMessage());
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			e.printStackTrace(new PrintStream(stream));
			logMessage(stream.toString());
			return false;
		}
		// All loaded ok
		return true;
	}
	
	// Dynamically load modules - by type, passing args
	private void loadModule(ClassLoader loader, String modName, String[] args) throws Exception {
		// Use the specified Loader to load the module
		Class mod = loader.loadClass(modName);
		if (mod == null)
			throw new Exception("Unable to load module class " + modName);
		// Create a reference to our loaded interface - to ensure same class
		Class reg = ClassLoader.getSystemClassLoader().loadClass("taldatix.viewer.PlRegistryInterface");
		Class param = args.getClass();
		// Initialize the Module
		Method register = mod.getMethod("Register", new Class[] {reg, param});
    	// Register Module with plRegistry
		logMessage("Registering module: " + modName);
    	// The null target means Register must be static. Anything it throws arrives wrapped in
    	// InvocationTargetException.
    	register.invoke(null, new Object[] {this, args});
	}
	
	// Exit the Application - optionally confirming first
	final void exit() {
		// Popup Confirmation Dialog
		if (myExitDialog &&
			JOptionPane.showConfirmDialog(this,
		    "      Exit TaldaTix", "TaldaTix", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
		    	return;
		// Save out the Property Set
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("taldatix.cfg"));
			out.writeObject(myProperties);
			out.flush();
			out.close();
		} catch (Exception e) {
			// Ignore error - we are trying to exit anyway
		}
		// Exit out of Java - no return
		System.exit(0);
	}

	// Do Log Load from a Selected File
	private synchronized void inputLog() {
		try {
			// Filters come from modules. With none registered, the chooser is never shown.
			if (myInputFilters.size() == 0)
				throw new Exception("No Input Filters registered");

			// Select a Filename to Load and load it
			PlPropertyString dir = myProperties.getPropertyString("directory.fileLoad");
			JFileChooser fc = new JFileChooser(new File("."));
			fc.setCurrentDirectory(new File(dir.getValue()));
			for (int i=0; i < myInputFilters.size(); i++)
				fc.addChoosableFileFilter((FileFilter)myInputFilters.get(i));

			int ret = fc.showOpenDialog(TaldaTix.this);
			if (ret != JFileChooser.APPROVE_OPTION)
				return;
			String fname = fc.getSelectedFile().getPath();
			String path = fc.getCurrentDirectory().getAbsolutePath();
			fc.resetChoosableFileFilters();

			// Create a new Thread to handle Log Load
			LogLoadThread load = new LogLoadThread(this, fname, dir, path);
			load.start();
		} catch (Exception e) {
			logMessage(e.toString());
			JOptionPane.showMessageDialog(this, "Error: " + e.getMessage(), "Open Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	// Do Log Save to a Selected File
	private synchronized void outputLog() {
		try {
			if (myLog == null)
				throw new Exception("No log file loaded");

			if (myOutputFilters.size() == 0)
				throw new Exception("No Output Filters provided");

			// Select a Filename to save to
			PlPropertyString dir = myProperties.getPropertyString("directory.fileSave");
			JFileChooser fc = new JFileChooser(new File("."));
			fc.setCurrentDirectory(new File(dir.getValue()));
			for (int i=0; i < myOutputFilters.size(); i++)
				fc.addChoosableFileFilter((FileFilter)myOutputFilters.get(i));

			int ret = fc.showSaveDialog(this);
			if (ret != JFileChooser.APPROVE_OPTION)
				return;

			FileFilter selectedFilter = fc.getFileFilter();
			// The chooser's built-in accept-all filter is not a PlLogFilter, so it cannot be used
			// to save.
			if (!(selectedFilter instanceof PlLogFilter))
				throw new Exception("You must select an output filter");

			PlLogFilter outFilter = (PlLogFilter)selectedFilter;
			String fname = fc.getSelectedFile().getPath();
			fc.resetChoosableFileFilters();

			// Save the Log
			try (FileOutputStream os = new FileOutputStream(fname)) {
				PlOutputFilter out = (PlOutputFilter)outFilter.getFilter();
				out.outputLog(os, myLog);
			}

			// Remember saved directory for next save
			dir.setValue(fc.getCurrentDirectory().getAbsolutePath());
			myProperties.notifyListeners();
		} catch (Exception e) {
			logMessage(e.toString());
			JOptionPane.showMessageDialog(this, "Error: " + e.getMessage(), "Save Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	// Install a new Input Filter
	public void addInputFilter(PlInputFilter input, String[] args, String name) throws Exception {
		// Verify Valid input
		if (input == null)
			throw new Exception("Invalid Input Filter");
		// Create Filter Object
		PlLogFilter filter = new PlLogFilter(input, args, name);
		// Push Filter on Vector
		myInputFilters.add(filter);
		// Log the Addition
		logMessage("Added input filter " + name);
	}

	// Install a new Output Filter
	public void addOutputFilter(PlOutputFilter output, String[] args, String name) throws Exception {
		// Verify Valid input
		if (output == null)
			throw new Exception("Invalid Output Filter");
		// Create Filter Object
		PlLogFilter filter = new PlLogFilter(output, args, name);
		// Push Filter on Vector
		myOutputFilters.add(filter);
		// Log the Addition
		logMessage("Added output filter " + name);
	}

	// Access to Graphics context for optional parenting
	public JFrame getFrame() {
		return this;
	}

	// Provide access to currently loaded Log (if any)
	public PlLogInterface getCurrentLog() {
		return myLog;
	}

	// Set the currently loaded Log and Display
	public void setCurrentLog(PlLogInterface log) {
		// Run the Garbage collector to recover memory from unloading the last log
		Runtime rt = Runtime.getRuntime();
		rt.gc();
		rt.runFinalization();

		// Set the Title
		setTitle("PocketLOGGER Log Viewer:   " + log.getLogName());

		// Set the loaded Log File
		myLog = log;
		logMessage("Set log to " + myLog.getLogName());

		// Notify that the Log is Loaded
		myProperties.getProperty("event.logLoaded").changed();
		myProperties.notifyListeners();
	}

	// Load a file with the appropriate filter (based on filename)
	public PlLogInterface inputLog(String fileName, InputStream in) throws Exception {
		// Search for a Filter to Load the File
		for(int i=0; i < myInputFilters.size(); i++) {
			PlLogFilter filter = (PlLogFilter)myInputFilters.get(i);
			if (filter.accept(fileName)) {
				// Load the Log Table
				PlInputFilter input = (PlInputFilter)filter.getFilter();
				return input.inputLog(in);
			}
		}
		// If no Filter was found an Error must be reported
		throw new Exception("No suitable filter for " + fileName);
	}

	// Install a new custom Menu Item
	public void addCommand(PlMenuCommand command, String menuName, String itemName, boolean addSeparator) throws Exception {
		// Get Menu List
		JMenuBar menuBar = getJMenuBar();
		// Iterate Menus - find by Name or throw
		JMenu menu = null;
		// A menu matches when its text starts with menuName, so a short prefix picks the first
		// such menu.
		for (int i=0; i < menuBar.getMenuCount(); i++) {
			menu = menuBar.getMenu(i);
			if (menu == null || !(menu instanceof JMenu) || !menu.getText().startsWith(menuName))
				menu = null;
			else
				break;
		}
		// Throw Exception on Invalid Menu Specification
		if (menu == null)
			throw new Exception("Menu " + menuName + " does not exist");

		// Figure sub-menu insertion point
		int position = menu.getMenuComponentCount();
		if (itemName != null && itemName.length() > 0) {
			for (int i=0; i < menu.getMenuComponentCount(); i++) {
				if (menu.getMenuComponent(i) instanceof JMenuItem &&
					((JMenuItem)menu.getMenuComponent(i)).getText().startsWith(itemName)) {
						position = i+1;
						// Disallow insertions after same section separator
						if (position < menu.getMenuComponentCount() &&
							menu.getMenuComponent(position) instanceof JSeparator)
							position++;
						break;
				}
			}
		}

		JMenuItem newItem = command.getItem();
		newItem.setToolTipText(command.getDescription());

		// At the end of the specified list
		menu.insert(newItem, position);
		menu.setEnabled(true); // Enable incase it was disabled

		// Add Optional Separator
		if (addSeparator)
			menu.insertSeparator(position + 1); // Add after it

		// Log the addition
		logMessage("Added command " + command.getItem().getText());
	}

	// Provide access to the Property Set
	public PlPropertySet getProperties() {
		return myProperties;
	}

	// Write a message to the log for output by both dialog and filter
	public void logMessage(String message) {
		// Write to the System console
		System.out.println(message);
		// Write to our log
		if (myLogMessage != null) {
			myLogMessage.setValue(message);
			myLogMessage.notifyListeners();
		}
	}

	// Member Variables for our TaldaTix - a likely target for encapsulation
	private final String myTitle = "PocketLOGGER Log Viewer";
	private boolean myExitDialog = false;
	private boolean myLogDialog = false;
	PlPropertyInt myX = null;
	PlPropertyInt myY = null;
	private PlPropertyString myLogMessage = null;

	// Member Variables for our PlRegistry Interface - likely target for encapsulation
	private Vector myInputFilters = new Vector();
	private Vector myOutputFilters = new Vector();
	private PlLogInterface myLog = null;
	PlPropertySet myProperties = new PlPropertySet("root");
}
