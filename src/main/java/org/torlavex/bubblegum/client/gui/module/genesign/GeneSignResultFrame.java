package org.torlavex.bubblegum.client.gui.module.genesign;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

import org.torlavex.bubblegum.client.gui.module.genesign.cart.CartManager;
import org.torlavex.bubblegum.client.gui.util.graphic.FormDesigner;
import org.torlavex.bubblegum.client.gui.util.ui.ClosableTabbedPane;

/**
 * This class manages the frame that will display the result for a GeneSign analysis.
 * This frame will display all the analysis results that are generated, each analysis being opened one after the other.
 *
 */
public class GeneSignResultFrame extends JFrame {
    ////////////////////////////////////////////////////////////
    // System variables																					//
    ////////////////////////////////////////////////////////////
    private static final long serialVersionUID = -3073996450215192892L;


    ////////////////////////////////////////////////////////////
    // Other variables																					//
    ////////////////////////////////////////////////////////////
    //Main container of the frame
    private JPanel contentPane;

    //Tabbed pane that will display the result of each signature opened
    private ClosableTabbedPane tabbedPane;



    ////////////////////////////////////////////////////////////
    // Constructor																							//
    ////////////////////////////////////////////////////////////
    /**
     * Create the frame.
     */
    public GeneSignResultFrame() {
        // Closing goes through the listener below instead, so a "No" answer leaves the frame and
        // all its tabs untouched.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                // The question is asked on every close attempt, even when no tab is open.
                int answer = JOptionPane.showConfirmDialog(getParent(), "Do you want to close all signatures?", "Close signatures", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (answer == JOptionPane.YES_OPTION) {
                    //Delete all signatures from the tabbed pane
                    for (int i = tabbedPane.getTabCount() - 1; i >= 0; i--) {
                        // Tabs are removed from the last index down, so each removal leaves the
                        // indices still to visit unchanged.
                        tabbedPane.removeTabAt(i);
                    }
                    //Close the frame
                    setVisible(false);
                    // System.gc is only a hint to the JVM. The frame is hidden, not disposed, so
                    // the same instance stays usable for later results.
                    System.gc();
                }
            }
        });
        // This sets the initial position and size in pixels. The layout below asks for at least
        // 1000x700 for the tab area, so the 1200x800 frame leaves room for the borders and gaps.
        setBounds(100, 100, 1200, 800);
        setTitle("GeneSign");
        setIconImage(FormDesigner.BUBBLE_GUM_ICON.getImage());

        //Menu bar
        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);

        //-- GeneSign menu --
        JMenu mnSignature = new JMenu("GeneSign");
        menuBar.add(mnSignature);

        //Close signature item
        JMenuItem mntmCloseSignature = new JMenuItem("Close signature");
        mntmCloseSignature.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // This acts only on the tab that is currently selected (none once the tabs' own
                // close buttons removed them all). The frame hides itself once the last tab is gone.
                if (tabbedPane.getSelectedIndex() >= 0) {
                    tabbedPane.removeTabAt(tabbedPane.getSelectedIndex());
                }

                //Close the frame if there is not any panel left
                if (tabbedPane.getTabCount() == 0) {
                    setVisible(false);
                }
                System.gc();
            }
        });
        mnSignature.add(mntmCloseSignature);

        //Close all signatures item
        JMenuItem mntmCloseAllSignature = new JMenuItem("Close all signatures");
        mntmCloseAllSignature.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                //Delete all signatures from the tabbed pane
                for (int i = tabbedPane.getTabCount() - 1; i >= 0; i--) {
                    // Removal runs last to first here too, for the same index reason as in
                    // windowClosing.
                    tabbedPane.removeTabAt(i);
                }
                //Close the frame
                setVisible(false);
                System.gc();
            }
        });
        mnSignature.add(mntmCloseAllSignature);

        //-- Cart menu --
        JMenu mnCart = new JMenu("Cart");
        menuBar.add(mnCart);

        //Open cart item
        JMenuItem mntmOpenCart = new JMenuItem("Open cart");
        mntmOpenCart.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                CartManager.getManager().showCartFrame();
            }
        });
        mnCart.add(mntmOpenCart);

        //Add signature item
        JMenuItem mntmAddAllSignatureToCart = new JMenuItem("Add all signatures");
        mntmAddAllSignatureToCart.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // The cast below expects every tab to hold a GeneSignResultPanel, as addNewResult
                // adds them.
                for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                    //Retrieve the current result panel
                    GeneSignResultPanel panel = (GeneSignResultPanel) tabbedPane.getComponentAt(i);

                    //Add the current signature to cart
                    CartManager.getManager().addSignature(panel.getAnalysisResult());
                }

                // This is the cart total, which can include signatures added before this action,
                // not only the ones from these tabs.
                int sign_in_cart = CartManager.getManager().getNumberOfSignature();
                //Inform the user of the number of signatures in cart
                JOptionPane.showMessageDialog(tabbedPane, "All the signatures have been added to cart.\n\nNumber of signature in cart : " + sign_in_cart + "\n\n", "Signatures added to cart", JOptionPane.INFORMATION_MESSAGE);

            }
        });
        // The separator keeps "Open cart" apart from the items that change the cart.
        JSeparator separator = new JSeparator();
        mnCart.add(separator);
        mnCart.add(mntmAddAllSignatureToCart);

        //Remove all the signatures from cart
        JMenuItem mntmClearCart = new JMenuItem("Remove all signatures");
        mntmClearCart.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                //Clear the cart
                CartManager.getManager().clearCart();
                //Inform the user that the cart has been reset
                JOptionPane.showMessageDialog(tabbedPane, "All the signatures have been removed from cart.\n\n", "Signatures removed from cart", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        mnCart.add(mntmClearCart);


        //-- Other parts of the frame --
        contentPane = new JPanel();
        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        setContentPane(contentPane);
        // There are three columns and three rows: a gap, a content cell that grows from at least
        // 1000 by 700 pixels (or its preferred size if larger), then another gap.
        contentPane.setLayout(new FormLayout(new ColumnSpec[]{
                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                ColumnSpec.decode("max(1000px;pref):grow"),
                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,},
                new RowSpec[]{
                        FormFactory.LINE_GAP_ROWSPEC,
                        RowSpec.decode("max(700px;pref):grow"),
                        FormFactory.LINE_GAP_ROWSPEC,}));

        //Tabbed pane that will display the signatures
        tabbedPane = new ClosableTabbedPane();
        // FormLayout counts cells from 1, so "2, 2" is the growing middle cell. "fill, fill"
        // stretches the tabbed pane both ways.
        contentPane.add(tabbedPane, "2, 2, fill, fill");
    }


    ////////////////////////////////////////////////////////////
    // Other methods 																					//
    ////////////////////////////////////////////////////////////
    //Method called to add a new signature to the frame
    public void addNewResult(GeneSignResultPanel new_panel) {
        //Get the frame title for this signature
        String tabTitle = new_panel.getAnalysisResult().getAnalysisTitle();
        //Add the new panel in a new tab
        tabbedPane.addTab(tabTitle, new_panel);
    }

    /**
     * The bounds check makes this do nothing when no tab is selected, since the index is then -1.
     */
    public void changeTabName(String new_name) {
        //Change the name of the currently selected tab
        int selected_index = tabbedPane.getSelectedIndex();
        if (selected_index >= 0 && selected_index < tabbedPane.getTabCount()) {
            tabbedPane.setTitleAt(selected_index, new_name);
        }
    }

    /**
     * Launch the application.
     */
    public static void main(String[] args) {
        // The frame is built and shown on the event dispatch thread, as Swing components expect.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    GeneSignResultFrame frame = new GeneSignResultFrame();
                    frame.setVisible(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
