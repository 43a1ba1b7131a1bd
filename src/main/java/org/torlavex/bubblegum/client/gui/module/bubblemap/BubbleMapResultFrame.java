/*
 * Shows BubbleMap results as closable tabs in one window, and can load a result from an XML file
 * chosen by the user. Importing parses the file into a BubbleMapAnalysisSet, then reads optional
 * settings (hidden lists, two colours, NES maximum, FDR threshold). It builds a
 * BubbleMapResultPanel from these and adds it as a new tab. Closing actions remove tabs and hide
 * the frame rather than dispose it, so the same frame can be shown again by a later import. Other
 * code can also add panels through addNewResult and rename the selected tab through changeTabName.
 */
package org.torlavex.bubblegum.client.gui.module.bubblemap;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.torlavex.bubblegum.client.gui.util.graphic.FormDesigner;
import org.torlavex.bubblegum.client.gui.util.preference.PreferenceManager;
import org.torlavex.bubblegum.client.gui.util.ui.ClosableTabbedPane;
import org.torlavex.bubblegum.server.module.bubblemap.analysis.BubbleMapAnalysisSet;
import org.torlavex.bubblegum.server.util.exception.BubbleGumException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * @brief Frame to visualize BubbleMap output.
 *
 */
public class BubbleMapResultFrame extends JFrame
{
        /**
         *  Default serial ID.
         */
        private static final long serialVersionUID = -3073996450215192892L;

        /**
         *  Main content panel
         */
        private JPanel contentPane;

        /**
         * Tabbed panel to manage several BubbleMap analyses
         */
        private ClosableTabbedPane tabbedPane;

        /**
         * Launch the application.
         */
        public static void main(String[] args)
        {

                // Builds and shows the frame on the event dispatch thread, where Swing components
                // are meant to be created.
                EventQueue.invokeLater(new Runnable() {
                        public void run()
                        {
                                try {
                                        BubbleMapResultFrame frame = new BubbleMapResultFrame();
                                        frame.setVisible(true);

                                } catch (Exception e) {
                                        // A failure while building the frame is only printed, and
                                        // no window appears.
                                        e.printStackTrace();
                                }
                        }
                });

        }

