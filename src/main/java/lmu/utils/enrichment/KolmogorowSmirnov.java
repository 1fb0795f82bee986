/*
 * Runs two-sample Kolmogorov-Smirnov tests and uses them to score and rank DAG entries. The
 * p-value and statistic come from the commons-math KolmogorovSmirnovTest; getSignedKSStat is a
 * hand-written variant that keeps the direction of the largest gap. calcEnrich and
 * calcMappedEnrich compare the values of a set's members against the values of the rest of the
 * background. _rankDAG runs one of them on every entry to test, can report progress and partial
 * results to a handler, and sorts the results by p-value.
 */
package lmu.utils.enrichment;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NonBlockingHandler;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.SetInfo;
import lmu.utils.dag.DAGEntry;
import lmu.utils.dag.DAGEntryMapper;

import org.apache.commons.math3.stat.inference.KolmogorovSmirnovTest;
import org.apache.commons.math3.util.MathArrays;

public class KolmogorowSmirnov {

	public static double getKSPvalue(Vector<? extends Number> v1,Vector<? extends Number> v2){
		return KolmogorowSmirnov.getKSPvalue(v1, v2, false);
	}
	 
	public static double getSignedKSStat(Vector<Double> v1,Vector<Double> v2,boolean debug){
		double[] a1 = NumUtils.toDoubleArray(v1);
		double[] a2 = NumUtils.toDoubleArray(v2);
		return KolmogorowSmirnov.getSignedKSStat(a1,a2,debug);
	}
	
	public static double getSignedKSStat(Vector<Double> v1,Vector<Double> v2){
		double[] a1 = NumUtils.toDoubleArray(v1);
		double[] a2 = NumUtils.toDoubleArray(v2);
		return KolmogorowSmirnov.getSignedKSStat(a1,a2,false);
	}
	
	/**
	 * Both inputs are copied before sorting, so the caller's arrays are left unchanged. For each
	 * distinct value of the first sample, the code takes the fraction of each sample at or below
	 * that value and keeps the largest difference of each sign. Example: values1 {1,2} and values2
	 * {3,4}. At 1 the fractions are x=0.5 and y=0, so d=-0.5. At 2 they are x=1.0 and y=0, so
	 * d=-1.0. The result is -1.
	 */
	public static double getSignedKSStat(double[] values1, double values2[], boolean debug){
		double[] _x = MathArrays.copyOf(values1);
		double[] _y = MathArrays.copyOf(values2);
		
		Arrays.sort(_x);
		Arrays.sort(_y);
			
		double curD = 0d;
		double maxD = 0d;
		double x,y;
		int n = _x.length;
		int m = _y.length;
		double d = 0;
		for(int i=0;i<n;i++){
			// with equal values in the first sample only the last of them gives its full fraction
			if(i+1 < n && _x[i+1] == _x[i]) continue;
			x = _x[i];
			x = (i+1d)/n;
			// binarySearch returns -(insertion point)-1 on a miss, so both branches give the count
			// of y values placed before or at _x[i], divided by m. With duplicates in _y, a hit
			// is moved to the last equal element.
			int pos = Arrays.binarySearch(_y,_x[i]);
			if(pos >=0){
				while(pos+1 < m && _y[pos+1] == _x[i])pos++;
				y =  (pos+1d)/m;
			}else{
				y =  (-pos-1d)/m;
			}
			// direction of the difference flips for negative values
			d = _x[i] < 0 ? x - y : y - x;
			if(debug)System.out.printf("i: %d : %2.2f y: %.2f x: %.2f curd: %.2f\n",i,_x[i],y,x,d);
			// maxD keeps the largest positive difference, curD the largest negative one
			if(d > maxD){
				maxD = d;
				if(debug)System.out.printf("MAX\n");
			}
			if(d < curD)curD = d;
		}
		
		// On a tie in magnitude, the negative value is returned.
		return Math.abs(maxD) > Math.abs(curD)? maxD : curD; 
	}
	  
	
	public static double getKSPvalue(Vector<? extends Number> v1,Vector<? extends Number> v2,boolean debug){
		KolmogorovSmirnovTest test = new KolmogorovSmirnovTest();
		double p = 1;

		// With fewer than two values in either sample, no test is run and the p-value is 1. An
		// empty or one-element set therefore never scores as significant.
		if(v1.size() <2 || v2.size()<2){
			p = 1;
		}else{
			// strict=false gives P(D >= d), as R's ks.test
			p = test.kolmogorovSmirnovTest(NumUtils.toDoubleArray(NumUtils.toDoubles(v1)), NumUtils.toDoubleArray(NumUtils.toDoubles(v2)), false);
			if(debug)System.out.printf("D: %.4f p: %.4g\n",getKSStat(v1, v2),p);
		}

		return p;

	}
	public static double getKSStat(Vector<? extends Number> v1,Vector<? extends Number> v2){
		KolmogorovSmirnovTest test = new KolmogorovSmirnovTest();
		double stat = 1;

		// Uses the same small-sample rule as getKSPvalue and returns 1, the largest possible D
		// value.
		if(v1.size() <2 || v2.size()<2){
			stat = 1;
		}else{
			stat = test.kolmogorovSmirnovStatistic(NumUtils.toDoubleArray(NumUtils.toDoubles(v1)), NumUtils.toDoubleArray(NumUtils.toDoubles(v2)));
		}

		return stat;

	}


	
	public static <B extends Number> ScoredSet<DAGEntry> calcMappedEnrich(DAGEntryMapper mapper,DAGEntry e,Set<Integer> bg, NumUtils.NumberGetter<Integer,B> _sig){
		// The set members come from the mapper as integer indices, not as entry objects.
		return calcMappedEnrich(mapper, e,mapper.getEntryIndecesVector(e, false), bg, _sig);
	}
	
