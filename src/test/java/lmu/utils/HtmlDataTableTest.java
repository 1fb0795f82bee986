/*
 * Runs the HtmlDataTable command on a small tab-separated file and checks the page it generates.
 * The checks cover the script and style files it links and writes beside the page, escaped cell
 * text, range and flag filter markup, and the float formatting of the create API.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;
import static lmu.utils.TestIO.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HtmlDataTableTest {
	@TempDir
	File dir;

	@Test
	void writesInteractiveHtmlWithShippedScripts() throws Exception {
		File in = write(dir, "genes.tsv", "id\tlen\tflags\ng<1>\t10\ta,b\ng2\t20\tb\n");
		File od = new File(dir, "out");
		od.mkdir();
		File css = new File(od, "jquery.dataTables.min.css");
		// A large stale stylesheet is left in the output directory; the final check on the css
		// file expects it to be overwritten.
		Files.writeString(css.toPath(), "/* stale */\n".repeat(20000));
		// -ranges len and -flags F|a,b|flags request filter controls built from those columns.
		HtmlDataTable.main(new String[] {"-i", in.getPath(), "-od", od.getPath(), "-ranges", "len", "-flags", "F|a,b|flags"});
		String html = Files.readString(new File(od, "genes.html").toPath());
		for (String f : new String[] {"jquery.min.js", "jquery.dataTables.min.js", "jquery.dataTables.min.css"}) {
			assertTrue(html.contains("\"" + f + "\""), f);
			assertTrue(new File(od, f).length() > 1000, f);
		}
		assertTrue(html.contains(".DataTable({'pageLength': 10})"));
		// The angle brackets in the id g<1> must arrive HTML-escaped.
		assertTrue(html.contains("<td>g&lt;1&gt;</td>"));
		assertTrue(html.contains("<th id='dh_1'>len</th>"));
		assertTrue(html.contains("filt.") && html.contains(".max"));
		assertTrue(html.contains("rel='a'"));
		assertTrue(html.trim().endsWith("</body></html>"));
		assertFalse(Files.readString(css.toPath()).contains("stale"));

		DataTable ft = DataTable.buildFromTuples(ObjectGetter.toVector(new Tuple(1.5f)), "f");
		HtmlDataTable.create(ft, "", true).write(od, "f.html");
		// A float cell is written with three decimals, so 1.5 becomes 1.500.
		assertTrue(Files.readString(new File(od, "f.html").toPath()).contains("<td>1.500</td>"));
	}
}
