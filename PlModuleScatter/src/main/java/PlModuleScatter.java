/*
 * Shows a scatter graph of two chosen log parameters over a time range, as a menu command that
 * opens one dialog per use. Register stores the registry in a static field before building the
 * command, because the constructor reads its properties. Each dialog copies the selected time
 * range and parameter names, builds a ScatterGraph panel from the log's samples, and rebuilds it
 * whenever a parameter changes. The graph maps samples to pixels in transform(), which runs on
 * first paint and on each resize, and maps clicks back to values. Loading a log closes all open
 * dialogs, and window size and parameter choices are written back to shared properties.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlModule;
import taldatix.viewer.PlPropertyInt;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlPropertyString;
import taldatix.viewer.PlRegistryInterface;

/** A scatter graph module: enables selectable x and y parameters and displays
 *  a scatter graph for the selected time range in the current log.
 */
public class PlModuleScatter extends PlMenuCommand
{
    /**
     * Set by Register before the constructor runs; the constructor, dialogs and graphs all read
     * properties and the current log through it.
     */
    static PlRegistryInterface myReg = null;
    /**
     * Fonts and stroke are static, so every dialog uses those set up by the last constructed
     * command; myStroke stays null unless -pointsize is given.
     */
    private static Font myXFont = null;
    private static Font myYFont = null;
    private static Stroke myStroke = null;
    /**
     * Open ScatterDialog instances; each one removes itself in destroy(), and a log load empties
     * the list.
     */
    private ArrayList myScatters = new ArrayList();

    PlPropertyInt myWidth = null;
    PlPropertyInt myHeight = null;

    private PlPropertyString myXParam = null;
    private PlPropertyString myYParam = null;
    /**
     * Holds a float[] of {start, stop} times, read in the dialog constructor.
     */
    private PlPropertyObj mySelection = null; // float[2] or null

    /** Save the registry in a static variable, so we can access it from
     *  subsequent method calls.
     */
    public static void Register(PlRegistryInterface reg, String args[])
    {
        myReg = reg;
        try
        {
            // A construction failure, such as a -fontsize value that is not a number, is caught
            // here, so the command is only left out and the failure is printed.
            reg.addCommand(new PlModuleScatter(args), "Tools", null, false);
        }
        catch(Exception e)
        {
            System.out.println("Failed to initialize Scatter Module: " + e);
        }
    }

    public static void Unregister(PlRegistryInterface reg)
    {

    }

    PlModuleScatter(String args[]) throws Exception
    {
        super("Scatter", 's');

        StringBuffer option = new StringBuffer();

        String fontname = null;

        if (PlModule.getOption(args, "-font", option))
        {
            fontname = option.toString();
        }
        // Font.decode accepts null, so with no -font option the platform's default font is used.
        myXFont = Font.decode(fontname);

        if (PlModule.getOption(args, "-fontsize", option))
        {
            int fontsize = Integer.parseInt(option.toString());
            myXFont = myXFont.deriveFont(Font.PLAIN, fontsize);
        }

        AffineTransform rotateCCW = AffineTransform.getRotateInstance(
            Math.toRadians(-90));

        // The Y font is the X font rotated 90 degrees counterclockwise, so the Y label reads from
        // bottom to top.
        myYFont = myXFont.deriveFont(rotateCCW);

        if (PlModule.getOption(args, "-pointsize", option))
        {
            int pointsize = Integer.parseInt(option.toString());
            // The stroke width sets how large each plotted point appears, since points are drawn
            // as zero-length lines.
            myStroke = new BasicStroke(pointsize);
        }

        PlPropertySet properties = myReg.getProperties();
        // Width and height hold the last graph size, so each new dialog opens at the size the
        // previous graph was resized to.
        myWidth = properties.checkProperty("window.scatter.width", 400);
        myHeight = properties.checkProperty("window.scatter.height", 400);
        myXParam = properties.checkProperty("window.scatter.xlabel", "RPM");
        myYParam = properties.checkProperty("window.scatter.ylabel", "Timing");
        // The menu item stays disabled until the first logLoaded event; afterwards each load also
        // closes every open dialog.
        mySelection = properties.getPropertyObj("graph.selection");

        // Disable the menu item, it gets re-enabled when a log file is loaded
        disable();
        properties.getProperty("event.logLoaded").addObserver(new Observer()
        {
            public void update(Observable o, Object info)
            {
                enable();
                // Walk backwards, destroy() removes the dialog from the list
                for (int i = myScatters.size() - 1; i >= 0; i--)
                {
                    ScatterDialog dialog =
                        (ScatterDialog)myScatters.get(i);
                    dialog.destroy();
                }
                // Leaves the list empty even if a dialog was not removed during its destroy().
                myScatters.clear();
            }
        });
    }

