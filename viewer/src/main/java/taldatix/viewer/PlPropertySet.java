package taldatix.viewer;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

///
/// \brief The named properties shared by the viewer and its modules - saved as taldatix.cfg
///
public class PlPropertySet implements Serializable {
	public PlPropertySet(String name) {
		myName = name;
	}

	// The property already there wins over the default, so saved values are kept
	public PlPropertyInt checkProperty(String name, int value) {
		return (PlPropertyInt)find(name, new PlPropertyInt(value));
	}

	public PlPropertyString checkProperty(String name, String value) {
		return (PlPropertyString)find(name, new PlPropertyString(value));
	}

	// Get a property - creating it empty when it is not there yet
	public PlProperty getProperty(String name) {
		return find(name, new PlProperty());
	}

	public PlPropertyString getPropertyString(String name) {
		return (PlPropertyString)find(name, new PlPropertyString(""));
	}

	public PlPropertyFloat getPropertyFloat(String name) {
		return (PlPropertyFloat)find(name, new PlPropertyFloat(0));
	}

	public PlPropertyObj getPropertyObj(String name) {
		return (PlPropertyObj)find(name, new PlPropertyObj(null));
	}

	// Let every changed property notify its observers
	public void notifyListeners() {
		// Observers may add properties, so walk a copy
		Vector all = new Vector(myProperties.values());
		for (int i = 0; i < all.size(); i++)
			((PlProperty)all.get(i)).notifyListeners();
	}

	private PlProperty find(String name, PlProperty created) {
		PlProperty p = (PlProperty)myProperties.get(name);
		if (p == null) {
			p = created;
			myProperties.put(name, p);
		}
		return p;
	}

	private final String myName;
	private final Hashtable myProperties = new Hashtable();
}
