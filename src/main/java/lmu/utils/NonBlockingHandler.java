/*
 * Runs a job either on the caller's thread or on its own thread, and reports its outcome, progress
 * and partial results through optional callbacks. Built with only a status reporter, the handler
 * is blocking and setJob runs the job at once. Built with a ready reporter, or with no arguments,
 * setJob starts the thread, which can be started only once. Cancellation is cooperative: cancel
 * sets a volatile flag and notifies the ready reporter at once, and the job sees the flag when it
 * calls reportStatus with arguments or checkCancelled. Those calls then throw an exception that
 * runBlocking catches.
 */
package lmu.utils;

import java.io.PrintStream;

public class NonBlockingHandler<A> extends Thread
{
	public static interface StatusReporter { public void updateStatus(String status); }
	public static interface ReadyReporter<A>{ public void ready(A x, Exception e, boolean has_been_canceled); }
	public static interface PartialResultHandler<A>{ public void handlePartialResult(A partial_result); }
	
	public static interface Job<A> { public A doIt(); }
	public static interface ReportingJob<A> { public A doIt(NonBlockingHandler<A> this_handler); }	
	
	public boolean blocking = false;

	@SuppressWarnings("serial")
	static class JobCancelledItselfException extends RuntimeException {	}
	
	public static <A> boolean havePartialHandler(NonBlockingHandler<A> h)
	{
		return h != null && h.havePartialHandler();
	}
	
	public static <A> void reportPartialResult(NonBlockingHandler<A> nbh, A partial_result)
	{
		if (nbh == null ) return;
		nbh.reportPartialResult(partial_result);
	}
	
	/**
	 * When cancelled, this throws through setJobCancelledItself, unwinding the job out of whatever
	 * it is doing; a null handler is never cancelled.
	 */
	public static <A> void checkCancelled(NonBlockingHandler<A> nbh)
	{
		if ( nbh != null && nbh.isCancelled() ) nbh.setJobCancelledItself();
	}
	
	public static <A> void reportStatus(NonBlockingHandler<A> h, String msg, Object ...arg )
	{
		if ( h == null ) return;
		h.reportStatus(msg, arg);
	}
	
	public void setJobCancelledItself()
	{
		throw new JobCancelledItselfException();	
	}
	
	public static StatusReporter getLoggerReporter(Logger l, String level)
	{
		// Each recognised level returns a reporter bound to the matching logger method; any other
		// level gives a reporter that discards messages.
		switch( Logger.LOGLEVEL.get(level) )
		{
			case TRACE: return (x) -> l.trace(x); 
			case INFO:  return (x) -> l.info(x); 
			case FATAL: return (x) -> l.fatal(x);   
			case WARN:  return (x) -> l.warn(x); 
			case ERROR: return (x) -> l.error(x); 
			case DEBUG: return (x) -> l.debug(x);
			default: return (x) -> {};
		}	
	}
	
	public static StatusReporter getStreamReporter(PrintStream stream)
	{
		return (r) -> stream.println(r);
	}
	
	public NonBlockingHandler(StatusReporter status_reporter)
	{
		this.blocking = true;
		this.statusReporter = status_reporter;
	}
	
	public NonBlockingHandler(ReadyReporter<A> reporter, StatusReporter status_reporter)
	{
		if ( reporter == null) throw new RuntimeException("cannot set non blocking handler without reporter");
		this.reporter = reporter;
		this.statusReporter = status_reporter;
	}
	
	public boolean havePartialHandler()
	{
		return this.partialHandler != null;
	}
	
	public void reportPartialResult(A partial_result)
	{
		if ( ! this.havePartialHandler() ) return;
		this.partialHandler.handlePartialResult(partial_result);
	}
	
	public void setPartialHandler(PartialResultHandler<A> partialHandler) { this.partialHandler = partialHandler;  }
	public boolean isCancelled(){  return cancelled; }
	public Exception getException() {  return this.job_error; }
	public A getResult() { return this.result;  }
	
	volatile boolean cancelled = false;
	StatusReporter statusReporter;
	ReadyReporter<A> reporter;
	PartialResultHandler<A> partialHandler;
	
	Exception job_error;
	public void cancel()
	{
		this.cancelled = true;
		// The ready callback fires here with cancelled set to true, so a later setReady is ignored
		// and the reporter is not called a second time.
		if ( this.reporter != null) this.reporter.ready(null, null, true);
	}
	
	public void setReady(A result, Exception job_error  ) 
	{
		// Nothing is delivered after cancel, not even a normal result that finishes afterwards,
		// and the error is not stored either.
		if ( this.cancelled ) return;
		
		this.job_error = job_error;
		if ( reporter != null) this.reporter.ready(result, job_error, false);
	}
	
	/**
	 * The message is passed through String.format and then cancellation is checked, so a job
	 * reporting progress this way stops when cancelled; the single-argument overload does neither.
	 */
	public void reportStatus(String msg, Object ... arg) {	reportStatus( String.format(msg, arg) ); 	checkCancelled(this); }
	public void reportStatus(String msg) { if ( this.statusReporter == null) return;  this.statusReporter.updateStatus( msg); }
	
	Job<A> job;
	A result;
	
	public NonBlockingHandler() { }
	
	public NonBlockingHandler<A> setJob(Job<A> job) 
	{
		this.job = job;
		if ( this.blocking ) { runBlocking(); return this; }
		else {start(); return this;  }
	}
	
	public void runBlocking()
	{
		// result is stored before setReady, so getResult returns it even though setReady only
		// passes it on. A self-cancel marks the handler cancelled, which makes its own setReady
		// call a no-op; any other exception reaches setReady as job_error.
		try { result = job.doIt( ); setReady(result, null); } 
		catch( JobCancelledItselfException e ) { cancelled = true;  setReady(null, null); } 
		catch ( Exception e ) { setReady(null, e); }
	}
	
	public static <A> NonBlockingHandler<A> runAsynchron(ReadyReporter<A> reporter, StatusReporter status_reporter, ReportingJob<A> job)
	{
		NonBlockingHandler<A> nbh = new NonBlockingHandler<A>( reporter, status_reporter );
		// The lambda passes the handler itself to the job, so the job can report status and check
		// for cancellation; the job starts at once because this handler is non-blocking.
		nbh.setJob( ()-> job.doIt( nbh ) );
		return nbh;
	}
	
	public void run() {	 runBlocking(); }
	
	public A getResult(boolean given_self_handle_exceptions)
	{
		// With true, a stored job error is rethrown wrapped in a RuntimeException instead of the
		// result being returned.
		if ( given_self_handle_exceptions && job_error != null  ) throw new RuntimeException(job_error);
		return result;
	}
}
