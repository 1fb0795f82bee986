package lmu.utils.plotting;

import static org.junit.jupiter.api.Assertions.*;
import static lmu.utils.TestIO.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Vector;

import javax.imageio.ImageIO;

import lmu.utils.DataTable;
import lmu.utils.ImageUtils;
import lmu.utils.RplotTest;
import lmu.utils.dag.DAG;
import lmu.utils.dag.DAGEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TreeBarPlot2 -table t.tsv -pathfield path -o out.png (as its main does it, without the window it opens last) */
class TreeBarPlot2Test {

	@TempDir
	Path dir;

	@Test
	void treeUnderBarsWrittenToOutFile() throws Exception {
		// Three paths, "|"-separated: b and c below A, and D on its own.
		File tsv = write(dir, "t.tsv", "path\tcount\tsize\nA|b\t3\t1\nA|c\t5\t2\nD\t2\t4\n");
		File out = dir.resolve("out.png").toFile();

		DataTable table = DataTable.readFile(tsv);
		DAG tree = DAG.buildDAGByNamePathes("tmp", "tmp", table, "path", "|");
		tree.getRoot().setName("all");
		TreeBarPlot2 hg = TreeBarPlot2.initPlot(tree, true, table, "path", "sum");
		ImageUtils.saveImage(hg.getPlottedImage(), out);

		BufferedImage img = ImageIO.read(out);
		assertEquals(600, img.getWidth());
		assertEquals(600, img.getHeight());
		// bars of the second column ("size", the second colour) in the upper half, the tree below
		BufferedImage top = img.getSubimage(0, 0, 600, 300), bottom = img.getSubimage(0, 300, 600, 300);
		assertTrue(RplotTest.countColor(top, Color.BLUE) > 200, "no bars");
		// No pixel of the bar colour may appear in the tree half.
		assertEquals(0, RplotTest.countColor(bottom, Color.BLUE));
		assertTrue(RplotTest.countColor(bottom, null) > 300, "no tree");
		// with branch lengths each length follows its node's name
		assertEquals("(all,((A:2,(b:4,c:4)),D:2));",
				TreeBarPlot2.getNewick(true, tree.getRoot(), DAGEntry::getName, new Vector<DAGEntry>(), 1, DAGEntry::getChildren, false));
	}
}
