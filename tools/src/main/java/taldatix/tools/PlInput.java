package taldatix.tools;

import java.io.InputStream;

import taldatix.viewer.PlInputFilter;
import taldatix.viewer.PlLog;
import taldatix.viewer.PlModuleLoader;

// Reads a .pdb log with the viewer's PlModulePDB, loaded from modules/ as the viewer loads it
public class PlInput {
	public static PlLog inputLog(InputStream is) throws Exception {
		PlInputFilter filter = (PlInputFilter)new PlModuleLoader("PlModulePDB").loadClass("PlModulePDB").newInstance();
		return (PlLog)filter.inputLog(is);
	}
}
