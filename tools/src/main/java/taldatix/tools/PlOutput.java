package taldatix.tools;

import java.io.OutputStream;

import taldatix.viewer.PlLog;
import taldatix.viewer.PlModuleLoader;
import taldatix.viewer.PlOutputFilter;

// Writes a log as CSV with the viewer's PlModuleCSV, loaded from modules/ as the viewer loads it
public class PlOutput {
	public static void outputLog(OutputStream os, PlLog log) throws Exception {
		PlOutputFilter filter = (PlOutputFilter)new PlModuleLoader("PlModuleCSV").loadClass("PlModuleCSV").newInstance();
		filter.outputLog(os, log);
	}
}
