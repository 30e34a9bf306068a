package taldatix.viewer;

import java.io.OutputStream;

///
/// \brief A module that writes a log to a file
///
public interface PlOutputFilter {
	public void outputLog(OutputStream os, PlLogInterface log) throws Exception;
}
