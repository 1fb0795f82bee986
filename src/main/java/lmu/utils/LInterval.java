package lmu.utils;

import cyreNix.DefaultInterval;

/**
 * An interval stored in an LIntervalTree: the bounds taken from the object when it was added,
 * and the object itself.
 */
public class LInterval<A> extends DefaultInterval<A> {

	/**
	 * start and stop are plain copies, so later changes to the object do not move the interval.
	 */
	public LInterval(int start, int stop, A a){
		super(start, stop, a);
	}

	public A getA(){
		return value;
	}
}
