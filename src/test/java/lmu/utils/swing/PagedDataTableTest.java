/*
 * Reads a generated 120-row CSV with a comment line into a DataTable and drives PagedDataTable
 * over it: paging, a filter expression, sorting on a column, exporting the filtered view through
 * its file chooser, and clearing the filter. It also pages over a table filtered before the model
 * exists, and runs main with -h. Swing calls go through invokeAndWait, so each assertion runs
 * after the event thread has applied the change. The export is started with invokeLater, and the
 * test polls the open windows for the chooser and answers it on the event thread.
 */
package lmu.utils.swing;

import static org.junit.jupiter.api.Assertions.*;
import static lmu.utils.TestIO.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;

// runs under Xvfb (xvfb-run -a)
class PagedDataTableTest {
	/**
	 * The File form of JUnit's temporary directory.
	 */
	@TempDir
	File dir;

	File input() throws Exception {
		StringBuilder sb = new StringBuilder("# generated\nid,name,v\n");
		// Rows are id i, name n<i> and v = (i*37) % 120; 37 and 120 share no factor, so v takes
		// each value 0 to 119 exactly once (i=1 gives 37, i=13 gives 1), and exactly 20 rows have
		// v >= 100.
		for (int i = 0; i < 120; i++) sb.append(i).append(",n").append(i).append(',').append((i * 37) % 120).append('\n');
		return write(dir, "t.csv", sb.toString());
	}

	/**
	 * Depth-first search of a component tree for the first JFileChooser; returns null if there is
	 * none.
	 */
	static JFileChooser findChooser(Component c) {
		if (c instanceof JFileChooser) return (JFileChooser) c;
		if (c instanceof Container)
			for (Component s : ((Container) c).getComponents()) {
				JFileChooser r = findChooser(s);
				if (r != null) return r;
			}
		return null;
	}

	@Test
	void viewerPagesFiltersSortsAndExports() throws Exception {
		DataTable t = new DataTable();
		// Lines starting with # are skipped, so the header row is id,name,v.
		t.setCommentSigns("#");
		t.readDataFile(input(), true, true, ",", -1);
		PagedDataTable.MJFrame[] frame = new PagedDataTable.MJFrame[1];
		// The frame is built on the event thread; the array carries it out of the lambda.
		SwingUtilities.invokeAndWait(() -> frame[0] = PagedDataTable.getDetailViewFrame(t, null, null));
		try {
			PagedDataTable pdt = frame[0].getTable();
			PagedDataTableModel m = pdt.getModel();
			assertTrue(frame[0].isShowing());
			assertEquals(3, m.getColumnCount());
			// 120 rows in pages of 50 give 3 pages, the last one holding rows 100 to 119.
			assertEquals(3, m.getPageCount());
			SwingUtilities.invokeAndWait(() -> { m.nextPage(); m.nextPage(); });
			assertEquals(20, m.getRowCount());
			assertEquals(100, ((ObjectGetter) m.getValueAt(0, 0)).get("id"));

			// Every name matches n followed by digits, so only the v condition removes rows,
			// leaving 20.
			SwingUtilities.invokeAndWait(() -> pdt.setFilter("${v} >= 100 && ${name} ~ \"^n[0-9]+$\""));
			assertEquals(20, t.getFilteredSize());
			assertEquals(20, m.getRowCount());
			assertEquals(20, m.getRealRowCount());
			assertEquals("filtered: 20/120", pdt.filterInfo.getText());
			// Two toggles on column 2 (v) end in descending order, so the first row has v 119 and
			// the last has 100.
			SwingUtilities.invokeAndWait(() -> { m.toggleSortOrder(2); m.toggleSortOrder(2); });
			assertEquals(100, ((ObjectGetter) m.getValueAt(19, 0)).get("v"));
			assertEquals(119, ((ObjectGetter) m.getValueAt(0, 0)).get("v"));

			File out = new File(dir, "export.tsv");
			// invokeLater keeps this thread free to find the chooser that exportCSV opens.
			SwingUtilities.invokeLater(pdt::exportCSV);
			JFileChooser jfc = null;
			// Polls up to 200 times at 50 ms (about 10 s) for a showing window that contains a
			// chooser.
			for (int i = 0; i < 200 && jfc == null; i++) {
				Thread.sleep(50);
				for (Window w : Window.getWindows()) if (w.isShowing() && jfc == null) jfc = findChooser(w);
			}
			assertNotNull(jfc);
			// An effectively final copy, so the lambda can use it.
			JFileChooser chooser = jfc;
			SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFile(out); chooser.approveSelection(); });
			for (int i = 0; i < 100 && !out.exists(); i++) Thread.sleep(50);
			// An empty invokeAndWait waits for every event-thread task queued before it.
			SwingUtilities.invokeAndWait(() -> {});
			DataTable e = DataTable.readFile(out);
			assertEquals(20, e.getSize());
			// The export keeps the sort order, so its first row has the largest v.
			assertEquals(119, e.getDataAt(0).get("v"));

			// clear removes the filter, so all 120 rows count again.
			SwingUtilities.invokeAndWait(pdt::clear);
			assertEquals(120, m.getRealRowCount());
		} finally {
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
	}

	@Test
	void tableFilteredBeforeTheViewer() throws Exception {
		DataTable t = new DataTable();
		t.setCommentSigns("#");
		t.readDataFile(input(), true, true, ",", -1);
		// The filter is applied to the table itself before any model exists.
		t.quickFilter("${v} >= 100", true);
		// the model pages over the 20 rows left by the filter
		PagedDataTableModel m = new PagedDataTableModel(t);
		assertEquals(20, m.getRowCount());
		assertEquals(1, m.getPageCount());
		// and the viewer sizes its columns over them
		PagedDataTable[] pdt = new PagedDataTable[1];
		SwingUtilities.invokeAndWait(() -> pdt[0] = new PagedDataTable(t));
		assertEquals(20, pdt[0].getModel().getRealRowCount());
	}

	@Test
	void headerOverviewOption() throws Exception {
		// out(...) captures what main prints; with -h it prints the header overview, where index 2
		// is v.
		String out = out(() -> PagedDataTable.main(new String[] {"-i", write(dir, "h.csv", "id,name,v\n1,a,2\n").getPath(), "-sep", ",", "-h"}));
		assertTrue(out.contains("csv header[2] = v"), out);
		// The header overview must leave no window showing.
		assertTrue(Arrays.stream(Window.getWindows()).noneMatch(Window::isShowing));
	}
}
