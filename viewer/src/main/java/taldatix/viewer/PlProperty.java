package taldatix.viewer;

import java.io.Serializable;
import java.util.Observable;

///
/// \brief A named setting or event that observers follow - saved with the configuration
///
public class PlProperty extends Observable implements Serializable {
	// Mark as changed - observers hear of it at the next notifyListeners
	public void changed() {
		setChanged();
	}

	public void notifyListeners() {
		notifyObservers();
	}
}
