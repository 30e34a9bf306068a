/*
 * Base for module menu commands. The constructor creates a menu item whose action calls the
 * subclass's Execute on the event thread, and enable and disable switch that same item.
 */
package taldatix.viewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

///
/// \brief A module's menu item - the viewer places it, choosing it runs Execute
///
public abstract class PlMenuCommand {
	public PlMenuCommand(String name, char mnemonic) {
		myItem = new JMenuItem(name, mnemonic);
		myItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				Execute();
			}
		} );
	}

	public JMenuItem getItem() {
		return myItem;
	}

	public void enable() {
		myItem.setEnabled(true);
	}

	public void disable() {
		myItem.setEnabled(false);
	}

	public abstract String getDescription();

	public abstract void Execute();

	/**
	 * Created once in the constructor, so getItem always returns the same item.
	 */
	private final JMenuItem myItem;
}
