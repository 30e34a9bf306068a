package taldatix.viewer;

///
/// \brief A property holding any serializable object
///
public class PlPropertyObj extends PlProperty {
	public PlPropertyObj(Object value) {
		myValue = value;
	}

	public Object getValue() {
		return myValue;
	}

	public void setValue(Object value) {
		myValue = value;
		changed();
	}

	private Object myValue;
}
