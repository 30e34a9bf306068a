package taldatix.viewer;

///
/// \brief A property holding a float
///
public class PlPropertyFloat extends PlProperty {
	public PlPropertyFloat(float value) {
		myValue = value;
	}

	public float getValue() {
		return myValue;
	}

	public void setValue(float value) {
		myValue = value;
		changed();
	}

	private float myValue;
}
