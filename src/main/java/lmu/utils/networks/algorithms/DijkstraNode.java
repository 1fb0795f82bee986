/*
 * Runs a Dijkstra single-source shortest-path search from one node over a dense distance matrix,
 * improving that node's row in place and recording predecessors. The constructor seeds a priority
 * queue with the row's current distances. optimize then repeatedly takes the nearest queued node
 * and relaxes every node through it, stopping early once all requested targets have been polled.
 * The static path rebuilds a route from the filled predecessor matrix.
 */
package lmu.utils.networks.algorithms;

import java.util.PriorityQueue;
import java.util.Vector;

import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.StringUtils;

public class DijkstraNode<V> {
	
	/**
	 * Ordered by dist only, so the queue yields the nearest index first; dist may be changed only
	 * while the element is out of the queue.
	 */
	public static class QueueElement implements Comparable<QueueElement>{
		int index;
		double dist;
		
		public QueueElement(int index, double dist){
			this.index = index;
			this.dist= dist;
		}
		
		public int compareTo(QueueElement el){
			return Double.compare(this.dist, el.dist);
		}

		public double getDist() {
			return dist;
		}

		public int getIndex() {
			return index;
		}
		
		public void setDist(double d){
			dist = d;
		}
	}
	
	V node;
	int indexNode;
	PriorityQueue<QueueElement> q;
	/**
	 * Indexed by node index, so optimize can reach the queue element of each index directly.
	 */
	QueueElement[] queueElements;
	Vector<Integer> optimizedNodes;
	Logger log = LogConfig.getLogger();
	
	public DijkstraNode(V node, double[][] dists, int indexNode){
		this.node = node;
		this.indexNode = indexNode;
		this.queueElements = new QueueElement[dists.length];
		q = new PriorityQueue<>(dists.length);
		// dists must be square; the source's own diagonal entry sets where the source ranks in the
		// queue.
		for(int i=0; i<dists.length; ++i){
			QueueElement curEl = new QueueElement(i, dists[indexNode][i]);
			log.trace("node with index " + curEl.index  +" has distance " + curEl.dist);
			q.add(curEl);
			queueElements[i] = curEl;
		}
	}
	
	public void optimize(Vector<Integer> desired, double[][] ds, int[][] preds, boolean directed){
		// desired is cloned so that removing reached targets leaves the caller's list intact.
		Vector<Integer> curDesired = (Vector<Integer>) desired.clone();
		log.debug("optimizing " + indexNode + " with regard to " + StringUtils.join(" ", desired));
		while(!q.isEmpty()){
			
			QueueElement cur = q.poll();
			int curIndex = cur.getIndex();
			log.debug("chose node with index " + curIndex);
			// When the nearest remaining node is unreachable, all remaining nodes are too, so the
			// search ends.
			if(Double.isInfinite(ds[indexNode][curIndex]))
				break;
			if(curDesired.contains(curIndex))
					curDesired.removeElement(curIndex);
			// Returns before relaxing through the last target, since every requested distance is
			// then final.
			if(curDesired.isEmpty())
				return;
				
				
			for(QueueElement curCo: this.queueElements){
				int indexCo = curCo.getIndex();
				// Example: ds[s][c]=2 and ds[c][k]=3 give 5; if ds[s][k] was 7 it becomes 5 and
				// preds[s][k] becomes c.
				double altPath = ds[indexNode][curIndex] + ds[curIndex][indexCo];
				if(altPath < ds[indexNode][indexCo] ){
					ds[indexNode][indexCo] = altPath;
					preds[indexNode][indexCo] = curIndex;
					// For undirected graphs the mirror entries are written too, keeping the matrix
					// symmetric.
					if(!directed){
						ds[indexCo][indexNode] = altPath;
						preds[indexCo][indexNode] = curIndex;
					}
					// The element leaves the queue before its distance changes and re-enters
					// afterward, because a PriorityQueue does not reorder an element whose key
					// changes in place.
					q.remove(curCo);
					curCo.setDist(altPath);
					log.trace("node with index " + indexCo  +" has now distance " + altPath);
					q.add(curCo);
				}
			}
		}
	}
	
	//recursive
	public static Vector<Integer> path(int fromIndex, int toIndex, int[][] preds){
		// The recursion collects only the intermediate nodes, so the endpoints are added here;
		// e.g. preds[0][3]=2 with preds[0][2] and preds[2][3] both -1 gives [0, 2, 3].
		Vector<Integer> result = new Vector<>();
		path(fromIndex, toIndex, preds, result);
		result.add(toIndex);
		result.add(0, fromIndex);
		return result;
	}

	private static void path(int fromIndex, int toIndex, int[][] preds, Vector<Integer> result) {
		int pred = preds[fromIndex][toIndex];
		Logger log = LogConfig.getLogger();
		log.debug("path between " + fromIndex + " and " + toIndex + " over " + pred);
		// -1 marks a direct connection, which contributes no intermediate node.
		if(pred == -1)
			return;
		// The inner nodes of the part before the split, the split node, then those of the part
		// after it, which keeps the path in order.
		path(fromIndex, pred, preds, result);
		result.add(pred);
		path(pred, toIndex, preds, result);
	}
	
	/**
	 * Prints the matrix row by row with tab separators, taking the row width from the first row.
	 */
	private void outputDistances(double[][] distances){
		for(int i=0; i< distances.length; ++i){
			for(int j=0; j< distances[0].length; ++j){
				System.out.print(distances[i][j] + "\t");
			}
			System.out.println();
		}
	}
	
}
