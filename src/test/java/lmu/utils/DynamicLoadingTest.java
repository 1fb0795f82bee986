/*
 * Exercises runtime class reloading and reflective action dispatch. A helper writes Java source
 * into a temporary directory and compiles it with the platform compiler. The tests then check that
 * DynamicClassLoader and the StaticMemoryTester tool pick up a recompiled class, and drive
 * DynamicAction with a hand-built ActionEvent. The reload checks depend on the class file's
 * modification time moving forward between compiles, so each test pushes it five seconds ahead.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynamicLoadingTest {

	/** writes and compiles dir/Greeter.java; returns the class file */
	static File compile(Path dir, String body) throws Exception {
		Path src = dir.resolve("Greeter.java");
		Files.writeString(src, body);
		// run returns 0 on success, and the null streams send compiler messages to the standard
		// streams. -d puts Greeter.class beside its source, so the directory itself serves as the
		// class path root.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), src.toString()));
		return dir.resolve("Greeter.class").toFile();
	}

	/**
	 * Both templates are filled through String.format with a version tag, so a recompile with
	 * another tag gives a class whose output shows which version ran.
	 */
	static final String GET = "public class Greeter implements java.util.function.Supplier<String> { public String get() { return \"%s\"; } }";
	static final String MAIN = "public class Greeter { public static void main(String[] a) { System.out.println(\"%s \" + String.join(\",\", a)); } }";

	@SuppressWarnings("unchecked")
	@Test
	void dynamicClassLoaderReloadsAChangedClass(@TempDir Path dir) throws Exception {
		compile(dir, String.format(GET, "v1"));
		// The null parent stops the URL loader from delegating to the application class loader, so
		// Greeter can only come from the temporary directory.
		DynamicClassLoader dcl = new DynamicClassLoader(new URLClassLoader(new URL[] { dir.toUri().toURL() }, null));
		dcl.setBasePath(dir.toFile());
		assertTrue(dcl.canResolve("Greeter"));
		Class<?> c1 = dcl.loadClass("Greeter");
		assertEquals("v1", ((Supplier<String>) c1.getDeclaredConstructor().newInstance()).get());

		File cls = compile(dir, String.format(GET, "v2"));
		// Two compiles close together can leave the same timestamp; moving it 5000 ms ahead makes
		// the file newer than the loaded class, which the test expects to trigger the reload.
		assertTrue(cls.setLastModified(System.currentTimeMillis() + 5000));
		Class<?> c2 = dcl.loadClass("Greeter");
		// A reloaded class is a distinct Class object, so c1 and c2 differ although both are named
		// Greeter.
		assertNotSame(c1, c2);
		assertEquals("v2", ((Supplier<String>) c2.getDeclaredConstructor().newInstance()).get());
		// a class without a file under the base path comes from the parent
		assertSame(String.class, dcl.loadClass("java.lang.String"));
	}

	@Test
	void staticMemoryTesterRerunsARecompiledMain(@TempDir Path dir) throws Exception {
		compile(dir, String.format(MAIN, "v1"));
		// the last class path root is the reload base
		String cp = System.getProperty("java.class.path") + File.pathSeparator + dir;
		// The tool runs in its own JVM with error output discarded; its standard output is read
		// line by line and commands go to its standard input.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
				"lmu.utils.StaticMemoryTester", "Greeter", "a", "b").redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try {
			BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
			// A daemon thread drains the child's output into the queue, so next can wait with a
			// timeout instead of blocking on a read, and the thread never keeps the JVM alive.
			Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(p.getInputStream())).lines().forEach(lines::add));
			reader.setDaemon(true);
			reader.start();
			Writer in = new OutputStreamWriter(p.getOutputStream());
			assertEquals("v1 a,b", next(lines, in, "v1 a,b"));
			File cls = compile(dir, String.format(MAIN, "v2"));
			assertTrue(cls.setLastModified(System.currentTimeMillis() + 5000));
			// params replaces the argument list, and the reload sent by next then runs main with x
			// y z, printed as v2 x,y,z.
			in.write("params x y z\n");
			assertEquals("v2 x,y,z", next(lines, in, "v2 x,y,z"));
		} finally {
			// The child is killed and awaited for a bounded time even when an assertion above
			// fails.
			p.destroyForcibly();
			p.waitFor(10, TimeUnit.SECONDS);
		}
	}

	/** waits for the expected line of Greeter; a reload request that comes while a run is still
	 *  alive is dropped by the tool, so it is repeated until the run shows up */
	static String next(BlockingQueue<String> lines, Writer in, String expected) throws Exception {
		// Up to 60 rounds, each sending reload and reading until no line arrives within 500 ms;
		// lines from an older version are skipped until the expected one appears. After all rounds
		// it returns null, which fails the caller's assertEquals.
		for (int i = 0; i < 60; i++) {
			in.write("reload\n");
			in.flush();
			String l;
			while ((l = lines.poll(500, TimeUnit.MILLISECONDS)) != null)
				if (l.equals(expected))
					return l;
		}
		return null;
	}

	/**
	 * Public methods record each call in calls, so the test can see which methods ran and with
	 * which arguments.
	 */
	public static class Target {
		public List<String> calls = new ArrayList<String>();
		public void hello() { calls.add("hello"); }
		public void greet(String who, Integer n) { calls.add(who + n); }
	}

	@Test
	void dynamicActionCallsTheNamedMethod() {
		Target t = new Target();
		new DynamicAction(t, "hello").actionPerformed(new ActionEvent(this, 0, "x"));
		// Extra constructor arguments are passed to the named method; the int 3 is boxed to match
		// the Integer parameter and the method appends the name followed by 3.
		new DynamicAction(t, "greet", "bob", 3).actionPerformed(new ActionEvent(this, 0, "x"));
		// An unknown method name is expected to do nothing rather than throw, since calls must
		// still hold only the two entries; a null target is already rejected by the constructor.
		new DynamicAction(t, "missing").actionPerformed(new ActionEvent(this, 0, "x"));
		assertEquals(List.of("hello", "bob3"), t.calls);
		assertThrows(IllegalArgumentException.class, () -> new DynamicAction(null, "hello"));
	}
}
