package lmu.utils.swing;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;

// runs under Xvfb (xvfb-run -a)
class PagedDataTableTest {
	@TempDir
	File dir;

	File input() throws Exception {
		StringBuilder sb = new StringBuilder("# generated\nid,name,v\n");
		for (int i = 0; i < 120; i++) sb.append(i).append(",n").append(i).append(',').append((i * 37) % 120).append('\n');
		File f = new File(dir, "t.csv");
		Files.writeString(f.toPath(), sb.toString());
		return f;
	}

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
		t.setCommentSigns("#");
		t.readDataFile(input(), true, true, ",", -1);
		PagedDataTable.MJFrame[] frame = new PagedDataTable.MJFrame[1];
		SwingUtilities.invokeAndWait(() -> frame[0] = PagedDataTable.getDetailViewFrame(t, null, null));
		try {
			PagedDataTable pdt = frame[0].getTable();
			PagedDataTableModel m = pdt.getModel();
			assertTrue(frame[0].isShowing());
			assertEquals(3, m.getColumnCount());
			assertEquals(3, m.getPageCount());
			SwingUtilities.invokeAndWait(() -> { m.nextPage(); m.nextPage(); });
			assertEquals(20, m.getRowCount());
			assertEquals(100, ((ObjectGetter) m.getValueAt(0, 0)).get("id"));

			SwingUtilities.invokeAndWait(() -> { m.toPage(0); pdt.setFilter("${v} >= 100 && ${name} ~ \"^n[0-9]+$\""); });
			assertEquals(20, t.getFilteredSize());
			assertEquals(20, m.getRealRowCount());
			assertEquals("filtered: 20/120", pdt.filterInfo.getText());
			SwingUtilities.invokeAndWait(() -> { m.toggleSortOrder(2); m.toggleSortOrder(2); });
			assertEquals(100, ((ObjectGetter) m.getValueAt(19, 0)).get("v"));
			assertEquals(119, ((ObjectGetter) m.getValueAt(0, 0)).get("v"));

			File out = new File(dir, "export.tsv");
			SwingUtilities.invokeLater(pdt::exportCSV);
			JFileChooser jfc = null;
			for (int i = 0; i < 200 && jfc == null; i++) {
				Thread.sleep(50);
				for (Window w : Window.getWindows()) if (w.isShowing() && jfc == null) jfc = findChooser(w);
			}
			assertNotNull(jfc);
			JFileChooser chooser = jfc;
			SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFile(out); chooser.approveSelection(); });
			for (int i = 0; i < 100 && !out.exists(); i++) Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> {});
			DataTable e = DataTable.readFile(out);
			assertEquals(20, e.getSize());
			assertEquals(119, e.getDataAt(0).get("v"));

			SwingUtilities.invokeAndWait(pdt::clear);
			assertEquals(120, m.getRealRowCount());
		} finally {
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
	}

	@Test
	void headerOverviewOption() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			File f = new File(dir, "h.csv");
			Files.writeString(f.toPath(), "id,name,v\n1,a,2\n");
			PagedDataTable.main(new String[] {"-i", f.getPath(), "-sep", ",", "-h"});
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString().contains("csv header[2] = v"), out.toString());
		assertTrue(Arrays.stream(Window.getWindows()).noneMatch(Window::isShowing));
	}
}