    public String getDescription()
    {
        return "Scatter graph";
    }

    public void Execute()
    {
        // Each call opens a separate dialog; keeping it in the list lets destroy() and a log
        // reload find it later.
        myScatters.add(new ScatterDialog(this));
    }

    // =====================================================================
    //               ScatterDialog
    // =====================================================================
    public static class ScatterDialog extends JDialog
        implements ActionListener
    {
        /**
         * Both times start at -1, which marks them as unset until a selection or the log's full
         * range fills them.
         */
        private float myStartTime;
        private float myStopTime;
        private String myXLabel;
        private String myYLabel;
        private ScatterGraph myScatter;
        private JToolBar myTool;
        private JLabel myXvalue;
        private JLabel myYvalue;

        final PlModuleScatter module;

        public ScatterDialog(PlModuleScatter module)
        {
            this.module = module;
            myStartTime = -1;
            myStopTime = -1;
            myScatter = null;
            myTool = null;

            myXvalue = new JLabel("        ");
            myYvalue = new JLabel("        ");

            setTitle("Scatter Graph");
            if (module.mySelection.getValue() != null)
            {
                // Use current time selection
                float selection[] = (float[])module.mySelection.getValue();
                myStartTime = selection[0];
                myStopTime = selection[1];
            }

            // With no selection, or a selection that has a negative bound, the graph covers the
            // whole log from its minimum to its maximum time.
            if (myStartTime < 0 || myStopTime < 0)
            {
                myStartTime = myReg.getCurrentLog().getMinTime();
                myStopTime = myReg.getCurrentLog().getMaxTime();
            }

            myXLabel = module.myXParam.getValue();
            myYLabel = module.myYParam.getValue();

            addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    destroy();
                }
            });

            // The toolbar is built once and re-added on every reset(), so the combo boxes keep
            // their state across rebuilds.
            myTool = createToolbar();
            reset();
        }

        /** Re-create scatter data with new time and/or parameter(s).
        */
        public void reset()
        {
            // Removing everything and re-adding the toolbar replaces the previous graph or filler
            // panel in the Center slot.
            getContentPane().removeAll();
            getContentPane().add("North", myTool);
            myXvalue.setText("        ");
            myYvalue.setText("        ");

            try
            {
                if (myScatter != null)
                    myScatter.destroy();

                myScatter = new ScatterGraph(this);
                getContentPane().add("Center", myScatter);
            }
            catch (Exception e)
            {
                System.out.println("Failed to create scatter graph: "
                    + e.getMessage());
                JPanel filler = new JPanel();
                filler.setPreferredSize(new Dimension(module.myWidth.getValue(),
                    module.myHeight.getValue()));
                filler.setBackground(Color.white);
                getContentPane().add("Center", filler);
            }
            // pack() sizes the dialog to the graph's preferred size, which comes from the saved
            // width and height.
            pack();
            show();
        }

        private JToolBar createToolbar()
        {
            JToolBar p = new JToolBar();
            JButton closeButton = new JButton("Close");
            // Component names are how actionPerformed tells the Close button and the two combo
            // boxes apart.
            closeButton.setName("Close");
            closeButton.setAlignmentY(0.5f);
            closeButton.setMargin(new Insets(2, 10, 2, 10));
            closeButton.addActionListener(this);
            p.add(closeButton);

            p.addSeparator();

            p.add(new JLabel("X: "));
            String[] labels = myReg.getCurrentLog().getLabels();
            JComboBox choice = new JComboBox(labels);
            choice.setName("X");
            // Capping the maximum at the preferred size keeps the toolbar from stretching the
            // combo box.
            choice.setMaximumSize(choice.getPreferredSize());
            // The selection is set before the listener is added, so it does not fire an action and
            // trigger a rebuild while the dialog is being built.
            choice.setSelectedItem(myXLabel);
            choice.addActionListener(this);
            p.add(choice);
            p.add(myXvalue);

            p.addSeparator();

            p.add(new JLabel("Y: "));
            choice = new JComboBox(labels);
            choice.setName("Y");
            choice.setMaximumSize(choice.getPreferredSize());
            choice.setSelectedItem(myYLabel);
            choice.addActionListener(this);
            p.add(choice);
            p.add(myYvalue);

            p.setFloatable(false);
            return p;
        }

        /** Combobox and close button actions.
          */
        public void actionPerformed(ActionEvent e)
        {
            Component c = (Component)e.getSource();
            if (c.getName() == "X")
            {
                myXLabel = (String)((JComboBox)c).getSelectedItem();
                // Update the property
                module.myXParam.setValue(myXLabel);
                myReg.getProperties().notifyListeners();

                // Rebuilds the graph with the new parameter over the same time range.
                reset();
            }
            else if (c.getName() == "Y")
            {
                myYLabel = (String)((JComboBox)c).getSelectedItem();

                // Update the property
                module.myYParam.setValue(myYLabel);
                myReg.getProperties().notifyListeners();

                reset();
            }
            else if (c.getName() == "Close")
            {
                destroy();
            }
        }

        final void destroy()
        {
            // Removing this dialog from the module's list keeps the log-load observer and later
            // lookups from reaching a disposed dialog.
            int i = module.myScatters.indexOf(this);
            module.myScatters.remove(i);

            if (myScatter != null)
                myScatter.destroy();

            // The fields are cleared after dispose() so the dialog no longer holds its labels,
            // graph or toolbar.
            dispose();
            myXvalue = null;
            myYvalue = null;
            myScatter = null;
            myTool = null;
        }

        static class ScatterGraph extends JPanel
            implements MouseListener, MouseMotionListener
        {
            /**
             * Raw sample values for the time range; myX and myY hold their pixel positions,
             * computed by transform().
             */
            private float[] myXsamples;
            private float[] myYsamples;
            private int[] myX;
            private int[] myY;
            /**
             * Bounds of the samples, found once in the constructor and used by transform() to map
             * values to pixels and by mouseClicked to map pixels back.
             */
            private float myXmin;
            private float myXmax;
            private float myYmin;
            private float myYmax;
            /** Border between edge and graph in pixels.
            */
            private static final int border = 60;

            final ScatterDialog dialog;

            ScatterGraph(ScatterDialog dialog) throws Exception
            {
                this.dialog = dialog;
                myXsamples = null;
                myYsamples = null;
                myX = null;
                myY = null;

                setBackground(Color.white);
                setPreferredSize(new Dimension(
                    dialog.module.myWidth.getValue(),
                    dialog.module.myHeight.getValue()));
                PlLogInterface log = myReg.getCurrentLog();
                int index = log.getParameterIndex(dialog.myXLabel);
                myXsamples = log.getSamples(index, dialog.myStartTime,
                    dialog.myStopTime);
                index = log.getParameterIndex(dialog.myYLabel);
                myYsamples = log.getSamples(index, dialog.myStartTime,
                    dialog.myStopTime);

                // The first sample seeds each bound; an empty array throws here and reset()
                // catches it.
                myXmin = myXsamples[0];
                myXmax = myXsamples[0];
                myYmin = myYsamples[0];
                myYmax = myYsamples[0];
                // The loop runs over the X samples and reads the Y sample at the same index,
                // pairing the two parameters sample by sample.
                for (int i = 1; i < myXsamples.length; i++)
                {
                    myXmax = Math.max(myXmax, myXsamples[i]);
                    myXmin = Math.min(myXmin, myXsamples[i]);

                    myYmax = Math.max(myYmax, myYsamples[i]);
                    myYmin = Math.min(myYmin, myYsamples[i]);
                }

                // MyWidth holds the starting width, so make sure we update it
                // when the user resizes the ScatterDialog.

                addComponentListener(new ComponentAdapter()
                {
                    public void componentResized(ComponentEvent e)
                    {
                        // Saving the new size lets the next dialog open at it; transform() then
                        // recomputes pixel positions for the new plot area.
                        dialog.module.myWidth.setValue(getWidth());
                        dialog.module.myHeight.setValue(getHeight());
                        myReg.getProperties().notifyListeners();
                        transform();
                    }
                });
                addMouseListener(this);
                addMouseMotionListener(this);
            }

            // ================ Swing Stuff ======================

            public void paintComponent(Graphics g)
            {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D)g;

                g2.setColor(Color.black);
                // Drawn one pixel outside the plot area on each side, so the frame does not cover
                // points at the edges.
                g2.drawRect(border-1, border-1,
                    getWidth()-2*border+2, getHeight()-2*border+2);

                Rectangle clip = new Rectangle();
                g2.getClipBounds(clip);

                // The X label is drawn only when the repaint region reaches the bottom margin.
                if (clip.getMaxY() > getHeight() - border)
                {
                    // Center label below graph
                    FontRenderContext context = g2.getFontRenderContext();
                    TextLayout l = new TextLayout(dialog.myXLabel, myXFont,
                        context);
                    Rectangle2D r = l.getBounds();
                    // Centered horizontally; the vertical offset subtracts the bounds' y, which is
                    // negative above the baseline, so the label sits just below the plot frame.
                    l.draw(g2, (int)(getWidth()-r.getWidth()) / 2,
                        (int)(getHeight()-border+r.getHeight()-r.getY()));
                }
                // The Y label is drawn only when the repaint region reaches the left margin; its
                // position comes from the rotated layout's bounds, centered vertically.
                if (clip.getMinX() < border)
                {
                    // Center label left of graph
                    FontRenderContext context = g2.getFontRenderContext();
                    TextLayout l = new TextLayout(dialog.myYLabel, myYFont,
                        context);
                    Rectangle2D r = l.getBounds();
                    l.draw(g2, (int)(border-r.getWidth()),
                        (int)((getHeight()+r.getHeight()) / 2.0));
                }
                if (myStroke != null)
                    g2.setStroke(myStroke);

                // The first paint can come before the first resize.
                if (myX == null)
                    transform();

                // Only points inside the clip are drawn, so a partial repaint skips the rest of
                // the points.
                for (int i = 0; i < myX.length; i++)
                {
                    if (clip.contains(myX[i], myY[i]))
                    {
                        // A zero-length line draws a single point whose size follows the current
                        // stroke.
                        g2.drawLine(myX[i], myY[i], myX[i], myY[i]);
                    }
                }
            }

            /** Transform from samples to x/y coordinates. */
            final void transform()
            {
                // The arrays are allocated once, sized from the Y samples, and refilled on each
                // resize.
                if (myX == null)
                {
                    myX = new int[myYsamples.length];
                    myY = new int[myYsamples.length];
                }

                double w = (double)getWidth() - 2 * border;
                double h = (double)getHeight() - 2 * border;

                // Worked example: a 400 pixel width gives w = 280; for X from 0 to 7000, xScale =
                // 0.04, so the sample 3500 maps to 60 + 140 = 200. A parameter that keeps one value
                // over the range has a scale of 0, so its points sit on the plot's left or bottom edge.
                double xScale = myXmax > myXmin ? w / (myXmax - myXmin) : 0;
                double yScale = myYmax > myYmin ? h / (myYmax - myYmin) : 0;
                for (int i = 0; i < myYsamples.length; i++)
                {
                    myX[i] = (int)(border + (myXsamples[i] - myXmin) * xScale);
                    // Screen y grows downward, so the offset is subtracted from the height to put
                    // larger values nearer the top.
                    myY[i] = (int)(getHeight() - (myYsamples[i] - myYmin) *
                        yScale - border);
                }
            }


            // ================ Mouse Stuff ======================
            public void mouseClicked(MouseEvent e)
            {
                // Only the left button updates the readout.
                if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0)
                {
                    // Inverts transform(): with a 400 pixel width, a 60 border and X from 0 to
                    // 7000, a click at x = 200 gives 0 + 140 * (7000 / 280) = 3500.
                    float x = myXmin + (e.getX() - border) *
                        ((myXmax - myXmin) / (getWidth() - 2 * border));
                    float y = myYmin + (getHeight() - e.getY() - border) *
                        ((myYmax - myYmin) / (getHeight() - 2 * border));

                    // Negative values are shown in parentheses instead of with a minus sign.
                    DecimalFormat formatter = new DecimalFormat(
                        "#,##0.00;( #,##0.00)");

                    // Clicks in the margins map to values outside the sample bounds and leave the
                    // previous readout unchanged.
                    if (x >= myXmin && x <= myXmax)
                    {
                        dialog.myXvalue.setText(" " + formatter.format(x));
                    }
                    if (y >= myYmin && y <= myYmax)
                    {
                        dialog.myYvalue.setText(" " + formatter.format(y));
                    }
                }
            }

            public void mouseMoved(MouseEvent e)
            {
            }

            public void mouseDragged(MouseEvent e)
            {
                // Dragging with the left button updates the readout continuously, as repeated
                // clicks would.
                mouseClicked(e);
            }

            public void mouseEntered(MouseEvent e)
            {
            }

            public void mouseExited(MouseEvent e)
            {
            }

            public void mousePressed(MouseEvent e)
            {
            }

            public void mouseReleased(MouseEvent e)
            {
            }

            /**
             * Releases the arrays; the dialog calls this when it rebuilds or closes the graph.
             */
            private void destroy()
            {
                myX = null;
                myY = null;

                myXsamples = null;
                myYsamples = null;
            }
        }
    }
}
