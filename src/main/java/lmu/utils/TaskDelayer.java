/*
 * Queues callbacks until run() executes them in the order they were added, logging the ones
 * registered with a name, and then empties the queue. The nested SomeJob shows the pattern: while
 * s is still null, its job methods enqueue themselves and return. init() sets the fields and then
 * calls run(), which replays the queued calls against the now-initialized state.
 */
package lmu.utils;

import java.util.HashMap;
import java.util.Vector;

public class TaskDelayer {
	Logger log=LogConfig.getLogger();
	
	public interface DelayedTask {
		public void doIt();
	}
	
	Vector<DelayedTask> delayed= new Vector<TaskDelayer.DelayedTask>();
	HashMap<DelayedTask,String> task2name = new HashMap<TaskDelayer.DelayedTask, String>();
	
	public void add(DelayedTask t) {
		delayed.add(t);
	}
	
	public void add(DelayedTask t, String name) {
		delayed.add(t);
		task2name.put(t, name);
	}
	
	
	public void run() {
		for ( DelayedTask t : delayed )  {
			if ( task2name.containsKey(t))
				log.info("running delayed task "+task2name.get(t));
			t.doIt();
		}
		delayed.clear();
	}


	public static class SomeJob {
		int a=0, b=0;
		String s=null;
		
		TaskDelayer td = new TaskDelayer();
		
		public void init() {
			s="hello";
			a=10;
			b=20;
			
			td.run();
		}
		
		
		public void job1(String other, int n) {
			if ( s==null) {
				// The lambda captures the arguments. When it is replayed after init() it repeats
				// the same call, which now gets past the null check.
				td.add(() -> job1(other,n));
				return;
				
			}
			
			s+=other;
			b+=n;
		}
		
		
		public void job2(int f) {
			if ( s==null) {
				td.add(() -> job2(f));
				return;
			}
			
			a-=s.length()+f+b;
			
		}
		
		@Override
		public String toString() {
			return "s: "+s+" a: "+a+" b: "+b;
		}
	}
	
	
	public static void main(String[] args) throws Exception, RuntimeException {
		SomeJob job = new SomeJob();
		job.job1("what",11);
		job.job2(7);
		System.out.println("after job1, job2 but no init: "+job);
		
		
		job.init();
		System.out.println("after init: "+job);
	}
}
