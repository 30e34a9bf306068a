/*
 * Builds and shows a non-modal dialog over the owner frame. It holds the image at imagePath, found
 * through the system class loader, above an OK button that disposes it.
 */
package taldatix.viewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

///
/// \brief Help > About dialog - an image and a button that closes it
///
public class PlAbout extends JDialog {
	public PlAbout(JFrame owner, String title, String imagePath) {
		super(owner, title);
		// A missing image leaves only the button, and nothing is thrown.
		URL url = ClassLoader.getSystemClassLoader().getResource(imagePath);
		if (url != null)
			getContentPane().add("Center", new JLabel(new ImageIcon(url)));
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				dispose();
			}
		} );
		getContentPane().add("South", ok);
		pack();
		setLocationRelativeTo(owner);
		// The constructor shows the dialog itself, so callers only create it.
		show();
	}
}