	/**
	 * The background sample is bg minus the set. Members for which the getter returns null are
	 * dropped from both samples. The score is the KS p-value. numbSig and "|set|" both hold the
	 * number of set values that remain after filtering.
	 */
	public static <B extends Number> ScoredSet<DAGEntry> calcMappedEnrich(DAGEntryMapper mapper,DAGEntry e,Vector<Integer> set_1,Set<Integer> bg,NumUtils.NumberGetter<Integer,B> getter){
		HashSet<Integer> set = ObjectGetter.toSet(set_1);
		Set<Integer> diff = SetInfo.minus(bg, set);
		Vector<B> sig_set = ObjectGetter.filter(ObjectGetter.map(set, (s)->{
			return getter.get((Integer)s);
		}), (B1)->{return B1!=null;});
		Vector<B> sig_bg = ObjectGetter.filter(ObjectGetter.map(diff, (s)->{
			return getter.get((Integer)s);
		}), (B1)->{return B1!=null;});


		double pval = getKSPvalue(sig_set,sig_bg);
		ScoredSet<DAGEntry> sc =new ScoredSet<DAGEntry>(e, pval, sig_set.size());
		sc.setOtherScore("|set|", sig_set.size());
		sc.setOtherScore("|bg|", sig_bg.size());
		return sc;
		
	}
	
	public static <A,B extends Number> ScoredSet<DAGEntry> calcEnrich(DAGEntryMapper<A> mapper,DAGEntry e,Set<A> bg, NumUtils.NumberGetter<A,B> _sig){
		// Same steps as calcMappedEnrich, but members are the mapper's objects of type A rather
		// than integer indices.
		HashSet<A> set = ObjectGetter.toSet(mapper.getEntryVector(e,false));
		Set<A> diff = SetInfo.minus(bg, set);
		Vector<B> sig_set = ObjectGetter.filter(ObjectGetter.map(set, (s)->{
			return _sig.get(s);
		}), (B1)->{return B1!=null;});
		Vector<B> sig_bg = ObjectGetter.filter(ObjectGetter.map(diff, (s)->{
			return _sig.get(s);
		}), (B1)->{return B1!=null;});


		double pval = getKSPvalue(sig_set,sig_bg);
		ScoredSet<DAGEntry> sc =new ScoredSet<DAGEntry>(e, pval, sig_set.size());
		sc.setOtherScore("|set|", sig_set.size());
		sc.setOtherScore("|bg|", sig_bg.size());
		return sc;
		
	}
	
	/**
	 * Groups four collections with an intvec flag. The no-argument constructor starts with empty
	 * HashSets and leaves intvec false.
	 */
	public static class OverlapInfos<A>{
		Collection<A> sig;
		Collection<A> set;
		Collection<A> ov;
		Collection<A> setOnly;
		boolean intvec;
		public OverlapInfos(Collection<A> sig,Collection<A> set,Collection<A> ov,Collection<A> setOnly, boolean intvec){
			this.sig = sig;
			this.set = set;
			this.ov = ov;
			this.setOnly = setOnly;
			this.intvec = intvec;
		}
		
