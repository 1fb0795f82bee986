/*
 * Stacks HeaderedPicturePane objects vertically, each inside its own JInternalFrame, in a
 * BoxLayout panel that becomes the scrolled content of an optional outer JFrame or JInternalFrame.
 * The vectors frames, panes and hidden are parallel and share indices: addInfo appends to all of
 * them, and removePane and clear shrink them together. update rebuilds the panel from the current
 * panes and leaves out hidden ones; closing a frame, a menu click and a content change all end in
 * update. Viewport scrolls, divider drags and clicks on one pane are passed on to the other panes,
 * so the stacked panes stay aligned.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.ObjectGetter;

/**
 * represents an displaying entity for MultiPicturePlanes Could be a simple
 * Panel or a Swing InternalFrame (IF) resizing recognized
 */

public class AbstractMultiPicPlane implements ChangeListener, ActionListener, PropertyChangeListener,
		HeaderedPicturePane.ContentInfoListener {

	/**
	 * Called by a pane when its content changes, and answered by relaying out the whole plane
	 * through update.
	 */
	public void contentChanged(HeaderedPicturePane c) { // contentChanged
														// Interface

		int pos = -1;
		for (int i = 0; i < panes.size(); i++)
			if (panes.get(i) == c) {
				pos = i;
				break;
			} // for

		update();
	}

	/**
	 * The click's x coordinate goes to every non-hidden pane, the clicked one included, so all of
	 * them highlight the same column; hidden is indexed like panes, so index i checks the same
	 * pane.
	 */
	public void mouseClickedOnPane(HeaderedPicturePane c, java.awt.event.MouseEvent e) {

		// deliver the click location from current pane to all other Panes ...
		int mouse_x = e.getX();
		for (int i = 0; i < panes.size(); i++)
			if (!hidden.get(i))
				panes.get(i).drawHighLight(mouse_x);

	}

	/**
	 * Registered on the outer component and on each child internal frame; only resize events do
	 * anything.
	 */
	class IFChangeListener implements java.awt.event.ComponentListener {

		public void componentResized(java.awt.event.ComponentEvent e) {

			// Without an outer frame there is nothing to size against.
			if (_frame == null && _iframe == null)
				return;

			int pos = -1;
			Component comp = e.getComponent();

			Container parent = AbstractMultiPicPlane.this._component;
			boolean is_parent = false;

			// Walks up from the outer component through its parents; is_parent becomes true when
			// the resized component is the outer component itself or one of its ancestors.
			while (!is_parent && parent != null) {
				if (comp == parent)
					is_parent = true;
				parent = parent.getParent();
			}

			// A resized ancestor gets a preferred size 10 pixels narrower than its current size
			// with the height unchanged, e.g. 800x600 becomes 790x600.
			if (is_parent && comp != AbstractMultiPicPlane.this._component) {
				// fixme : dirty hack...
				Dimension dim = comp.getSize();

				comp.setPreferredSize(
						new Dimension((int) (dim.getWidth() - 10), (int) (dim.getHeight())));

			}
			else if (is_parent) {

				// Reached when the outer component itself was resized; the setIFSizes call below
				// refits every child frame's width to it.
				int h = comp.getHeight();

				if (maxheight > 0) {
					h = Math.min(h, (int) comp.getSize().getHeight());
				}
				Dimension size = new Dimension(comp.getWidth(), h);

				// within frame ... set the child-info frames sizes
				AbstractMultiPicPlane.this.setIFSizes();

			}
			else {
				// Otherwise the source must be one of the child frames, and unknown components are
				// ignored; a child frame keeps its current size as its preferred size, so the next
				// layout of the panel honours the size it was dragged to.
				if (0 > (pos = AbstractMultiPicPlane.this.frames.indexOf(comp)))
					return;

				HeaderedPicturePane pane = AbstractMultiPicPlane.this.panes.get(pos);

				((JInternalFrame) comp).setPreferredSize(comp.getSize());
			}
		}

		public void componentMoved(java.awt.event.ComponentEvent e) {
			Component comp = (Component) e.getSource();
		}

		public void componentShown(java.awt.event.ComponentEvent e) {
			Component comp = (Component) e.getSource();
		}

		public void componentHidden(java.awt.event.ComponentEvent e) {
			Component comp = (Component) e.getSource();
		}
	}

	/**
	 * Passes a child frame's closing on to frameClosed, which marks its pane hidden and rebuilds
	 * the layout; all other frame events are ignored.
	 */
	static class IFListener implements InternalFrameListener {

		AbstractMultiPicPlane parent;

		IFListener(AbstractMultiPicPlane p) {
			parent = p;
		}

		/**
		 * Invoked when an internal frame has been activated.
		 */
		public void internalFrameActivated(InternalFrameEvent e) {
		}

		/**
		 * Invoked when an internal frame has been opened.
		 */
		public void internalFrameOpened(InternalFrameEvent e) {
		}

		/**
		 * Invoked when an internal frame is in the process of being closed. The
		 * close operation can be overridden at this point.
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			parent.frameClosed(e.getInternalFrame());
		}

		/**
		 * Invoked when an internal frame has been deactivated.
		 */
		public void internalFrameDeactivated(InternalFrameEvent e) {
		}

		/**
		 * Invoked when an internal frame has been closed.
		 */
		public void internalFrameClosed(InternalFrameEvent e) {
		}

		/**
		 * Invoked when an internal frame has been iconified.
		 */
		public void internalFrameIconified(InternalFrameEvent e) {
		}

		/**
		 * Invoked when an internal frame has been deiconified.
		 */
		public void internalFrameDeiconified(InternalFrameEvent e) {
		}
	}

	/**
	 * Set by the first setVisible(true); after that, divider events are ignored, update uses a
	 * fixed available width of 1000 and writes the outer preferred size.
	 */
	boolean is_setup = false;

	IFListener iflistener = null;

	IFChangeListener ifchange_listener;

	/**
	 * Until setup, a dividerLocation change from any pane's split pane is copied to all panes so
	 * their headers line up; events with other property names are dropped.
	 */
	public void propertyChange(java.beans.PropertyChangeEvent event) {
		if (is_setup) {
			return;
		}
		if (!event.getPropertyName().equals("dividerLocation")) { return; }
		// The source is cast to JSplitPane, so only split panes may fire dividerLocation events at
		// this listener.
		int loc = ((JSplitPane) event.getSource()).getDividerLocation();
		for (HeaderedPicturePane p : panes)
			p.setDividerLocation(loc);
	}

	public void setVisible(boolean vis) {
		if (vis) { // once !!!
			is_setup = true;
		}
		_component.setVisible(vis);
	}

	public int getNumPanes() {
		return panes.size();
	}

	public HeaderedPicturePane getPane(String name) {
		return ObjectGetter.first(ObjectGetter.filter(panes, p -> p.name.equals(name)));
	}

	public HeaderedPicturePane getPane(int i) {
		return panes.get(i);
	}

	public BufferedImage getCombinedImage() {
		return getCombinedImage(true);
	}

	/**
	 * Renders all panes, hidden ones included, into one white image whose height is the sum of the
	 * picture heights plus a 20-pixel header per pane, and whose width is the widest header plus
	 * the widest data. For example, two panes with heights 50 and 30, header widths 100 and 120
	 * and data widths 400 and 500 give 620 x 120. Returns null when there are no panes or either
	 * size is zero.
	 */
	public BufferedImage getCombinedImage(boolean with_names) {
		int h = 0;
		int width = 0;
		int h_width = 0;
		int head_h = 20;
		int ar_h = 0;

		for (HeaderedPicturePane hp : panes) {
			h += (hp.getPictureHeight() + head_h);
			h_width = Math.max(h_width, hp.getHeaderWidth());
			width = Math.max(width, hp.getDataWidth());
		}
		LogConfig.getLogger().debug("will init white image : %d (max_h_width : %d + width: %d) x %d\n ",
				h_width + width, h_width, width, h);

		BufferedImage im = null;
		if (h != 0 && (h_width + width) != 0) {

			im = ImageUtils.getWhiteImage(h_width + width, h);
			Graphics2D g = im.createGraphics();

			int y = 0;
			for (HeaderedPicturePane hp : panes) {

				// Draws a gray 20-pixel band above each picture with the pane name in white; the
				// text baseline sits 2 pixels above the band's bottom edge.
				if (with_names) {
					g.setColor(Color.GRAY);
					g.fillRect(0, y, im.getWidth(), head_h);
					y = y + head_h;
					g.setColor(Color.WHITE);
					g.drawString(hp.getName(), 0, y - 2);
				}
				// Each pane draws its header padded to the common h_width, so every data column
				// starts at the same x.
				BufferedImage ih = hp.getConcatImage(h_width);
				g.drawImage(ih, null, 0, y);

				y += hp.getPictureHeight();
			}

			g.dispose();
		}
		return im;
	}

	/**
	 * Handles a click on a "show" menu item: the item's index in visible_items is the pane index,
	 * so that pane is unhidden and the layout rebuilt. Events from any other source are ignored.
	 */
	public void actionPerformed(java.awt.event.ActionEvent e) {

		int pos = -1;
		for (int i = 0; i < visible_items.size(); i++) {
			if (e.getSource() == visible_items.get(i))
				pos = i;
		}

		if (pos < 0) {
			return;
		}

		hidden.set(pos, false);
		update();

	}

	/**
	 * Keeps horizontal scrolling in step: finds the pane whose viewport moved (getDataX gives null
	 * for viewports a pane does not own), reads its data x, and scrolls every other pane to it.
	 */
	public void stateChanged(javax.swing.event.ChangeEvent e) {

		if (_frame == null && _iframe == null)
			return;

		if (!(e.getSource() instanceof JViewport))
			return;

		JViewport vp = (JViewport) e.getSource();
		Integer pos = null;

		// find pane with the changed viewport
		for (HeaderedPicturePane pane : panes)
			if (null != (pos = pane.getDataX(vp)))
				break;

		if (pos == null)
			return;
		for (HeaderedPicturePane pane : panes) {
			// Skips the source pane itself, so the scroll is not echoed back to it.
			if (pane.getDataX(vp) != null) // our changed viewport
				continue;
			pane.scrollDataToX(pos);
		}
	}

	public void frameClosed(JInternalFrame frame) {
		setHidden(frame, true);
		update();
	}

	/**
	 * Holds the outer container: the JFrame when one is given, otherwise the internal frame, and
	 * null when there is neither.
	 */
	Container _component = null;
	JInternalFrame _iframe = null;
	JFrame _frame = null;

	Dimension prefsize = null;
	/**
	 * Reset and summed over the visible panes' heights in update; a value of 0 or -1 turns off the
	 * clamp in setPreferredSize.
	 */
	int maxheight = -1; // maximum child frames height

	/**
	 * Rebuilds the layout from scratch: a fresh BoxLayout panel receives every non-hidden child
	 * frame, sized from its pane, and replaces the outer content inside a new JScrollPane. Adding,
	 * hiding or removing a pane only shows up after this runs.
	 */
	public void update() {

		// get the frame-width
		int width_avail = 1000;
		Dimension max_size = null;
		if (_component != null) {

			max_size = new Dimension((int) Math.max(_component.getSize().getWidth(), // "real" size
					_component.getPreferredSize().getWidth()), (int) Math.max(_component.getSize().getHeight(), // "real"
																												// size
					_component.getPreferredSize().getHeight()));

			// Available width is the outer width minus a 10-pixel margin; before the component is
			// realized it falls back to the preferred width (outer width 0 with preferred width
			// 600 gives 590), and after setup it is fixed at 1000.
			width_avail = (int) _component.getSize().getWidth() - 10;

			if (width_avail < 0) {
				width_avail = (int) _component.getPreferredSize().getWidth() - 10;
			}

			if (is_setup) {
				width_avail = 1000;
			}
		}

		panel = new JPanel();

		int max_width = 0;
		int max_height = 0;

		maxheight = 0;

		int max_head_width = 0;

		BoxLayout bl = new BoxLayout(panel, BoxLayout.PAGE_AXIS);

		panel.setAlignmentX(Component.LEFT_ALIGNMENT);

		panel.setLayout(bl);

		int w = 0, h = 0;

		int t_width = 0;

		// t_width is the widest pane frame and becomes every child frame's preferred and maximum
		// width.
		for (int fi = 0; fi < panes.size(); fi++) {
			HeaderedPicturePane pane = panes.get(fi);
			t_width = Math.max(t_width, (int) pane.getMaxFrameDimension().getWidth());
		}

		// aktuelle Breit je nach dem was kleiner ist
		// ( IF-Breite - Abstand vom Border) oder ( Bild-pix-breite + Namens
		// breite ) );
		int cur_dim_w = Math.min(width_avail, t_width);

		for (int i = 0; i < frames.size(); i++) {

			HeaderedPicturePane pane = panes.get(i);
			max_head_width = Math.max(max_head_width, pane.getHeaderWidth());

			JInternalFrame iframe = frames.get(i);

			// Each frame gets a new menu bar on every update; visible panes refill it through
			// setMenuBar, while hidden ones keep an empty bar.
			JMenuBar jmb = new JMenuBar();
			iframe.setJMenuBar(jmb);

			// Hidden panes are left out of the panel, and their "show" item in the outer menu is
			// made visible instead.
			if (hidden.get(i)) {
				if (i < visible_items.size()) {

					visible_items.get(i).setVisible(true); // set visible
					System.out.println("set component : " + i + " to hidden");
				}
				continue;
			}

			pane.setMenuBar(jmb);

			max_width = Math.max(max_width, (int) pane.getMaxFrameDimension().getWidth());
			max_height += (int) (pane.getMaxFrameDimension().getHeight());
			maxheight += pane.getHeight();

			// Preferred height is the frame's current height, or the picture height if the frame
			// has not been laid out yet, capped at the pane's maximum frame height; a fresh frame
			// (height 0) with picture height 80 and a maximum of 60 gets 60.
			int cur_h = iframe.getHeight();

			if (cur_h <= 0)
				cur_h = pane.getPictureHeight(); // iframe with not yet
																			// woken up...
			h = cur_h;
			h = Math.min(h, (int) pane.getMaxFrameDimension().getHeight());

			iframe.setMaximumSize(new Dimension(t_width, (int) pane.getMaxFrameDimension().getHeight()));
			// Minimum width is the smaller of the picture width and the available width; minimum
			// height is 20.
			iframe.setMinimumSize(new Dimension(Math.min(pane.getPictureWidth(), cur_dim_w), 20));
			iframe.setPreferredSize(new Dimension(t_width, h));

			iframe.setVisible(true);
			panel.add(iframe);

			if (i < visible_items.size()) {
				visible_items.get(i).setVisible(false);
			}
		}

		panel.setMaximumSize(new Dimension(max_width, max_height));
		// Every divider goes to the widest header, so the data of all panes starts at the same x.
		for (HeaderedPicturePane pane : panes)
			pane.setDividerLocation(max_head_width);

		if (_iframe != null) {

			_iframe.setContentPane(new JScrollPane(panel));
			_iframe.updateUI();
		}

		if (_frame != null) {
			_frame.setContentPane(new JScrollPane(panel));

			Dimension sz = _frame.getSize();
			// Packing and then restoring the old size lays out the new content without changing
			// the outer window's size.
			_frame.pack();
			_frame.setSize(sz);
		}

		if (_component != null) {

			if (is_setup) {
				_component.setPreferredSize(new Dimension(max_width, max_height));
			}
			_component.setMaximumSize(new Dimension(max_width, max_height));

		}

	}

	public void setAutoSize() {
	}

	JPanel panel = null;

	/**
	 * frames, panes and hidden always share indices, but visible_items is filled only when the
	 * outer menu exists, which is why each access to it checks its size first.
	 */
	Vector<JInternalFrame> frames = new Vector<JInternalFrame>();
	Vector<HeaderedPicturePane> panes = new Vector<HeaderedPicturePane>();
	Vector<Boolean> hidden = new Vector<Boolean>();

	Vector<JMenuItem> visible_items = new Vector<JMenuItem>();

	/**
	 * Matches the pane by identity, sets its hidden flag and shows its "show" item when the pane
	 * is hidden; the layout changes only on the next update.
	 */
	public void setHidden(HeaderedPicturePane pane, boolean bhidden) {
		for (int i = 0; i < panes.size(); i++) {
			if (pane == panes.get(i)) {
				System.out.println("WILL SET :" + pane.getName() + " to hidde: " + bhidden);
				hidden.set(i, bhidden);
				if (i < visible_items.size()) {
					visible_items.get(i).setVisible(bhidden);
				}
				break;
			}
		}
	}

	public void setHidden(JInternalFrame frame, boolean hide) {
		for (int i = 0; i < frames.size(); i++) {
			if (frame != frames.get(i)) {
				continue;
			}
			hidden.set(i, hide);

			if (i < visible_items.size()) {
				visible_items.get(i).setVisible(hide);
			}
			break;
		}
	}

	JMenuBar jmb = null;
	JMenu jm = null;

	/**
	 * Either argument may be null. When both are given, the JFrame becomes _component and both
	 * frames carry the same menu bar with the "set visible" menu; with neither, no menu is
	 * created.
	 */
	public AbstractMultiPicPlane(JFrame parent, JInternalFrame iframe) {

		_iframe = iframe;
		_frame = parent;

		ifchange_listener = new IFChangeListener();

		if (_iframe != null || _frame != null) {
			jmb = new JMenuBar();
			jm = new JMenu("set visible");
		}

		if (_iframe != null) {
			_iframe.setJMenuBar(jmb);
			_component = _iframe;
		}
		if (_frame != null) {
			_frame.setJMenuBar(jmb);
			_component = _frame;
		}

		iflistener = new IFListener(this);

		if (jmb != null) {
			jmb.add(jm);
		}

		if (_component != null)
			_component.addComponentListener(ifchange_listener);
	}

	/**
	 * Empties the parallel lists and the menu; unlike removePane it does not dispose the child
	 * frames, and the outer content stays as it is until the next update.
	 */
	public void clear() {
		panel = new JPanel();

		if (jm != null)
			jm.removeAll();

		panes.clear();
		frames.clear();
		visible_items.clear();
		hidden.clear();

	}

	/**
	 * Removes the first pane with the given name from every parallel list and disposes its frame;
	 * the panel is not rebuilt here, so an update must follow.
	 */
	public void removePane(String name) {

		HeaderedPicturePane hp_pane_remove = ObjectGetter
				.first(ObjectGetter.filter(panes, p -> (p.name.equals(name))));

		if (hp_pane_remove == null)
			return;

		int ldex = panes.indexOf(hp_pane_remove);
		if (ldex < 0)
			return;

		// All four parallel lists shrink at the same index.
		JInternalFrame frame_remove = frames.get(ldex);
		frames.remove(ldex);
		frame_remove.dispose();
		panes.remove(ldex);
		hidden.remove(ldex);
		if (ldex < visible_items.size())
			jm.remove(visible_items.remove(ldex));
	}

	/**
	 * Wraps the pane in a new resizable, closable and iconifiable internal frame, registers this
	 * plane as its property, content, viewport, close and resize listener, and appends it to the
	 * parallel lists. Closing the frame hides it rather than disposing it, and the pane's "show"
	 * item starts invisible because the pane starts out shown.
	 */
	public void addInfo(HeaderedPicturePane info) {
		info.addPropertyChangeListener(this);

		JInternalFrame jif = new JInternalFrame(info.getName());

		JMenuBar jmb = new JMenuBar();
		jif.setJMenuBar(jmb);

		info.setMenuBar(jmb);
		jif.setResizable(true);

		panes.add(info);

		info.addListener(this);
		info.data_pane.getViewport().addChangeListener(this);

		if (jm != null) {
			JMenuItem item = new JMenuItem("show " + info.getName());
			jm.add(item);
			item.setVisible(false);
			visible_items.add(item);
			item.addActionListener(this);
		}

		frames.add(jif);
		hidden.add(false);

		jif.setContentPane(info);
		jif.setClosable(true);
		jif.setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
		jif.setVisible(true);
		jif.setIconifiable(true);
		jif.addInternalFrameListener(iflistener);

		jif.addComponentListener(ifchange_listener);

		jif.pack();

		// The frame also joins the current panel, though update replaces that panel with a fresh
		// one.
		if (panel != null)
			panel.add(jif);
	}

	/**
	 * Sets each child frame's preferred width to the outer width minus 20 and keeps its preferred
	 * height, so an outer width of 800 gives 780.
	 */
	void setIFSizes() {
		Dimension sz = _component.getSize();
		for (int i = 0; i < frames.size(); i++) {

			JInternalFrame iframe = frames.get(i);
			HeaderedPicturePane picpane = panes.get(i);

			double h = iframe.getPreferredSize().getHeight();

			iframe.setPreferredSize(new Dimension(-20 + (int) sz.getWidth(), (int) h));
		}
	}

	/**
	 * Refits the child frame widths to the outer component's current size through setIFSizes.
	 */
	public void setPreferredSize(Dimension dim) {
		int h = (int) dim.getHeight();

		if (maxheight > 0) {
			h = Math.min(maxheight, h);
			dim = new Dimension((int) (dim.getWidth()), h);
		}

		// within frame ... set the child-info frames sizes
		setIFSizes();
	}
}
