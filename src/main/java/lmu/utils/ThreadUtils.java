/*
 * Runs groups of threads and waits for them. waitUntilFinished optionally starts a collection of
 * threads, polls until none is alive, then calls an optional callback, either on the caller's
 * thread or on a separate waiter thread. runLambdas builds that collection from IteratorThreads
 * sharing one iterator, so the workers split its elements, each using the same handler or one made
 * by a factory. runWithTimeOut runs a supplier in its own thread and gives up after a time limit.
 */
package lmu.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.function.Supplier;

public class ThreadUtils{

    public static abstract class CancellableThread extends Thread{
        public abstract void cancel();
    }

	public interface ThreadsFinishedCallback{
		public void ready(Collection<? extends java.lang.Thread> threads);
	}

	public static void waitUntilFinished(Collection<? extends Thread> threads){
		waitUntilFinished(threads, (ThreadsFinishedCallback)null);
	}

	/**
	 * Without the wait flag the threads are not started here, so the caller must start them first;
	 * polling then defaults to every 500 ms.
	 */
	public static void waitUntilFinished(Collection<? extends Thread> threads, ThreadsFinishedCallback c){
		waitUntilFinished(threads, (boolean)false, c);
	}

	public static void waitUntilFinished(Collection<? extends Thread> threads, boolean wait){
		waitUntilFinished(threads, wait, (ThreadsFinishedCallback)null);
	}

	public static void waitUntilFinished(Collection<? extends Thread> threads, boolean wait, ThreadsFinishedCallback callback){
		waitUntilFinished(threads, wait, 500, callback);
	}


	public static void waitUntilFinished(Collection<? extends Thread> threads, boolean wait, int sleep){
		waitUntilFinished(threads, wait, sleep, (ThreadsFinishedCallback) null);
	}

	static class ThreadWaiter extends Thread{

		boolean flag;
		Collection<? extends Thread> coll;
		int lo;
		ThreadsFinishedCallback c;

		ThreadWaiter(Collection<? extends Thread> threads, boolean wait, int sleep, ThreadsFinishedCallback c){
			flag = wait;
			coll = threads;
			lo = sleep;
			this.c = c;
		}

		/**
		 * Polls isAlive over all threads until one full pass finds none alive; both sleep branches
		 * pause the current thread for lo milliseconds. An interrupt ends the wait early, and the
		 * callback is still called with the same collection even if some threads are still alive.
		 */
		public void doit(boolean selfthread){

			if(flag){
				for(Thread t : coll){
					t.start();
				}
			}

			int size = coll.size();
			boolean alive = true;
			while(alive){
				alive = false;
				for(Thread t : coll){
					if(t.isAlive()){
						alive = true;
						break;
					}
				}

				if(alive){
					try{
						if (selfthread){
							this.sleep(lo);
						}
						else{
							java.lang.Thread.sleep(lo);
						}
					}
					catch(InterruptedException i){
						break;
					}
				}
			}
			if(c != null){
				c.ready(coll);
			}
		}

		public void run(){
			doit(true);
		}
	}
	
	public static interface DataHandlerFactory<E>{
	    public DataHandler<E> createHandler();
	}
	
    public static interface DataHandler<E>{
        public void handle(E data);
    }
	
	/**
	 * Worker pulling elements from an iterator shared with other workers; hasNext and next run
	 * together under the iterator's lock, so no two workers take the same element.
	 */
	public static class IteratorThread extends Thread{

	    Logger log = LogConfig.getLogger();
	    
	    int nprocessed = 0;
        Iterator it;
        DataHandler handler;
        int report_after_n;
        
        public IteratorThread(Iterator iterator, DataHandler handler, int report_after_n) {
            this.it = iterator;
            this.handler= handler;
            this.report_after_n = report_after_n;
        }
        
        public void run() {
            if(this.report_after_n > 0) {
                log.info("lambda thread %s started", getId());
            }
            while(true) {
                Object o = null;
                synchronized (it) {
                    if(!it.hasNext()) {
                        break;
                    }
                    o = it.next();
                }
                // Null elements are skipped without calling the handler and without being counted.
                if(o==null)continue;
                handler.handle(o);
                // With report 10, a progress line is logged after 10, 20, 30 handled elements;
                // zero or a negative value turns off all logging and counting.
                if(this.report_after_n > 0 && ++nprocessed % this.report_after_n == 0) {
                    log.info("%s processed %d data sets", getId(), nprocessed);
                }
            }
            if(this.report_after_n > 0) {
                log.info("%s finished processed %d data sets", getId(), nprocessed);
            }
        }
	}
	
    public static <E> void runLambdas(Collection<E> entities, DataHandler<E> handler, int processes){
        runLambdas(entities.iterator(), handler, processes, 0, true, -1, null);
    }
    