		public OverlapInfos(){
			this.sig = new HashSet<>();
			this.set = new HashSet<>();
			this.ov = new HashSet<>();
			this.setOnly = new HashSet<>();
			
		}
	}
	
	public static <B extends Number> Vector<ScoredSet<DAGEntry>> rankMappedDAG(DAGEntryMapper mapper, Collection<Integer> sig, NumUtils.NumberGetter<Integer, B> getter){
		return _rankDAG(true, mapper, null, sig, getter, null);		
	}
	
	public static <B extends Number> Vector<ScoredSet<DAGEntry>> rankMappedDAG(DAGEntryMapper mapper, Collection<Integer> sig, NumUtils.NumberGetter<Integer, B> getter, NonBlockingHandler<Vector<ScoredSet<DAGEntry>>> _partial_handler){
		return _rankDAG(true, mapper, null, sig, getter, _partial_handler);		
	}
	
	public static <B extends Number> Vector<ScoredSet<DAGEntry>> rankMappedDAG(DAGEntryMapper mapper,Collection<DAGEntry> todo,Collection<Integer> sig, NumUtils.NumberGetter<Integer,B> getter, NonBlockingHandler<Vector<ScoredSet<DAGEntry>>> _partial_handler){
		return _rankDAG(true,mapper, todo, sig, getter, _partial_handler);
	}
	
	public static  <A,B extends Number> Vector<ScoredSet<DAGEntry>> _rankDAG(boolean mapped,DAGEntryMapper mapper,Collection<DAGEntry> todo,Collection<A> sig, NumUtils.NumberGetter<A,B> getter,NonBlockingHandler<Vector<ScoredSet<DAGEntry>>> _partial_handler){
		Logger l = LogConfig.getLogger();
		Vector<ScoredSet<DAGEntry>> results = new Vector<ScoredSet<DAGEntry>>();
		l.debug("got %d todo set, check for annotated",ObjectGetter.getSize(todo));

		todo = todo == null ? mapper.getAnnotatedDAGEntries(false) : todo;
		l.info("after check %d ", ObjectGetter.getSize(todo));
		HashSet<A> sets = ObjectGetter.toSet(sig);
		int cur_i = 0;
		for(DAGEntry ee : todo){
			try{
				l.debug("adding " +ee.getName());
				// The mapped path needs Integer keys, so the set and the getter are cast through
				// raw types. These are unchecked casts and are correct only when A is Integer.
				ScoredSet<DAGEntry> s = mapped ? calcMappedEnrich(mapper,ee, (Set<Integer>) (Set) sets, (NumUtils.NumberGetter<Integer,B>) (NumUtils.NumberGetter) getter) : calcEnrich(mapper, ee, sets, getter);
				results.add(s);
				l.debug("finished");
			}catch(Exception e){
				l.error("error at enrichment %s: %s\n",ee == null ? null : ee.getName(), ExceptionManager.getStackTrace(e));
				throw(new RuntimeException(e));
			}
			cur_i++;
			// Status is reported after every entry. Every 20th entry, if a partial handler is
			// present, the sorted results are sent as a cloned copy, so later additions do not
			// change what the handler already holds.
			NonBlockingHandler.reportStatus(_partial_handler, "calculated enrichment for %d/%d sets",cur_i,todo.size());
			if(cur_i % 20 ==0 && NonBlockingHandler.havePartialHandler(_partial_handler)){
				Collections.sort(results);
				NonBlockingHandler.reportPartialResult(_partial_handler, ObjectGetter.cloneVector(results));
			}
		}

		Collections.sort(results);
		return(results);
	}
	
	public static <A,B extends Number> Vector<ScoredSet<DAGEntry>> rankDAG(DAGEntryMapper mapper, Collection<DAGEntry> todo, Collection<A> sig,NumUtils.NumberGetter<A,B> getter, NonBlockingHandler<Vector<ScoredSet<DAGEntry>>> _partial_handler){
		return _rankDAG(false, mapper, todo, sig, getter, _partial_handler);
	}


	

	
	
}
