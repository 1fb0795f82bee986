/*
 * Pairs a set with a numeric score, a count and a map of named extra scores. It is ordered by
 * score so that lists of results can be sorted.
 */
package lmu.utils.enrichment;

import java.util.HashMap;

public class ScoredSet<S> implements Comparable<ScoredSet<S>>{
	public S set;
	public double score;
	public int numbSig;
	public HashMap<String,Double> other_scores = new HashMap<String, Double>();
	public ScoredSet(){};
	public ScoredSet(S set,double score,int numbSig){
		this.set = set;
		this.score = score;
		this.numbSig = numbSig;
	}
	
	
	public S getSet(){
		return(set);
	}
	
	public double getScore(){
		return(score);
	}
	
	public void setOtherScore(String name,double value){
		other_scores.put(name, value);
	}
	
	public String toString(){
		return String.format("score: %2.3f sig: %d, %s",score,numbSig,other_scores);
	}
	
	public double getOtherScore(String name){
		// Returns a boxed Double that is unboxed on return. Asking for a name that was never set
		// throws a NullPointerException.
		return this.other_scores.get(name);
	}
	
	/**
	 * Sorts in ascending order of score. With p-value scores, Collections.sort puts the most
	 * significant set first.
	 */
	public int compareTo(ScoredSet<S> other){
		return Double.compare(this.score,other.score);
	}
}