    public static <E> void runLambdas(Iterator<E> entities, DataHandler<E> handler, int processes){
        runLambdas(entities, handler, processes, 0, true, -1, null);
    }
	
	public static <E> void runLambdas(Collection<E> entities, DataHandler<E> handler, int processes, int sleep, boolean selfthread, int report, ThreadsFinishedCallback c){
	    runLambdas(entities.iterator(), handler, processes, sleep, selfthread, report, c);
	}
	
	/**
	 * Every worker gets the same handler, so it is called from several threads at once;
	 * waitUntilFinished starts the workers and blocks here when selfthread is true.
	 */
	public static <E> void runLambdas(Iterator<E> entities, DataHandler<E> handler, int processes, int sleep, boolean selfthread, int report, ThreadsFinishedCallback c){	    
	    Vector<Thread> threads = new Vector<Thread>();
	    for(int i=0;i<processes;i++) {
	        threads.add(new IteratorThread(entities, handler, report));
	    }	    
	    waitUntilFinished(threads, true, sleep,selfthread, c);
	}
	
    public static <E> void runLambdas(Collection<E> entities, DataHandlerFactory<E> handlerfactory, int processes, int sleep, boolean selfthread, int report, ThreadsFinishedCallback c){
        runLambdas(entities.iterator(), handlerfactory, processes, sleep, selfthread, report, c);
    }
    
    public static <E> void runLambdas(Iterator<E> entities, DataHandlerFactory<E> handlerfactory, int processes, int sleep, boolean selfthread, int report, ThreadsFinishedCallback c){       
        Vector<Thread> threads = new Vector<Thread>();
        for(int i=0;i<processes;i++) {
            // The factory is called once per worker, so each thread has its own handler.
            threads.add(new IteratorThread(entities, handlerfactory.createHandler(), report));
        }       
        waitUntilFinished(threads, true, sleep,selfthread, c);
    }

	public static void waitUntilFinished(Collection<? extends Thread> coll, boolean flag, int lo, ThreadsFinishedCallback c){
		waitUntilFinished(coll, flag, lo, true, c);
	}

	/**
	 * With selfThread true the polling loop runs on the caller, so this returns only after all
	 * threads ended; with false a ThreadWaiter is started and this returns at once, leaving the
	 * callback to run on that waiter thread.
	 */
	public static void waitUntilFinished(Collection<? extends Thread> coll, boolean flag, int lo, boolean selfThread, ThreadsFinishedCallback c){

		ThreadWaiter w = new ThreadWaiter(coll, flag, lo, c);
		if(selfThread){
			w.doit(false);
		}
		else{
			w.start();
		}

	}

	/**
	 * Holds either the supplier's result or the exception it threw; runWithTimeOut polls these two
	 * fields to detect completion.
	 */
	static class RunnerThread<T> extends Thread{
		T result;
		Supplier<T> r;
		Exception ex;
		RunnerThread(Supplier<T> r){
			this.r = r;
		}
		
		public void run() {
			try{
				result = r.get();
				return;
			}
			catch(Exception e) {				
				ex = e;
			}
		}
		
	}
	
	public static <T>T runWithTimeOut(Supplier<T> r, long ms) {
		return runWithTimeOut(r, ms, null);
	}
	
	/**
	 * runs a {@link Supplier} in a thread, waits until job is finished or ms milliseconds have passed. 
	 * if timeout occurs thread is stopped and (possible null) default value is returned.
	 * 
	 * if job raises exception this exception is propagated.
	 * @param <T> type which is produced by the supplier
	 * @param r supplier that shall be run
	 * @param ms number of milliseconds to wait before thread is terminated
	 * @param d default value if timeout occurs
	 * @return result of {@link Supplier} call or default value
	 */
	@SuppressWarnings("deprecation")
	public static <T>T runWithTimeOut(Supplier<T> r, long ms, T d) { 
		RunnerThread<T> rt = new RunnerThread<T>(r);
		rt.start();
		long now = System.currentTimeMillis(); 
		// A supplier that returns null looks the same as one still running, so the loop continues
		// until the limit; checks occur every 10 ms, so with ms 100 the job is stopped after about
		// 100 ms.
		while(rt.result == null && rt.ex == null) { 
			if((System.currentTimeMillis()-now) >= ms){				
				rt.stop();
				// Without a default, control falls through to the checks below, so an exception
				// stored before the stop is still thrown.
				if(d!= null){
					return d;
				}
				break;
			}
			try {
				java.lang.Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		if(rt.ex != null) {
			throw new RuntimeException(rt.ex);
		}
		return rt.result;
	}
}
