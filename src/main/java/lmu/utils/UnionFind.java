package lmu.utils;

import java.util.HashMap;
import java.util.HashSet;

public class UnionFind {

	
	int[] roots;
	int [] sizes;
	
	HashSet<Integer> rootSet = new HashSet<Integer>();
	
	public UnionFind(int size){
		this.roots = new int[size];
		sizes = new int[size];
		for(int i=0;i<size;i++){
			this.roots[i] = i;
			sizes[i] = 1;
			rootSet.add(i);
		}
	}
	
	public int root(int element){
		// walk up to the root, halving the path on the way
		int root = roots[element]; 
		
		// Path halving: each visited node is pointed at its grandparent, shortening later lookups.
		while(root!=roots[root]){
			roots[root] = roots[roots[root]];
			root = roots[root];
		}
		
		return root;
	}
	
	public int getClusterSize(int element){
		// Only valid for a root; for other elements it holds the size from when they were last a
		// root.
		return sizes[element];
	}
	
	public int getNumRoots(){
		return rootSet.size();
	}
	
	public HashSet<Integer> getRootSet(){
		return rootSet;
	}
	
	public HashMap<Integer, HashSet<Integer>> getClusters(){
		HashMap<Integer, HashSet<Integer>> cluster_map = new HashMap<Integer, HashSet<Integer>>();
		for(int i=0;i<roots.length;i++) {
			// Builds a map from each root to all its members by finding the root of every element.
			MapBuilder.update(cluster_map, root(i),i);
		}	
		return cluster_map;
	}
	
	public Integer connect(int element1, int element2){
		
		int root1 = root(element1);
		int root2 = root(element2);
		
		// Returns null when already in one set, otherwise the surviving root.
		if(root1 == root2) return null;
		
		//we have sizes, so connect different roots
		int rt;
		int rt2;
		
		// Union by size; ties keep root1 as the root.
		if(sizes[root1] >= sizes[root2]){
			rt = root1;
			rt2 = root2;
		}
		else{
			rt2 = root1;
			rt = root2;
		}
		
		// attach the smaller tree to the root of the larger one
		this.roots[rt2] = rt;
		this.sizes[rt] += sizes[rt2];
		
		rootSet.remove(rt2);
		return rt;
	}
}
