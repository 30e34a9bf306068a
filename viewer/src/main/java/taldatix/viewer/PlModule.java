package taldatix.viewer;

///
/// \brief Helpers for reading module and viewer options
///
public class PlModule {
	// Is name among the args
	public static boolean getOption(String[] args, String name) {
		return getOption(args, name, new StringBuffer());
	}

	// As above, and the argument after name goes into value, which is emptied first
	public static boolean getOption(String[] args, String name, StringBuffer value) {
		value.setLength(0);
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals(name)) {
				if (i + 1 < args.length)
					value.append(args[i + 1]);
				return true;
			}
		}
		return false;
	}
}
