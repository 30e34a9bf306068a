/*
 * Registers a "Data" menu command that opens a dialog listing every sample of the current log in a
 * table, with one column per parameter and column 0 read as time. The command stays disabled until
 * the log-loaded event fires, and each later load closes any open dialog and rebuilds it for the
 * new log. The dialog and the shared "graph.selection" property keep each other in step. Dragging
 * over rows writes the start and end times into the property and sets "graph.currentTime", while
 * outside changes to the property are mapped back to rows by a nearest-time search.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlPropertyFloat;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlRegistryInterface;

public class PlModuleData extends PlMenuCommand {
	private static PlRegistryInterface myReg = null;
	/**
	 * Must run before any constructor call, since the constructor and the dialog both read myReg.
	 */
	public static void Register(PlRegistryInterface r, String[] s) { 
		myReg = r;
		try {myReg.addCommand(new PlModuleData(), "Windows", null, false);}
		catch (Exception e) {
			System.out.println("Failed to initialize Legend Module: " + e);
			e.printStackTrace();
		}
	}
	/**
	 * Null whenever no dialog is open, so Execute builds a window only in that case; destroy sets
	 * it back to null.
	 */
	private DataWindow myData = null;
	private PlPropertyObj mySelection = null;
	private PlPropertyFloat myCurrentTime = null;
	
	public PlModuleData() throws Exception {
		super("Data", 'd');
		disable();
		mySelection = myReg.getProperties().getPropertyObj("graph.selection");
		myCurrentTime = myReg.getProperties().getPropertyFloat("graph.currentTime");
		myReg.getProperties().getProperty("event.logLoaded").addObserver(
			new Observer() { 
				public void update(Observable o, Object a) {
					// With no window open this only enables the command; otherwise the old window
					// is destroyed first, so Execute sees null and rebuilds it on the newly loaded
					// log.
					enable();
					if (myData != null) {
						myData.destroy();
						Execute();
					}
				}
			}
		);
	}
	public String getDescription() { return "Display raw sample data"; }
	public void Execute() {
		if (myData == null) {
			try {
				myData = new DataWindow(this);
				myData.show();
			}
			catch (Exception e) {
				System.out.println("Failed to create window: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	private static class DataWindow extends JDialog implements ListSelectionListener, Observer {
		private LogModel myLogModel = null;
		private JTable myTable = null;
		private boolean myIgnore = false;
		private final PlModuleData owner;
		
		public DataWindow(final PlModuleData owner) throws Exception {
			super(myReg.getFrame());
			this.owner = owner;
			setTitle("Log Data: " + myReg.getCurrentLog().getLogName());
			myLogModel = new LogModel(this, myReg.getCurrentLog());
			myTable = new JTable(myLogModel);
			myTable.getSelectionModel().addListSelectionListener(this);
			myTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			
			JPanel p = new JPanel(new GridBagLayout());
			GridBagConstraints g = new GridBagConstraints();
			g.weightx = 1; g.weighty = 1;
			g.fill = GridBagConstraints.BOTH;
			g.anchor = GridBagConstraints.CENTER;
			p.add(new JScrollPane(myTable), g);
			getContentPane().add("Center", p);
			
			addWindowListener(
				new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						destroy();
					}
				}
			);
			owner.mySelection.addObserver(this);
			pack();
		}
		/**
		 * Example: a selection of {2.0, 5.0} maps each time to its nearest row and selects that
		 * interval, while a null value clears the table selection.
		 */
		public void update(Observable o, Object a) {
			if (myIgnore) return;
			if (o.equals(owner.mySelection)) {
				float[] v = (float[]) owner.mySelection.getValue();
				if (v != null) {
					int r = myLogModel.timeToIndex(v[0]);
					int l = myLogModel.timeToIndex(v[1]);
					myIgnore = true;
					myTable.getSelectionModel().setSelectionInterval(r, l);
					myIgnore = false;
				} else {
					myTable.getSelectionModel().clearSelection();
				}
			}
			
		}
		public void valueChanged(ListSelectionEvent e) {
			// Set while this handler runs so update, reached through the selection property this
			// window observes, does not push the selection back into the table; and set while update
			// selects the rows of a range set elsewhere, so this handler does not replace that range.
			if (myIgnore) return;
			myIgnore = true;
			int r = myTable.getSelectedRow();
			// Last selected row of the single interval, e.g. rows 3 to 6 give r=3 and l=3+4-1=6.
			int l = r + myTable.getSelectedRowCount() - 1;
			// During a drag, a multi-row range is written into the property's existing array,
			// which is created only when the value is null, and changed() announces it.
			if (e.getValueIsAdjusting()) {
				if (r != l) {
					float[] v = (float[]) owner.mySelection.getValue();
					if (v == null) { v = new float[2]; owner.mySelection.setValue(v); }
					v[0] = ((Float) myLogModel.getValueAt(r, 0)).floatValue();
					v[1] = ((Float) myLogModel.getValueAt(l, 0)).floatValue();
					owner.mySelection.changed();
				}
				// If the drag started at the bottom row, the moving end is the top row, so the
				// current time follows r instead of l.
				if (l == myTable.getSelectionModel().getAnchorSelectionIndex()) {
					l = r;
				}
				owner.myCurrentTime.setValue(((Float) myLogModel.getValueAt(l, 0)).floatValue());
				myReg.getProperties().notifyListeners();
			} else if (r == l) {
				owner.mySelection.setValue(null);
				myReg.getProperties().notifyListeners();
			}
			myIgnore = false;
		}
		/**
		 * Unregisters both listeners so the closed dialog stops receiving selection updates, and
		 * clears owner.myData so Execute can open a fresh one.
		 */
		public void destroy() {
			dispose();
			owner.myData = null;
			myLogModel = null;
			myTable.getSelectionModel().removeListSelectionListener(this);
			owner.mySelection.deleteObserver(this);
			myTable = null;
		}
		private static class LogModel extends AbstractTableModel {
			private int myNumRows;
			private int myNumCols;
			private String[] myColNames;
			private Float[][] myValues;
			private final DataWindow window;
			
			/**
			 * Copies every sample once into boxed Floats stored as [parameter][sample], which is
			 * why getValueAt indexes [c][r].
			 */
			public LogModel(DataWindow window, PlLogInterface d) throws Exception {
				this.window = window;
				myColNames = d.getLabels();
				myNumCols = d.getNumParams();
				myNumRows = d.getNumSamples();
				myValues = new Float[myNumCols][myNumRows];
				for (int i = 0; i < myNumCols; i++) {
					float[] s = d.getSamples(i);
					for (int j = 0; j < myNumRows; j++) {
						myValues[i][j] = new Float(s[j]);
					}
				}
			}
			public int getRowCount() { return myNumRows; }
			public int getColumnCount() { return myNumCols; }
			public Object getValueAt(int r, int c) {
				return myValues[c][r];
			}
			public String getColumnName(int c) {
				return myColNames[c];
			}
			/**
			 * Expects column 0 to be ascending with at least one row, and clamps times past either
			 * end. Example with times 0,1,2,3 and t=1.4: l=0 and h=3 give m=1, where 1.4>1 sets
			 * l=1; then m=2, where 1.4<=2 sets h=2. Since 0.4 < 0.6, the result is row 1, and ties
			 * go to h.
			 */
			public final int timeToIndex(float t) {
				int r = 0;
				int h = myNumRows - 1;
				int l = 0;
				// binary search for the nearest row in the time column (column 0)
				if (t <= myValues[0][0]) {
					r = 0;
				} else if (t >= myValues[0][myNumRows - 1]) {
					r = myNumRows - 1;
				} else {
					while (h - l > 1) {
						int m = (h + l) / 2;
						if (t > myValues[0][m]) {
							l = m;
						} else {
							h = m;
						}
					}
					if (t - myValues[0][l] < myValues[0][h] - t) {
						r = l;
					} else {
						r = h;
					}
				}
				return r;
			}
		}
	}
}
