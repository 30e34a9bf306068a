package taldatix.viewer;

import java.io.InputStream;

///
/// \brief A module that reads a log from a file
///
public interface PlInputFilter {
	public PlLogInterface inputLog(InputStream is) throws Exception;
}
