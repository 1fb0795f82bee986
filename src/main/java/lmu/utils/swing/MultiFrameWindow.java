/*
 * Stacks internal frames vertically in a scrolling panel that fills the window. Closing an
 * internal frame hides it and shows a "show <title>" item in the menu, and choosing that item
 * brings the frame back. Three parallel vectors hold the frames, their hidden flags and their menu
 * items at matching indices. update rebuilds the panel from these vectors and installs it as the
 * content pane. A component listener on the window and on each frame keeps the frames as wide as
 * the window.
 */
package lmu.utils.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import lmu.utils.LogConfig;
import lmu.utils.Logger;

public class MultiFrameWindow extends JFrame implements ActionListener {
    Logger log = LogConfig.getLogger();

    /**
     * Registered on the window itself and on every added internal frame; the source of the event
     * tells the two cases apart.
     */
    class IFChangeListener implements ComponentListener {
        public void componentResized(ComponentEvent e) {
            Component c = (Component)e.getSource();
            if (c == MultiFrameWindow.this) {
                int height = c.getHeight();
                if (MultiFrameWindow.this.maxheight > 0) {
                    height = Math.min(height,(int)MultiFrameWindow.this.getSize().getHeight());
                }
                Dimension d = new Dimension(c.getWidth(),height);
                // A window resize re-widths all frames at once through setIFSizes.
                MultiFrameWindow.this.setIFSizes();
            }
            else {
                // Components that are not tracked frames are ignored.
                int idx = -1; if (0 > (idx = MultiFrameWindow.this.frames.indexOf(c))) return;
                // a resized internal frame takes the full width of the window
                int width = MultiFrameWindow.this.getWidth();
                int height = (int)c.getSize().getHeight();
                c.setPreferredSize(new Dimension(width,height));
            }
        }
        public void componentMoved(ComponentEvent e) {
            Component c = (Component)e.getSource();
        }
        public void componentShown(ComponentEvent e) {
            Component c = (Component)e.getSource();
        }
        public void componentHidden(ComponentEvent e) {
            Component c = (Component)e.getSource();
        }
    }

    /**
     * Holds the owning window so that closing an internal frame can update its hidden state.
     */
    static class IFListener implements InternalFrameListener {
        MultiFrameWindow p;
        IFListener(MultiFrameWindow mfw) {
            p = mfw;
        }
        /** Invoked when an internal frame has been activated. */
        public void internalFrameActivated(InternalFrameEvent e) { }
        /** Invoked when an internal frame has been opened. */
        public void internalFrameOpened(InternalFrameEvent e) { }
        /**
         * Invoked when an internal frame is in the process of being closed.
         * The close operation can be overridden at this point.
         */
        public void internalFrameClosing(InternalFrameEvent e) {
            // Runs while the frame is closing; with HIDE_ON_CLOSE the frame is then hidden instead
            // of disposed, so it can be shown again later.
            p.frameClosed(e.getInternalFrame());
        }
        /** Invoked when an internal frame has been deactivated. */
        public void internalFrameDeactivated(InternalFrameEvent e) { }
        /** Invoked when an internal frame has been closed. */
        public void internalFrameClosed(InternalFrameEvent e) { }
        /** Invoked when an internal frame has been iconified. */
        public void internalFrameIconified(InternalFrameEvent e) { }
        /** Invoked when an internal frame has been deiconified. */
        public void internalFrameDeiconified(InternalFrameEvent e) { }
    }

    boolean is_setup = false;

    IFListener iflistener = new IFListener(this);
    IFChangeListener ifchange_listener = new IFChangeListener();

    public void setVisible(boolean b) {
        if (b) is_setup = true;
        super.setVisible(b);
    }
    public void actionPerformed(ActionEvent ae) {
        int idx = -1;
        // Finds which "show" item fired by identity, and the last match wins; an event from any
        // other source is ignored.
        for (int aa = 0; aa < visible_items.size(); aa++) {
            if (ae.getSource() == visible_items.get(aa)) {
                idx = aa;
            }
        }
        if (idx < 0) return;

        hidden.set(idx, false);
        update();
    }
    public void frameClosed(JInternalFrame iframe) {
        this.setHidden(iframe, true);
        update();
    }

