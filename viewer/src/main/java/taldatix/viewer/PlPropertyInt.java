package taldatix.viewer;

///
/// \brief A property holding an int
///
public class PlPropertyInt extends PlProperty {
	public PlPropertyInt(int value) {
		myValue = value;
	}

	public int getValue() {
		return myValue;
	}

	public void setValue(int value) {
		myValue = value;
		changed();
	}

	private int myValue;
}
