/*
 * Filtering callback: given the var filters, the candidates v and a vector for rejects, returns
 * the kept candidates.
 */
package lmu.utils.filter;

import java.util.Vector;

public interface VFilterer<A>{
	public abstract Vector<A> filter(Vector<VarFilter> objs, Vector<A> v, Vector<A> removed);
}
