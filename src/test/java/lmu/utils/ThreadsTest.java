/*
 * Exercises ThreadUtils, NonBlockingHandler and TaskDelayer with real threads. Latches fix the
 * order of events instead of sleeps, and every value a worker writes goes into a concurrent set,
 * synchronized list or atomic. The tests cover runLambdas dividing a list among workers,
 * waitUntilFinished in blocking and non-blocking form, and the three outcomes of runWithTimeOut.
 * They also cover the async handler's partial results, status and cancellation, its blocking mode,
 * and TaskDelayer replaying queued calls once. Each wait is bounded so a hang fails instead of
 * blocking the run.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class ThreadsTest {

	/**
	 * Returns 1..n inclusive, so range(100) sums to 5050.
	 */
	static List<Integer> range(int n) {
		List<Integer> l = new ArrayList<Integer>();
		for (int i = 1; i <= n; i++)
			l.add(i);
		return l;
	}

	@Test
	void runLambdasHandlesEveryElementOnce() {
		Set<Integer> seen = ConcurrentHashMap.newKeySet();
		AtomicInteger calls = new AtomicInteger();
		// One handler is shared by 4 threads. Counting calls apart from distinct values shows that
		// no element ran twice and none was skipped: 500 calls and 500 distinct values.
		ThreadUtils.runLambdas(range(500), (Integer i) -> { seen.add(i); calls.incrementAndGet(); }, 4);
		assertEquals(500, calls.get());
		assertEquals(500, seen.size());

		// a factory gives each of the threads its own handler
		AtomicInteger handlers = new AtomicInteger();
		List<Integer> sums = Collections.synchronizedList(new ArrayList<Integer>());
		// The factory runs once per thread, 3 here. Each handler keeps its running total in a
		// one-element array, since a lambda cannot reassign a captured local, and writes it to its
		// own slot. The slots sum to 1+...+100=5050 however the elements were divided; 1, true, 0
		// and null are passed as given.
		ThreadUtils.runLambdas(range(100), () -> {
			handlers.incrementAndGet();
			int[] sum = {0};
			sums.add(0);
			int slot = sums.size() - 1;
			return (Integer i) -> sums.set(slot, sum[0] += i);
		}, 3, 1, true, 0, null);
		assertEquals(3, handlers.get());
		assertEquals(5050, sums.stream().mapToInt(Integer::intValue).sum());
	}

	@Test
	void waitUntilFinishedStartsThreadsAndCallsBack() throws Exception {
		Vector<Thread> threads = new Vector<Thread>();
		AtomicInteger done = new AtomicInteger();
		for (int i = 0; i < 3; i++)
			threads.add(new Thread(() -> done.incrementAndGet()));
		AtomicReference<Object> called = new AtomicReference<Object>();
		// true starts the threads before waiting, and 5 is passed as given; the callback receives
		// the very vector passed in.
		ThreadUtils.waitUntilFinished(threads, true, 5, (c) -> called.set(c));
		assertEquals(3, done.get());
		assertSame(threads, called.get());

		// not blocking: returns at once, the callback tells when all are done
		CountDownLatch go = new CountDownLatch(1), ready = new CountDownLatch(1);
		Vector<Thread> waiting = new Vector<Thread>();
		// The thread blocks on go, so it cannot finish before the check that the callback has not
		// run yet.
		waiting.add(new Thread(() -> { try { go.await(); } catch (InterruptedException e) { } }));
		// The extra false returns at once instead of blocking; ready drops to 0 only when the
		// callback fires.
		ThreadUtils.waitUntilFinished(waiting, true, 5, false, (c) -> ready.countDown());
		assertEquals(1, ready.getCount());
		go.countDown();
		assertTrue(ready.await(10, TimeUnit.SECONDS));
	}

	@Test
	void runWithTimeOut() {
		// A job that ends within 10000 ms has its value returned as is.
		assertEquals("fast", ThreadUtils.runWithTimeOut(() -> "fast", 10000));
		// The job swallows interrupts and never returns, so after 100 ms the call can only end
		// with the given default.
		assertEquals("default", ThreadUtils.runWithTimeOut(() -> {
			while (true)
				try { Thread.sleep(20); } catch (InterruptedException e) { }
		}, 100, "default"));
		// An exception from the job reaches the caller as a RuntimeException whose cause is the
		// original.
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> ThreadUtils.runWithTimeOut(() -> { throw new IllegalStateException("boom"); }, 10000));
		assertTrue(e.getCause() instanceof IllegalStateException);
	}

	@Test
	void nonBlockingHandlerAsynchronWithPartialResults() throws Exception {
		CountDownLatch go = new CountDownLatch(1), ready = new CountDownLatch(1);
		List<String> partial = Collections.synchronizedList(new ArrayList<String>());
		List<String> status = Collections.synchronizedList(new ArrayList<String>());
		AtomicReference<String> result = new AtomicReference<String>();
		// runAsynchron takes the completion callback (value, error, cancelled), a status consumer
		// and the job, which receives its own handler. The job waits on go so that the partial
		// handler set below is in place before the first partial is reported; without the latch
		// early partials could be lost.
		NonBlockingHandler<String> h = NonBlockingHandler.runAsynchron((x, e, cancelled) -> {
			if (!cancelled && e == null)
				result.set(x);
			ready.countDown();
		}, status::add, (self) -> {
			try { go.await(); } catch (InterruptedException e) { }
			String s = "";
			for (int i = 0; i < 3; i++) {
				s += i;
				// The partials grow as "0", "01", "012", and reportStatus fills its format like
				// String.format, giving "step 0".
				NonBlockingHandler.reportPartialResult(self, s);
				self.reportStatus("step %d", i);
			}
			return s;
		});
		h.setPartialHandler(partial::add);
		go.countDown();
		// The completion callback counts ready down, so the results are read only after the job
		// has ended.
		assertTrue(ready.await(10, TimeUnit.SECONDS));
		assertEquals("012", result.get());
		assertEquals("012", h.getResult());
		assertEquals(List.of("0", "01", "012"), partial);
		assertEquals(List.of("step 0", "step 1", "step 2"), status);
	}

	@Test
	void nonBlockingHandlerCancel() throws Exception {
		CountDownLatch started = new CountDownLatch(1);
		List<Boolean> reports = Collections.synchronizedList(new ArrayList<Boolean>());
		AtomicInteger steps = new AtomicInteger();
		// The status consumer is null and the loop has no exit of its own. The asserts below
		// expect cancel to end the thread anyway, with the callback told cancelled=true exactly
		// once.
		NonBlockingHandler<Integer> h = NonBlockingHandler.runAsynchron((x, e, cancelled) -> reports.add(cancelled), null, (self) -> {
			started.countDown();
			while (true) {
				steps.incrementAndGet();
				self.reportStatus("step %d", steps.get());
			}
		});
		// Cancel comes only after the job has started, so a running job is cancelled, not a
		// pending one.
		assertTrue(started.await(10, TimeUnit.SECONDS));
		h.cancel();
		h.join(10000);
		assertFalse(h.isAlive());
		assertTrue(h.isCancelled());
		assertNull(h.getResult());
		assertEquals(List.of(true), reports);

		// blocking mode runs the job on the caller; its error is kept
		NonBlockingHandler<Integer> b = new NonBlockingHandler<Integer>((NonBlockingHandler.StatusReporter) null);
		// setJob itself does not throw: the error is kept for getException, and getResult(true)
		// throws it as a RuntimeException.
		b.setJob(() -> { throw new IllegalArgumentException("bad"); });
		assertTrue(b.getException() instanceof IllegalArgumentException);
		assertThrows(RuntimeException.class, () -> b.getResult(true));
	}

	@Test
	void taskDelayerReplaysQueuedCalls() {
		// Calls made before init leave the fields at their defaults, as the first toString shows;
		// init replays them, and the resulting values come from SomeJob's own code.
		TaskDelayer.SomeJob job = new TaskDelayer.SomeJob();
		job.job1("what", 11);
		job.job2(7);
		assertEquals("s: null a: 0 b: 0", job.toString());
		job.init();
		assertEquals("s: hellowhat a: -37 b: 31", job.toString());

		TaskDelayer td = new TaskDelayer();
		StringBuilder sb = new StringBuilder();
		// The label argument is optional. Running twice still yields "ab", so each queued task
		// runs once and is then gone.
		td.add(() -> sb.append("a"), "first");
		td.add(() -> sb.append("b"));
		td.run();
		td.run();
		assertEquals("ab", sb.toString());
	}
}
