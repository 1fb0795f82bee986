/*
 * Runs commands in one R session and checks that printed output is parsed into doubles, that R
 * errors are marked in the output while the session and its variables stay alive, that commands
 * can be queued in a file and run later, and that a queued command beyond the timeout throws and
 * leaves a session that answers again. It also round-trips Java values through Rsession's literal
 * builders.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** One R process answering values, surviving errors, running command files, timing out */
class RsessionTest {

	/**
	 * JUnit makes a new instance per test, so each test gets its own session, which end()
	 * destroys.
	 */
	Rsession r = new Rsession();

	@AfterEach
	void end() {
		r.destroy();
	}

	@Test
	void valueErrorAndRecovery() {
		assertEquals("[1] 4 6", r.invokeCommand("x <- c(2, 3); x * 2"));
		assertEquals(Arrays.asList(55.0), r.getDoubleResult("sum(1:10)"));
		// wrapped output with index markers, NA and Inf
		Vector<Double> v = r.getDoubleResult("c(1:25 / 2, NA, -Inf)");
		assertEquals(27, v.size());
		assertEquals(12.5, v.get(24));
		assertNull(v.get(25));
		assertEquals(Double.NEGATIVE_INFINITY, v.get(26));

		String err = r.invokeCommand("stop('boom')");
		assertTrue(err.contains(Rsession.ERROR_MARK) && err.contains("boom"), err);
		// An incomplete command is reported as an error.
		assertTrue(r.invokeCommand("plot(1:3").contains(Rsession.ERROR_MARK));
		// A command that fails yields an empty vector, not an exception.
		assertEquals(0, r.getDoubleResult("log(-1:'a')").size());
		// the session and its variables survive the errors
		assertEquals(Arrays.asList(3.0), r.getDoubleResult("x[2]"));
	}

	@Test
	void commandFileAndTimeout() throws Exception {
		r.setUseCommandFile(true);
		// With true, true the command is only queued and returns "", so the immediate exists('y')
		// still gives FALSE.
		assertEquals("", r.invokeCommand("y <- 7", true, true));
		assertEquals("[1] FALSE", r.invokeCommand("exists('y')", true, false));
		r.executeCommandFile();
		assertEquals(Arrays.asList(42.0), r.getDoubleResult("y * 6"));

		r.clearCommandFile();
		r.invokeCommand("Sys.sleep(60)", true, true);
		long old = Rsession.default_timeout;
		// The timeout is a static field, so it is restored in finally to keep other tests
		// unaffected.
		Rsession.default_timeout = 300;
		long t0 = System.currentTimeMillis();
		try {
			assertThrows(Rsession.TimeoutException.class, () -> r.executeCommandFile());
		} finally {
			Rsession.default_timeout = old;
		}
		// The timeout must end the wait long before the 60-second sleep would finish.
		assertTrue(System.currentTimeMillis() - t0 < 20000);
		// a fresh R answers in step again
		assertEquals(Arrays.asList(2.0), r.getDoubleResult("1 + 1"));
	}

	@Test
	void literalsRoundTripThroughR() {
		// Rsession.c writes null as NA and keeps infinity and 1.0E-5 exact.
		assertEquals(Arrays.asList(1.5, null, Double.POSITIVE_INFINITY, 1.0E-5),
				r.getDoubleResult(Rsession.c(Arrays.asList(1.5, null, Double.POSITIVE_INFINITY, 1.0E-5))));
		// quote escapes the double quote, backslash and tab, so cat prints the string back
		// unchanged.
		assertEquals("a\"b\\c\td", r.invokeCommand("cat(" + Rsession.quote("a\"b\\c\td") + ")"));
		assertEquals("[1] \"x y\" NA", r.invokeCommand(Rsession.cString(Arrays.asList("x y", null))).trim());

		// (column, row) pairs -> m[column][row], names in order of first appearance ("10" after "2")
		Vector<Pair<Pair<String, String>, Integer>> d = new Vector<Pair<Pair<String, String>, Integer>>();
		d.add(Pair.create(Pair.create("a", "2"), 1));
		d.add(Pair.create(Pair.create("b", "10"), 4));
		d.add(Pair.create(Pair.create("a", "10"), 3));
		Vector<String> cols = new Vector<String>(), rows = new Vector<String>();
		Object[][] m = Rsession.convertTo2DArray(d, cols, rows);
		assertEquals(Arrays.asList("a", "b"), cols);
		assertEquals(Arrays.asList("2", "10"), rows);
		// ("a", "10") lands at column 0, row 1, and the pair ("b", "2") is missing, so m[1][0] is
		// null.
		assertEquals(3, m[0][1]);
		assertNull(m[1][0]);
		r.invokeCommand(Rsession.getAssignDataFrameCommand("df", m, cols.toArray(new String[0]), rows.toArray(new String[0])));
		// The frame is 2 by 2, and the missing cell comes back from R as NA, that is, null.
		assertEquals(Arrays.asList(2.0, 2.0, 3.0, null), r.getDoubleResult("c(dim(df), df[\"10\", \"a\"], df[\"2\", \"b\"])"));

		r.invokeCommand(Rsession.getAssignListOfListCommand("l", Arrays.asList(Arrays.asList(1.0, 2.0), Arrays.asList(5.0)),
				Arrays.asList("p q", "r")));
		// The names keep their space, and mean(1, 2) = 1.5.
		assertEquals(Arrays.asList(1.5, 5.0), r.getDoubleResult("c(mean(l[[\"p q\"]]), l$r)"));
	}
}
