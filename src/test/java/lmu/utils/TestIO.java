package lmu.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** small helpers the tests share: a text file in a temp dir, the output of a block of code */
public class TestIO {

	/**
	 * Unlike Runnable, a body may throw checked exceptions.
	 */
	public interface Body { void run() throws Exception; }

	/** writes content into dir/name and returns the file */
	public static File write(Path dir, String name, CharSequence content) throws IOException {
		File f = dir.resolve(name).toFile();
		// Files.writeString writes UTF-8.
		Files.writeString(f.toPath(), content);
		return f;
	}

	public static File write(File dir, String name, CharSequence content) throws IOException {
		return write(dir.toPath(), name, content);
	}

	/** runs r and returns what it printed to stdout and stderr */
	public static String[] capture(Body r) throws Exception {
		return capture(r, true);
	}

	/** runs r and returns what it printed to stdout (stderr is left as it is) */
	public static String out(Body r) throws Exception {
		return capture(r, false)[0];
	}

	static String[] capture(Body r, boolean err) throws Exception {
		// The old streams are kept so finally restores them even when the body throws; otherwise
		// later tests would print into a dead buffer.
		PrintStream out = System.out, oldErr = System.err;
		ByteArrayOutputStream bo = new ByteArrayOutputStream(), be = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bo, true));
		if (err) System.setErr(new PrintStream(be, true));
		try {
			r.run();
		} finally {
			System.setOut(out);
			if (err) System.setErr(oldErr);
		}
		// With err false, stderr is never redirected and the second entry is "".
		return new String[] {bo.toString(), be.toString()};
	}
}
