import java.io.OutputStream;
import java.io.PrintWriter;

import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlOutputFilter;
import taldatix.viewer.PlRegistryInterface;

/** An output module that writes a log as comma separated values (.csv):
*   the labels on the first line, then one line per sample.
*/
public class PlModuleCSV implements PlOutputFilter {
	// My output signature description
	private static String[] myTypes = { "csv" };
	private static String myDescription = "Comma separated values (.csv)";

	public static void Register(PlRegistryInterface regInt, String[] args) throws Exception {
		regInt.addOutputFilter(new PlModuleCSV(), myTypes, myDescription);
	}

	// The stream is left open for the caller to close
	public void outputLog(OutputStream os, PlLogInterface log) throws Exception {
		PrintWriter out = new PrintWriter(os);
		String[] labels = log.getLabels();
		out.println(String.join(",", labels));
		float[][] samples = new float[labels.length][];
		for (int i = 0; i < labels.length; i++)
			samples[i] = log.getSamples(i);
		for (int j = 0; j < log.getNumSamples(); j++) {
			for (int i = 0; i < labels.length; i++)
				out.print((i > 0 ? "," : "") + samples[i][j]);
			out.println();
		}
		out.flush();
	}
}