    /**
     * Starts at -1 and is reset to 0 by each update; the resize handler reads it only when it is
     * positive.
     */
    int maxheight = -1;
    public void update() {
        // A fresh panel is built each time, so frames are laid out only in their current vector
        // order and hidden state.
        panel = new JPanel();
        maxheight = 0;
        int hidden_count = 0;
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        for (int aa = 0; aa < frames.size(); aa++) {
            JInternalFrame jif = frames.get(aa);
            // A hidden frame is left out of the panel, and its menu item is shown so it can be
            // restored.
            if (hidden.get(aa)) {
                visible_items.get(aa).setVisible(true);
            }
            else {
                jif.setVisible(true);
                log.debug("frmae: "+jif.getTitle()+" pref size: "+
                                  jif.getPreferredSize());
                panel.add(jif);
                visible_items.get(aa).setVisible(false);
            }
        }
        // This is the only place in the class where the panel is put into the window, so frames
        // added later appear only after update runs.
        this.setContentPane(new JScrollPane(panel));
        log.debug("panel pref size: "+
                          panel.getPreferredSize());
        // pack sizes the window to the new panel, then the window keeps the panel's preferred size
        // as its own.
        this.pack();
        this.setPreferredSize(panel.getPreferredSize());
    }

    void setIFSizes() {
        // every internal frame takes the full width of the window, as a resized one does
        for (JInternalFrame jif : frames)
            jif.setPreferredSize(new Dimension(getWidth(), jif.getHeight()));
        // Lays out the panel again so the new preferred widths take effect.
        panel.revalidate();
    }

    JPanel panel = new JPanel();
    /**
     * Index aa in frames, hidden and visible_items always refers to the same frame; add and remove
     * keep all three in step.
     */
    Vector<JInternalFrame> frames = new Vector<JInternalFrame>();
    Vector<Boolean> hidden = new Vector<Boolean>();
    Vector<JMenuItem> visible_items = new Vector<JMenuItem>();

    /**
     * Frames are matched by identity, and an unknown frame is a no-op. The menu item is made
     * visible whatever the flag is, and update then hides it again for frames that are not hidden.
     */
    public void setHidden(JInternalFrame iframe, boolean is_hidden) {
        for (int aa = 0; aa < frames.size(); aa++) {
            if (iframe == frames.get(aa)) {
                hidden.set(aa,is_hidden);
                visible_items.get(aa).setVisible(true);
                return;
            }
        }
    }
    JMenuBar jmb = new JMenuBar();
    JMenu jm = new JMenu("set visible");

    /**
     * The window starts with a single "set visible" menu and listens to its own resizes.
     */
    public MultiFrameWindow() {
        this.setJMenuBar(jmb);
        jmb.add(jm);
        this.addComponentListener(ifchange_listener);
    }

    public void clear() {
        // The new empty panel is not installed here; the old content stays on screen until update
        // runs.
        panel = new JPanel();
        jm.removeAll();

        frames.clear();
        visible_items.clear();
        hidden.clear();
    }


    public void addFrameComponent(Container c, String title) {
        JInternalFrame jif = new JInternalFrame();
        jif.setClosable(true);
        jif.setContentPane(new JScrollPane(c));
        jif.setPreferredSize(c.getPreferredSize());
        // The frame is 20 pixels narrower than the component's preferred size, so a 400x300
        // component gives a 380x300 frame; this replaces the size set just above.
        Dimension d = c.getPreferredSize();
        jif.setPreferredSize(new Dimension((int)(d.getWidth()-20),(int)d.getHeight()));
        jif.pack();
        jif.setAutoscrolls(true);
        log.debug("add componenet: "+title+" pref size: "+
                          c.getPreferredSize());
        addFrame(jif,title);
    }

    public void removeFrame(JInternalFrame jif) {
        int idx = -1;
        for (int aa = 0; aa < frames.size(); aa++) {
            if (frames.get(aa) == jif) { idx = aa; break; }
        }
        if (idx < 0) return;
        // The same index is removed from all three vectors and the item is taken out of the menu,
        // keeping the vectors aligned before the rebuild.
        frames.removeElementAt(idx);
        hidden.removeElementAt(idx);
        jm.remove(visible_items.get(idx));
        visible_items.removeElementAt(idx);
        panel.remove(jif);
        update();
    }

    public void addFrame(JInternalFrame jif, String title) {
        log.debug("MFW add internal frame: "+title);
        jif.setTitle(title);
        jif.setAutoscrolls(true);
        jif.setResizable(true);

        JMenuItem jmi = new JMenuItem("show "+title);
        jm.add(jmi);
        // A new frame starts visible, so its "show" item stays hidden until the frame is closed.
        jmi.setVisible(false);
        visible_items.add(jmi);
        jmi.addActionListener(this);

        frames.add(jif);
        hidden.add(false);

        jif.setClosable(true);
        jif.setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);

        jif.setVisible(true);
        jif.addInternalFrameListener(iflistener);
        jif.addComponentListener(ifchange_listener);
        jif.pack();

        // The frame goes into the current panel directly, without a rebuild.
        panel.add(jif);
        log.debug("MFW add frame: "+title+" pref size: "+
                          jif.getPreferredSize());
    }

}
