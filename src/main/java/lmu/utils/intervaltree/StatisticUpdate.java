/*
 * Hook called with an RbNode to refresh statistics kept on it.
 */
package lmu.utils.intervaltree;

public interface StatisticUpdate {
	public void update(RbNode x);
}
