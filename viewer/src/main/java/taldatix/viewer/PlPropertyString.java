/*
 * A string setting: setValue marks it changed, so observers hear of it at the next
 * notifyListeners.
 */
package taldatix.viewer;

///
/// \brief A property holding a string
///
public class PlPropertyString extends PlProperty {
	public PlPropertyString(String value) {
		myValue = value;
	}

	public String getValue() {
		return myValue;
	}

	public void setValue(String value) {
		myValue = value;
		changed();
	}

	private String myValue;
}
