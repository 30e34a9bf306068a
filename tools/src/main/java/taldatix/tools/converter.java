/*
 * Converts log files picked in a file dialog into CSV files beside them, reporting progress in a
 * small window. main lets the user pick several files, builds the window (which shows itself at
 * once) and passes the absolute paths to convert. convert reads each file ending in .pdb with
 * PlInput and writes the result with PlOutput. It reports each outcome through add, which writes
 * to both the text area and standard output. The single button exits the program whenever it is
 * pressed, and its label becomes Close once every file has been handled.
 */
package taldatix.tools;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import taldatix.viewer.PlLog;

public class converter extends JFrame
  implements ActionListener
{
  public static void main(String[] paArgs)
  {
    try
    {
      JFileChooser chooser = new JFileChooser(new File("."));

      chooser.setMultiSelectionEnabled(true);

      System.out.println("About to select files");
      // Cancelling or a dialog error ends the program before any frame is built.
      if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
      {
        System.out.println("File selection aborted");
        System.exit(0);
      }

      System.out.println("File selection complete");
      File[] selectedFiles = chooser.getSelectedFiles();

      System.out.println("File selection complete " + selectedFiles.length);

      converter frame = new converter();

      System.out.println("Converter created");
      String[] paths = new String[selectedFiles.length];

      for (int i = 0; i < selectedFiles.length; i++)
        paths[i] = selectedFiles[i].getAbsolutePath();

      System.out.println("Calling conversion");
      frame.convert(paths);
    }
    catch (Throwable error)
    {
      System.out.println("Fatal Error : " + error.getMessage());
      error.printStackTrace();
    }
  }

  /**
   * Holds one line per file outcome, and the scrollbars keep long runs readable.
   */
  private JTextArea  myText   = new JTextArea(20, 40);
  private JScrollPane myScroll = new JScrollPane(myText, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
  private JButton    myButton = new JButton("Cancel");

  public converter()
    throws Exception
  {
    setTitle("TaldaTix Log Converter");

    myButton.setName("cancel");
    myButton.addActionListener(this);

    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();

    constraints.weightx = 1.0D;constraints.weighty = 1.0D;
    constraints.gridx = 0;constraints.gridy = 0;
    constraints.gridwidth = 2;
    // The log area grows with the window.
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.insets = new Insets(20, 10, 20, 10);

    panel.add(myScroll, constraints);

    constraints.weightx = 1.0D;constraints.weighty = 0.0D;
    constraints.gridx = 0;constraints.gridy = 1;
    constraints.gridwidth = 1;
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.insets = new Insets(10, 10, 10, 10);

    panel.add(myButton, constraints);

    getContentPane().add(panel);

    pack();
    setVisible(true);
  }

  /**
   * convert calls this once per file, and the added newline keeps each message on its own line.
   */
  public void add(String paMsg)
  {
    myText.append(paMsg + '\n');
    System.out.println(paMsg);
  }

  /**
   * Pressing Cancel during a run or Close after it ends the whole program, including any
   * conversion still in progress.
   */
  public void actionPerformed(ActionEvent paEvent)
  {
    System.exit(0);
  }

  public void convert(String[] paFiles)
    throws Exception
  {
    System.out.println("Starting conversion " + paFiles.length);
    for (int i = 0; i < paFiles.length; i++)
    {
      System.out.println("Converting " + paFiles[i]);
      try
      {
        // The test ignores case, so "Run.PDB" also matches; its last three characters are cut and
        // lowercase "csv" is added, giving "Run.csv".
        if (paFiles[i].toLowerCase().endsWith(".pdb"))
        {
          // Replace the "pdb" extension with "csv"
          String csvName = paFiles[i].substring(0, paFiles[i].length() - 3);

          csvName = csvName + "csv";

          PlLog log;
          // Reading finishes and the input closes before the output is opened, so a file that
          // fails to read leaves no CSV behind.
          try (FileInputStream input = new FileInputStream(paFiles[i]))
          {
            log = PlInput.inputLog(input);
          }
          try (OutputStream stream = new FileOutputStream(csvName))
          {
            PlOutput.outputLog(stream, log);

            stream.flush();
          }

          add(paFiles[i] + " converted to " + csvName);
        }
        else
        {
          add(paFiles[i] + " is not a log file");
        }
      }
      catch (Throwable error)
      {
        add(paFiles[i] + " failed: " + error.getMessage());
      }
    }
    myButton.setText("Close");
  }
}
