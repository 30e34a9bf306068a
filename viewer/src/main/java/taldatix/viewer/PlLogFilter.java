package taldatix.viewer;

import java.io.File;

import javax.swing.filechooser.FileFilter;

///
/// \brief A registered input or output filter, chosen by file extension
///
public class PlLogFilter extends FileFilter {
	public PlLogFilter(Object filter, String[] types, String description) {
		myFilter = filter;
		myTypes = types;
		myDescription = description;
	}

	// Folders are shown so the chooser can move through them
	public boolean accept(File f) {
		return f.isDirectory() || accept(f.getName());
	}

	// Match the file's extension, case ignored
	public boolean accept(String fileName) {
		String name = fileName.toLowerCase();
		for (int i = 0; i < myTypes.length; i++)
			if (name.endsWith("." + myTypes[i].toLowerCase()))
				return true;
		return false;
	}

	public String getDescription() {
		return myDescription;
	}

	public Object getFilter() {
		return myFilter;
	}

	private final Object myFilter;
	private final String[] myTypes;
	private final String myDescription;
}
