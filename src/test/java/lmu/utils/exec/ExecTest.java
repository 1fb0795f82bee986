/*
 * Checks the stream helper threads. An InputFeeder writes text into the stdin of a running tr
 * process while an OutputReader collects its stdout. The binary readers copy ten thousand bytes,
 * once from a memory stream and once from file to file, with nothing lost.
 */
package lmu.utils.exec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExecTest {

	@Test
	void feederAndReaderTalkToAProcess() throws Exception {
		Process p = new ProcessBuilder("tr", "a-z", "A-Z").start();
		InputFeeder in = new InputFeeder("hello\nworld\n");
		in.setOutputStream(p.getOutputStream());
		OutputReader out = new OutputReader();
		out.setInputStream(p.getInputStream());
		in.start();
		out.start();
		assertEquals(0, p.waitFor());
		// Joining both threads after the process exits makes sure the feeder and the reader have
		// finished before their state is read.
		in.join();
		out.join();
		assertTrue(in.isReady() && out.isReady());
		assertEquals("HELLO\nWORLD\n", out.getOutput());
	}

	@Test
	void binaryPipesCopyAllBytes(@TempDir Path dir) throws Exception {
		byte[] data = new byte[10000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 31);
		BinaryOutputReader r = new BinaryOutputReader();
		r.setInputStream(new ByteArrayInputStream(data));
		// run is called on the test thread, so the copy is complete before the checks without a
		// join.
		r.run();
		assertTrue(r.isReady());
		assertArrayEquals(data, r.getByteArray());

		File src = dir.resolve("in.bin").toFile(), dst = dir.resolve("out.bin").toFile();
		Files.write(src.toPath(), data);
		BinaryStreamPipe pipe = new BinaryStreamPipe(true, true);
		pipe.setInputFile(src);
		pipe.setOutputFile(dst);
		pipe.start();
		pipe.join();
		assertArrayEquals(data, Files.readAllBytes(dst.toPath()));
	}
}
