package taldatix.viewer;

import javax.swing.JFrame;

///
/// \brief What the viewer offers its modules - handed to each module's Register
///
public interface PlRegistryInterface {
	public void addInputFilter(PlInputFilter input, String[] args, String name) throws Exception;

	public void addOutputFilter(PlOutputFilter output, String[] args, String name) throws Exception;

	public void addCommand(PlMenuCommand command, String menuName, String itemName, boolean addSeparator) throws Exception;

	public JFrame getFrame();

	public PlLogInterface getCurrentLog();

	public PlPropertySet getProperties();
}
