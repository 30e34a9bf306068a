package taldatix.viewer;

///
/// \brief A loaded log as the viewer and its modules read it
///
public interface PlLogInterface {
	public String getLogName();

	public String[] getLabels();

	public int getNumParams();

	public int getNumSamples();

	public int getParameterIndex(String label) throws Exception;

	public float[] getSamples(int index) throws Exception;

	public float[] getSamples(int index, float startTime, float endTime) throws Exception;

	public float getMinTime();

	public float getMaxTime();
}