        /**
         * Create the frame.
         */
        public BubbleMapResultFrame()
        {
                // The window listener below takes over closing, so the close button first asks for
                // confirmation instead of hiding the frame at once.
                setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                addWindowListener(new WindowAdapter()
                {

                        @Override
                        public void windowClosing(WindowEvent e)
                        {
                                // Answering No, or dismissing the dialog, leaves every tab and the
                                // window as they are.
                                int answer = JOptionPane.showConfirmDialog(getParent(),
                                                "Do you want to close all analysis?", "Close analysis",
                                                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                                if (answer == JOptionPane.YES_OPTION) {
                                        // Tabs are removed from the last index down, so removing
                                        // one never shifts the index of a tab still to be removed.
                                        // With 3 tabs it removes 2, then 1, then 0, whereas an
                                        // ascending loop would skip tabs.
                                        for (int i = tabbedPane.getTabCount() - 1; i >= 0; i--) {
                                                tabbedPane.removeTabAt(i);
                                        }
                                        // The frame is only hidden, so importGSEAAnalysisSet can
                                        // show it again later with setVisible(true).
                                        setVisible(false);
                                        // This only asks the JVM to reclaim the removed panels; it
                                        // gives no guarantee that memory is freed.
                                        System.gc();
                                }
                        }
                });

                // Places the window at 100,100 with a size of 1200 by 800 pixels.
                setBounds(100, 100, 1200, 800);
                setTitle("BubbleMap");
                setIconImage(FormDesigner.BUBBLE_GUM_ICON.getImage());

                JMenuBar menuBar = new JMenuBar();
                setJMenuBar(menuBar);

                JMenu mn_gsea = new JMenu("BubbleMap");
                menuBar.add(mn_gsea);

                JMenuItem mntmImportGsea = new JMenuItem("Import Bubble Map...");
                mntmImportGsea.addActionListener(new ActionListener()
                {
                  @Override
                  public void actionPerformed(ActionEvent arg0)
                  {
                    // Any file or parsing error is reported by importGSEAAnalysisSet in a dialog,
                    // so nothing propagates back into the menu action.
                    importGSEAAnalysisSet();
                  }
                });
                mn_gsea.add(mntmImportGsea);

                JMenuItem mntmCloseGSEA = new JMenuItem("Close Bubble Map");
                mntmCloseGSEA.addActionListener(new ActionListener()
                {
                  @Override
                  public void actionPerformed(ActionEvent e)
                  {
                    // None is selected once the tabs' own close buttons removed them all
                    if (tabbedPane.getSelectedIndex() >= 0) {
                      // Only the selected tab is closed; the others stay open.
                      tabbedPane.removeTabAt(tabbedPane.getSelectedIndex());
                    }
                    // When the last tab has been removed, the now empty window is hidden.
                    if (tabbedPane.getTabCount() == 0) {
                      setVisible(false);
                    }
                    System.gc();
                  }
                });

                // The separator is added before the two close items, so the menu reads Import,
                // separator, Close, Close all, whatever order the items were created in.
                JSeparator separator = new JSeparator();
                mn_gsea.add(separator);
                mn_gsea.add(mntmCloseGSEA);

                JMenuItem mntmCloseAllGSEA = new JMenuItem("Close all Bubble Maps");
                mntmCloseAllGSEA.addActionListener(new ActionListener()
                {
                  @Override
                  public void actionPerformed(ActionEvent e)
                  {
                    // The loop runs in reverse for the same index reason as in windowClosing, but
                    // this menu item asks for no confirmation.
                    for (int i = tabbedPane.getTabCount() - 1; i >= 0; i--) {
                      tabbedPane.removeTabAt(i);
                    }
                    setVisible(false);
                    System.gc();
                  }
                });
                mn_gsea.add(mntmCloseAllGSEA);

                contentPane = new JPanel();
                contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
                setContentPane(contentPane);
                // Three columns: a gap, a content column that grows and is at least 1100px or its
                // preferred width, and a gap. Three rows: a gap, a growing row, and a gap. Cell
                // 2,2 is therefore the only growing cell.
                contentPane.setLayout(new FormLayout(
                                new ColumnSpec[] { FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                                                ColumnSpec.decode("max(1100px;pref):grow"),
                                                FormFactory.LABEL_COMPONENT_GAP_COLSPEC, },
                                new RowSpec[] { FormFactory.LINE_GAP_ROWSPEC, RowSpec.decode("default:grow"),
                                                FormFactory.LINE_GAP_ROWSPEC, }));

                tabbedPane = new ClosableTabbedPane();
                // The tab pane fills the growing cell in both directions, so it resizes with the
                // window.
                contentPane.add(tabbedPane, "2, 2, fill, fill");

        }

        /**
         * Add a new BubbleMap results to the set of results.
         *
         * @param new_panel
         *            the panel to add to current results
         */
        public void addNewResult(BubbleMapResultPanel new_panel)
        {
          // The tab title comes from the analysis name stored in the panel's result. Two panels
          // whose analyses share a name get identical titles.
          tabbedPane.addTab(new_panel.getAnalysisResult().getAnalysisName(), new_panel);
        }

        /**
         * Changes the name of the currently selected tab.
         *
         * @param new_name
         *            the new tab name
         */
        public void changeTabName(String new_name)
        {
          // The selected index is -1 when there are no tabs. The range check then makes this
          // method do nothing, rather than passing an invalid index to setTitleAt.
          int selected_index = tabbedPane.getSelectedIndex();
          if (selected_index >= 0 && selected_index < tabbedPane.getTabCount()) {
            tabbedPane.setTitleAt(selected_index, new_name);
          }
        }

        /**
         * Loads BubbleMap analysis set from XML file.
         */
        public void importGSEAAnalysisSet()
        {
          //We ask for the file name to import
          String current_folder = PreferenceManager.getPreference("SaveFolder");
          JFileChooser chooser;
          // The chooser opens in the folder saved under the "SaveFolder" preference. With no such
          // preference it opens in JFileChooser's default directory.
          if (current_folder != null) {
            chooser = new JFileChooser(new File(current_folder));
          }
          else {
            chooser = new JFileChooser();
          }
          // The filter only narrows the listing, and the chooser still lets the user pick other
          // files, so the extension is checked again below.
          FileNameExtensionFilter filter = new FileNameExtensionFilter("XML format file", "xml");
          chooser.setFileFilter(filter);
          int returnVal = chooser.showOpenDialog(this);
          // Cancelling the dialog or a dialog error ends the import silently.
          if (returnVal == JFileChooser.APPROVE_OPTION) {
            String input_path = chooser.getSelectedFile().getAbsolutePath();
            if (input_path == null || input_path.isEmpty()) {
              JOptionPane.showMessageDialog(this, "The chosen output path is not correct", "Input file error",
                  JOptionPane.ERROR_MESSAGE);
              return;
            }
            else {
              File input_file = new File(input_path);
              // The checks run in order: existence, then regular file, then extension. Each
              // failure shows its own dialog and stops the import.
              if (!input_file.exists()) {
                JOptionPane.showMessageDialog(this, "The chosen file does not exists", "Input file error",
                    JOptionPane.ERROR_MESSAGE);
                return;
              }
              else if (!input_file.isFile()) {
                JOptionPane.showMessageDialog(this, "The chosen path does not point to a file", "Input file error",
                    JOptionPane.ERROR_MESSAGE);
                return;
              }
              else if (!input_file.getAbsolutePath().toLowerCase().endsWith(".xml")) {
                JOptionPane.showMessageDialog(this, "The chosen file must be an XML file", "Input file error",
                    JOptionPane.ERROR_MESSAGE);
                return;
              }
              else {
                //We then parse the output XML file
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                try{
                  //External entities are not resolved
                  dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                  dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                  dbFactory.setExpandEntityReferences(false);
                  DocumentBuilder doc_builder = dbFactory.newDocumentBuilder();
                  Document doc = doc_builder.parse(input_file);
                  // Normalising merges adjacent text nodes and drops empty ones, so the tree has a
                  // single canonical form before it is read.
                  doc.getDocumentElement().normalize();

                  //We build the BubbleMapAnalysisSet
                  BubbleMapAnalysisSet input_analysis_set = BubbleMapAnalysisSet.fromXML(doc);

                  //And we now import the various parameters
                  ArrayList<Integer> hidden_geneset = new ArrayList<Integer>();
                  NodeList hidden_geneset_nodes = doc.getElementsByTagName("HiddenGenesets");
                  // The element is optional and is read only when exactly one is present; if it is
                  // absent or repeated, the list stays empty.
                  if (hidden_geneset_nodes != null && hidden_geneset_nodes.getLength() == 1) {
                    try {
                      String list = ((Element)hidden_geneset_nodes.item(0)).getAttribute("Value");
                      // Value holds comma-separated integers: "3,7,12" gives [3, 7, 12].
                      // StringTokenizer skips empty pieces, so "3,,7" gives [3, 7], and an empty
                      // attribute gives an empty list.
                      StringTokenizer tokenizer = new StringTokenizer(list, ",");
                      while (tokenizer.hasMoreTokens()) {
                        // A piece with spaces or letters, such as " 7" in "3, 7", makes parseInt
                        // throw. The failure is rethrown below with a readable message.
                        hidden_geneset.add(Integer.parseInt(tokenizer.nextToken()));
                      }
                    } catch (Exception e) {
                      e.printStackTrace();
                      throw new Exception("The hidden genesets are not correctly specified");
                    }
                  }
                  ArrayList<Integer> hidden_analysis = new ArrayList<Integer>();
                  NodeList hidden_analysis_nodes = doc.getElementsByTagName("HiddenAnalysis");
                  // Same rules as HiddenGenesets: only a single HiddenAnalysis element is read,
                  // and its Value must be comma-separated integers.
                  if (hidden_analysis_nodes != null && hidden_analysis_nodes.getLength() == 1) {
                    try {
                      String list = ((Element)hidden_analysis_nodes.item(0)).getAttribute("Value");
                      StringTokenizer tokenizer = new StringTokenizer(list, ",");
                      while (tokenizer.hasMoreTokens()) {
                        hidden_analysis.add(Integer.parseInt(tokenizer.nextToken()));
                      }
                    } catch (Exception e) {
                      e.printStackTrace();
                      throw new Exception("The hidden analysis are not correctly specified");
                    }
                  }

                  //We build the result panel
                  BubbleMapResultPanel result_panel = new BubbleMapResultPanel(input_analysis_set, hidden_analysis, hidden_geneset);
                  NodeList color1_nodes = doc.getElementsByTagName("Color1");
                  // Color1 is optional; if present once, its Red, Green and Blue attributes must
                  // all be integers.
                  if (color1_nodes != null && color1_nodes.getLength() == 1) {
                    try {
                      int red = Integer.parseInt(((Element)color1_nodes.item(0)).getAttribute("Red"));
                      int green = Integer.parseInt(((Element)color1_nodes.item(0)).getAttribute("Green"));
                      int blue = Integer.parseInt(((Element)color1_nodes.item(0)).getAttribute("Blue"));
                      // The RGB values are converted to hue, saturation and brightness, then back
                      // into an opaque Color through getHSBColor.
                      float[] hsb = Color.RGBtoHSB(red, green, blue, null);
                      result_panel.setColorClass1(Color.getHSBColor(hsb[0], hsb[1], hsb[2]));
                    } catch (Exception e) {
                      // A missing attribute returns an empty string, so parseInt fails and the
                      // import stops with this message. The original exception is not printed.
                      throw new Exception("The first color seems not correctly specified");
                    }
                  }
                  NodeList color2_nodes = doc.getElementsByTagName("Color2");
                  // Color2 follows the same rules as Color1 and sets the panel's second colour.
                  if (color2_nodes != null && color2_nodes.getLength() == 1) {
                    try {
                      int red = Integer.parseInt(((Element)color2_nodes.item(0)).getAttribute("Red"));
                      int green = Integer.parseInt(((Element)color2_nodes.item(0)).getAttribute("Green"));
                      int blue = Integer.parseInt(((Element)color2_nodes.item(0)).getAttribute("Blue"));
                      float[] hsb = Color.RGBtoHSB(red, green, blue, null);
                      result_panel.setColorClass2(Color.getHSBColor(hsb[0], hsb[1], hsb[2]));
                    } catch (Exception e) {
                      throw new Exception("The second color seems not correctly specified");
                    }
                  }

                  NodeList nes_max_nodes = doc.getElementsByTagName("NESmax");
                  if (nes_max_nodes != null && nes_max_nodes.getLength() == 1) {
                    try {
                      // Value must parse as a double, for example "2.5"; a missing or non-numeric
                      // value stops the import.
                      double nesmax = Double.parseDouble(((Element)nes_max_nodes.item(0)).getAttribute("Value"));
                      result_panel.setNESMax(nesmax);
                    } catch (Exception e) {
                      throw new Exception("The NES Maximum is not correctly specified");
                    }
                  }

                  NodeList fdr_threshold_nodes = doc.getElementsByTagName("FDRThreshold");
                  if (fdr_threshold_nodes != null && fdr_threshold_nodes.getLength() == 1) {
                    try {
                      // Parsed the same way as NESmax, for example "0.05", and applied to the
                      // panel as its FDR threshold.
                      double fdrthreshold = Double.parseDouble(((Element)fdr_threshold_nodes.item(0)).getAttribute("Value"));
                      result_panel.setFDRThreshold(fdrthreshold);
                    } catch (Exception e) {
                      throw new Exception("The FDR Threshold is not correctly specified");
                    }
                  }

                  // The tab is added only after every optional setting has parsed, so any failure
                  // above leaves the frame with no new tab.
                  addNewResult(result_panel);
                  // Showing the frame here re-displays it even if an earlier close action had
                  // hidden it.
                  setVisible(true);
                } catch (ParserConfigurationException e) {
                  // Each catch shows the same "Parsing error" dialog with the exception's message
                  // and prints the stack trace.
                  JOptionPane.showMessageDialog(this, "An error occured during XML file parsing : " + e.getMessage(),
                      "Parsing error", JOptionPane.ERROR_MESSAGE);
                  e.printStackTrace();
                } catch (IOException ioe) {
                  JOptionPane.showMessageDialog(this, "An error occured during XML file parsing : " + ioe.getMessage(),
                      "Parsing error", JOptionPane.ERROR_MESSAGE);
                  ioe.printStackTrace();
                } catch (SAXException saxe) {
                  JOptionPane.showMessageDialog(this, "An error occured during XML file parsing : " + saxe.getMessage(),
                      "Parsing error", JOptionPane.ERROR_MESSAGE);
                  saxe.printStackTrace();
                } catch (BubbleGumException gse) {
                  JOptionPane.showMessageDialog(this, "An error occured during XML file parsing : " + gse.getMessage(),
                      "Parsing error", JOptionPane.ERROR_MESSAGE);
                  gse.printStackTrace();
                } catch (Exception e) {
                  // This catch also receives the messages thrown above for badly specified
                  // optional settings, such as "The NES Maximum is not correctly specified", and
                  // shows them to the user.
                  JOptionPane.showMessageDialog(this, "An error occured during XML file parsing : " + e.getMessage(),
                      "Parsing error", JOptionPane.ERROR_MESSAGE);
                  e.printStackTrace();
                }
              }
            }
          }
        }
}
