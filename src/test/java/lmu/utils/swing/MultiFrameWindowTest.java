/*
 * Checks MultiFrameWindow's frame list, panel and show/hide menu as frames are added, closed,
 * shown again and removed. It also checks that a shown frame follows the window width after a
 * resize, and that LambdaListener and ReflectedObjectListener run their actions from buttons and
 * pane menus. Frames are added and laid out with update() before the window is shown. The
 * AfterEach hook disposes every window so none carries over into later tests.
 */
package lmu.utils.swing;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import lmu.utils.Region1D;
import lmu.utils.plotting.RegionPicturePane;
import lmu.utils.plotting.RegionPlot;

/**
 * MultiFrameWindow and the action listeners in a window; needs a display (xvfb-run).
 */
class MultiFrameWindowTest {

	@AfterEach
	void disposeWindows() {
		for (Window w : Window.getWindows())
			w.dispose();
	}

	@Test
	void framesHideAndShowAgainFromTheMenu() {
		MultiFrameWindow mfw = new MultiFrameWindow();
		mfw.addFrameComponent(new JLabel("first frame"), "one");
		mfw.addFrameComponent(new JLabel("second frame"), "two");
		// Each test calls update after adding frames and before showing the window.
		mfw.update();
		mfw.setVisible(true);
		assertTrue(mfw.frames.get(0).isShowing() && mfw.frames.get(1).isShowing());
		assertEquals(2, mfw.panel.getComponentCount());

		// closing a frame hides it and offers "show one" in the menu
		mfw.frameClosed(mfw.frames.get(0));
		// The closed frame leaves the panel but stays in frames, so the remaining frame is the
		// panel's only component.
		assertEquals(1, mfw.panel.getComponentCount());
		assertSame(mfw.frames.get(1), mfw.panel.getComponent(0));
		// visible_items follows frame order: index 0 is frame one's item, which is visible only
		// while that frame is hidden.
		JMenuItem show = mfw.visible_items.get(0);
		assertEquals("show one", show.getText());
		assertTrue(show.isVisible());
		assertFalse(mfw.visible_items.get(1).isVisible());

		// Clicking puts the frame back into the panel and hides the item again.
		show.doClick();
		assertEquals(2, mfw.panel.getComponentCount());
		assertFalse(show.isVisible());

		// removeFrame takes the frame out of the list, the panel and the menu alike.
		mfw.removeFrame(mfw.frames.get(1));
		assertEquals(1, mfw.frames.size());
		assertEquals(1, mfw.panel.getComponentCount());
		assertEquals(1, mfw.jm.getItemCount());
	}

	@Test
	void framesFollowTheWindowWidth() throws Exception {
		MultiFrameWindow mfw = new MultiFrameWindow();
		mfw.addFrameComponent(new JLabel("first frame"), "one");
		mfw.update();
		mfw.setVisible(true);
		// The window grows and then shrinks, so the frame must follow in both directions.
		for (int w : new int[] { 700, 300 }) {
			mfw.setSize(w, 300);
			// The layout after a resize is applied asynchronously; the loop polls up to 50 times
			// (about 5 s), sleeping and then flushing the event queue with an empty invokeAndWait,
			// until the width matches.
			for (int i = 0; i < 50 && mfw.frames.get(0).getWidth() != w; i++) {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(() -> {});
			}
			assertEquals(w, mfw.frames.get(0).getWidth());
		}
	}

	@Test
	void lambdaAndReflectedListenersRunTheirActions() {
		Vector<Object> got = new Vector<Object>();
		// One LambdaListener takes the event and records its command; the other takes a lambda
		// with no argument.
		JButton handler = new JButton(new LambdaListener(e -> got.add(e.getActionCommand())));
		handler.setActionCommand("handled");
		JButton doer = new JButton(new LambdaListener(() -> got.add("done")));
		MultiFrameWindow mfw = new MultiFrameWindow();
		mfw.addFrameComponent(handler, "handler");
		mfw.addFrameComponent(doer, "doer");
		mfw.update();
		mfw.setVisible(true);
		handler.doClick();
		doer.doClick();
		// The order in got follows the order of the clicks.
		assertEquals(java.util.List.of("handled", "done"), got);

		// the show/hide menu of a region pane calls setVisible(i) through ReflectedObjectListener
		RegionPicturePane pane = new RegionPicturePane("regions", 100, null);
		RegionPlot a = pane.addRegion("a", null, new Region1D<Object>(10, 20, null));
		RegionPlot b = pane.addRegion("b", null, new Region1D<Object>(30, 40, null));
		JMenuBar bar = new JMenuBar();
		pane.setMenuBar(bar);
		pane.update();
		mfw.addFrameComponent(pane, "pane");
		mfw.update();
		JMenuItem hide_b = bar.getMenu(0).getItem(2);
		assertEquals("hide b", hide_b.getText());
		hide_b.doClick();
		assertFalse(b.isVisible());
		assertTrue(a.isVisible());
		assertEquals("show b", hide_b.getText());

		// Given the target object and a call string, the listener must run clear() on mfw when it
		// fires, which empties frames.
		new ReflectedObjectListener(mfw, "clear()").actionPerformed(new ActionEvent(this, 0, "x"));
		assertTrue(mfw.frames.isEmpty());
	}
}
