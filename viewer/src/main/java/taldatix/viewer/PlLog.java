/*
 * Holds a log as one float column per labelled parameter, all columns the same length, with column
 * 0 holding Time. Labels are set once; the first setSamples call then fixes the sample count and
 * allocates every column, and each later column must match it. Each setSamples call also records
 * that column's min and max. Time lookups use a nearest-match binary search over column 0, so they
 * rely on times being ascending.
 */
package taldatix.viewer;

///
/// \brief PocketLOGGER Log File - default implementation
///
public class PlLog implements PlLogInterface {
	public final String getLogName() {
		return myName;
	}
	
	public void setLogName(String s) {
		myName = s;
	}
	
	public final String[] getLabels() {
		return myLabels;
	}
	
	/**
	 * Labels may be set only once, and the first must be exactly "Time", since time lookups and
	 * getMinTime/getMaxTime all read column 0.
	 */
	public void setLabels(String[] l) throws Exception {
		if (!"Time".equals(l[0]))
			throw new Exception("Parameter 0 must be Time");
		if (myLabels != null)
			throw new Exception("Labels have already been configured");
		myLabels = l;
		myNumParams = myLabels.length;
	}
	
	/**
	 * Case-insensitive linear scan in which the first matching label wins, so a later duplicate
	 * label cannot be reached by name.
	 */
	public int getParameterIndex(String label) throws Exception {
		for (int i = 0; i < myNumParams; i++)
			if (myLabels[i].equalsIgnoreCase(label))
				return i;
		throw new Exception("Invalid parameter label");
	}

	public void setSamples(int i, float[] data) throws Exception {
		if (myLabels == null || i >= myNumParams)
			throw new Exception("Invalid label index");

		// Initialize storage if necessary
		if (mySamples == null) {
			// The first call, for whichever index, fixes the sample count for every column: with 3
			// labels and 500 samples it allocates a 3 by 500 grid and 3-entry min/max arrays, and
			// rows not yet set stay zero.
			myNumSamples = data.length;
			mySamples = new float[myNumParams][myNumSamples];
			myMin = new float[myNumParams];
			myMax = new float[myNumParams];
		}
		
		// Validate the data dimensions
		if (data.length != myNumSamples)
			throw new Exception("Number of samples does not match existing data");

		// Put specified data in place
		System.arraycopy(data, 0, mySamples[i], 0, myNumSamples);

		// Start Min/Max at the first sample
		myMin[i] = data[0];
		myMax[i] = myMin[i];
		
		// Locate Min/Max values
		for (int j = 1; j < myNumSamples; j++) {
			if (data[j] > myMax[i])
				myMax[i] = data[j];
			if (data[j] < myMin[i])
				myMin[i] = data[j];
		}
	}

	public void setSamples(String lbl, float[] data) throws Exception {
		setSamples(getParameterIndex(lbl), data);
	}
	
	public final int getNumParams() {
		return myNumParams;
	}

	public final int getNumSamples() {
		return myNumSamples;
	}

	public final float getMinTime() {
		return myMin[0];
	}

	public final float getMaxTime() {
		return myMax[0];
	}
	
	public final float getMin(String label) throws Exception {
		int i = getParameterIndex(label);
		return myMin[i];
	}

	public float getMin(int idx) throws Exception {
		if (idx >= myNumParams)
			throw new Exception("Invalid parameter index");
		return myMin[idx];
	}
	
	public final float getMax(String label) throws Exception {
		int i = getParameterIndex(label);
		return myMax[i];
	}

	public float getMax(int idx) throws Exception {
		if (idx >= myNumParams)
			throw new Exception("Invalid parameter index");
		return myMax[idx];
	}
	
	public final float[] getSamples(float t) {
		// Find the record nearest the requested time
		int r = timeToIndex(t);
		
		float[] ret = new float[myNumParams];
		for (int p = 0; p < myNumParams; p++)
			ret[p] = mySamples[p][r];
		
		return ret;
	}
		
	/**
	 * Returns the stored column itself, not a copy, so writes through it change the log without
	 * updating its min and max.
	 */
	public final float[] getSamples(String label) throws Exception {
		int index = getParameterIndex(label);
		return mySamples[index];
	}

	public float[] getSamples(int index) throws Exception {
		if (index >= 0 && index < myNumParams)
			return mySamples[index];
		else
			throw new Exception("Invalid parameter index");
	}

	public final float getClosestTime(float t) {
		int index = timeToIndex(t);
		return mySamples[0][index];
	}

	/**
	 * Both times snap to their nearest records and the range is inclusive: with times 0,1,2,3, a
	 * request from 2.6 to 0.8 snaps to 3 and 1, swaps them and returns 3 values.
	 */
	public float[] getSamples(int index, float startTime, float endTime) throws Exception {
		if (index >= 0 && index < myNumParams) {
			// Find the record nearest the requested time
			int start = timeToIndex(startTime);
			int end = timeToIndex(endTime);
			// Swap values if needed
			if (start > end) {
				int old = start;
				start = end;
				end = old;
			}
			float[] ret = new float[(end-start)+1];
			System.arraycopy(mySamples[index], start, ret, 0, ret.length);
			return ret;
		}
		else
			throw new Exception("Invalid parameter index");
	}
	
	// Binary search code
	private final int timeToIndex(float t) {
		// Times outside the range clamp to the first or last record. With times 0,1,2,3 and t=1.4
		// the loop narrows to left=1, right=2, and since 0.4 < 0.6 it returns 1; an exact midpoint
		// goes to right.
		int left = 0;
		int right = myNumSamples - 1;
		int center = left;
		
		// Proactively deal with requests beyond established ranges
		if (t <= mySamples[0][left])
			return 0;
		if (t >= mySamples[0][right])
			return myNumSamples - 1;
		
		// First slice the search grid in half as long as possible
		while ((right - left) > 1) {
			center = (right + left)/2;
			if (t > mySamples[0][center])
				left = center;
			else
				right = center;
		}
		
		// Then return the closest point
		if ((t - mySamples[0][left]) < (mySamples[0][right] - t))
			return left;
		return right;
	}
	
	// Add a Parameter to an Existing log
	public final void addParameter(String label, float[] data) throws Exception {
		// Validate the data dimensions
		if (data.length != myNumSamples)
			throw new Exception("Number of samples does not match existing data");

		// Change the label data
		int oldNumParams = myNumParams;
		myNumParams++;
		String[] nl = new String[myNumParams];
		System.arraycopy(myLabels, 0, nl, 0, oldNumParams);
		nl[oldNumParams] = label;
		myLabels = nl;

		// Expand the sample array list
		float[][] ns = new float[myNumParams][myNumSamples];
		float[] ma = new float[myNumParams];
		float[] mi = new float[myNumParams];
		// Existing columns move over by reference rather than being copied; the new last row is
		// filled, with its min and max, by the setSamples call below.
		for (int i = 0; i < oldNumParams; i++)
			ns[i] = mySamples[i];
		System.arraycopy(myMax, 0, ma, 0, oldNumParams);
		System.arraycopy(myMin, 0, mi, 0, oldNumParams);
		mySamples = ns;
		myMin = mi;
		myMax = ma;

		// Add in the data
		setSamples(oldNumParams, data);
	}

	private String myName = "Empty";
	private String[] myLabels = null;
	private float[][] mySamples = null;
	private int myNumParams = 0;
	private int myNumSamples = 0;
	private float[] myMin = null;
	private float[] myMax = null;
}
