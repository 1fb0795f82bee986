/*
 * Static helpers that build maps fluently and update nested maps of sets, vectors and counters,
 * creating any missing inner collection on first use. Counters add to the existing value or start
 * at the given one. printSortedInfos prints a count map as ranked lines, each with an optional
 * percentage and running total.
 */
package lmu.utils;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class MapBuilder {
    /**
     * A HashMap whose add returns the map, so build(k1,v1).add(k2,v2) chains; a repeated key keeps
     * the last value.
     */
    public static class MB<A,B> extends HashMap<A,B> {
	
	public MB(A start,B m) {
	    put(start,m);
	}
	
	public MB<A,B> add(A key,B object) {
	    put(key,object);
	    return this;
	}
	
    }

    public static <A,B> MB<A,B> build(A start,B end) {
	return new MB<>(start,end);
    }

    
    /**
     * Maps each key to a HashSet, so adding the same value twice for a key stores it once.
     */
    public static class MSB<A,B> extends HashMap<A,HashSet<B>> {
	public MSB(A start,B m) {
	    add(start,m);
	}

	public MSB<A,B> add(A key,B value) {
	    MapBuilder.<A,B>update(this,key,value);
	    return this;
	}
	
    }

    public interface InfoGetter<A> {
	String getInfo(A a);
    }
    
    public static <A,B> MSB<A,B> buildMultiSet(A start,B end) {
	return new MSB<>(start,end);
    }

    
    /**
     * A stored null counts as missing, so create runs again for that key; its result is stored
     * even when it is null.
     */
    public static <A,B> B getOrCreate(Map<A,B> map,A key,ObjectGetter.MapGetter<A,B> create) {
	B value = (B)map.get(key);
	if(value == null) {
		map.put(key,value = create.get(key));
	}
	return value;
    }


    public static <A> Set<A> buildSet(A ... values) {
	HashSet<A> set = new HashSet<>();
	for(A value : values) {
	    set.add(value);
	}
	return set;
    }

    /**
     * Creates the outer inner map if absent, then delegates the remaining two levels to updateM.
     */
    public static <A,B,C,D> void updateMMM(Map<A,HashMap<B,HashMap<C,D>>> data,A d1,B d2,C d3,D value) {
	HashMap<B,HashMap<C,D>> m1 = data.get(d1);
	if(m1 == null) {
	    data.put(d1,m1 = new HashMap<>());
	}
	updateM(m1,d2,d3,value);
    }
    
    public static <A,B,C> void updateM(Map<A,HashMap<B,C>> data,A d1,B d2,C value) {
	HashMap<B,C> m1 = data.get(d1);
	if(m1 == null) {
	    data.put(d1,m1 = new HashMap<>());
	}
	m1.put(d2,value);
    }


    

    /**
     * Like updateM, but the innermost level is a set, so duplicates collapse.
     */
    public static <A,B,C> void updateMM(Map<A,HashMap<B,HashSet<C>>> data,A d1,B d2,C value) {
	HashMap<B,HashSet<C>> m1 = data.get(d1);
	if(m1 == null) {
	    data.put(d1,m1 = new HashMap<>());
	}
	update(m1,d2,value);
    }

    public static <A,B,C,D> void updateMMMV(Map<A,HashMap<B,HashMap<C,Vector<D>>>> data,A d1,B d2,C d3,D value) {
	HashMap<B,HashMap<C,Vector<D>>> m1 = data.get(d1);
	if(m1 == null && m1 == null) {
	    data.put(d1,m1 = new HashMap<>());
	}
	updateMMV(m1,d2,d3,value);
    }

    
    public static <A,B,C> void updateMMV(Map<A,HashMap<B,Vector<C>>> data,A d1,B d2,C value) {
	HashMap<B,Vector<C>> m1 = data.get(d1);
	if(m1 == null) {
	    data.put(d1,m1 = new HashMap<>());
	}
	updateV(m1,d2,value);
    }

    

    
    public static <A,B> void updateMCount(Map<A,HashMap<B,Integer>> data,A d1,B d2,int value) {
	HashMap<B,Integer> m1 = data.get(d1);
	if(m1 == null) {
	    data.put(d1,m1 = new HashMap<>());
	}
	update((Map)m1,d2,value);
    }

    public static <A,B> void updateMCountT(Map<A,TreeMap<B,Integer>> data,A d1,B d2,int value) {
	TreeMap<B,Integer> m1 = data.get(d1);
	if(m1 == null) {
	    data.put(d1,m1 = new TreeMap<>());
	}
	update(m1,d2,value);
    }

    public static <A,B> void updateMCount(Map<A,HashMap<B,Integer>> data,A d1,B d2) {
	updateMCount(data,d1,d2,1);
    }

    public static <A,B> void updateMCountT(Map<A,TreeMap<B,Integer>> data,A d1,B d2) {
	updateMCountT(data,d1,d2,1);
    }

    public static <A,B> void updateMCount(HashMap<A,HashMap<B,Double>> data,A d1,B d2,double value) {
	HashMap<B,Double> m1 = data.get(d1);
	if(m1 == null) {
	    data.put(d1,m1 = new HashMap<>());
	}
	MapBuilder.update(m1,d2,value);
    }

    public static <A,B> void updateMCount(HashMap<A,HashMap<B,Double>> data,A d1,B d2) {
	updateMCount(data,d1,d2,1.0);
    }

    
    public static <A,B> void update(Map<A,HashSet<B>> data,A key,B value) {
	HashSet<B> set = data.get(key);
	if(set == null) {
	    data.put(key,set = new HashSet<>());
	}
	set.add(value);
    }

    public static <A,B> void updateTS(Map<A,TreeSet<B>> data,A key,B value) {
	TreeSet<B> set = data.get(key);
	if(set == null) {
	    data.put(key,set = new TreeSet<>());
	}
	set.add(value);
    }
    
    


	public static <A,B> void updateV(Map<A,Vector<B>> data,A key,B value) {
		Vector<B> set = data.get(key);
		if(set == null) {
			data.put(key,set = new Vector<>());
		}
		set.add(value);
	}

	public static <A,B> void updateVAll(Map<A,Vector<B>> data,A key,Vector<B> value) {
		Vector<B> set = data.get(key);
		if(set == null) {
			data.put(key,set = new Vector<>());
		}
		set.addAll(value);
	}

	
    public static <A,B> void update(Map<A,HashSet<B>> data,A key,Collection<B> values) {
	HashSet<B> set = data.get(key);
	if(set == null) {
	    data.put(key,set = new HashSet<>());
	}
	set.addAll(values);
    }

    public static <A> void update(Map<A,Integer> data,A key) {
	update(data,key,1);
    }

    /**
     * An absent key starts at value, otherwise value is added: update(m,"a",2) then update(m,"a")
     * leaves 3. int overflow wraps around.
     */
    public static <A> void update(Map<A,Integer> data,A key,int value) {
	Integer i = data.get(key);
	if(i == null) {
	    data.put(key,value);
	    return;
	}
	data.put(key,i+value);
    }

    /**
     * The double counterpart of the int counter above; an absent key starts at value.
     */
    public static <A> void update(HashMap<A,Double> data,A key,double value) {
	Double i = data.get(key);
	if(i == null) {
	    data.put(key,value);
	    return;
	}
	data.put(key,i+value);
    }
    
        



    public static <A> void printSortedInfos(PrintWriter out,HashMap<A,Integer> top,Integer sum,int limit) {
	printSortedInfos(out,top,sum,limit,(A a) -> { return ""+a; } );
    }



    /**
     * Entries come in the order Pair.convert_reverse_sorted returns, and a negative limit prints
     * all of them. The percentage text, which also carries the line break, is added only when sum
     * is non-null. Example: sum 200 and counts 50 then 30 print 25.00% (until now 25.00%), then
     * 15.00% (until now 40.00%).
     */
    public static <A> void printSortedInfos(PrintWriter out,HashMap<A,Integer> top,Integer sum,int limit,InfoGetter<A>  getInfo) {
	
	Vector<Pair<Integer,A>> joints = Pair.convert_reverse_sorted(top,false);
	double perc_next =0.0;
	// factor turning a count into a percentage of sum
	Double norm = (sum == null) ? null : 100.0 / sum.doubleValue();
	for(int x=0;x<joints.size();x++) {
	    if(limit >= 0 &&  x>= limit) {
		break;
	    }
	    
	    Pair<Integer,A> pair = joints.get(x);
	    String info = "";
	    double perc = 0.0;
	    if(norm!= null) {
		perc = pair.getFirst() * norm;
		perc_next += perc;
		info = String.format(" (%2.2f %%) until now: %2.2f%%\n",perc,perc_next);
	    }
	    	    	
	    out.printf("\t%s mapped: %d%s",getInfo.getInfo(pair.getSecond()),pair.getFirst(),info);
		
	}
	out.flush();
    }
    


    public static <A> void printSortedInfos(HashMap<A,Integer> top,Integer sum,int limit) {
	printSortedInfos(top,sum,limit,(A a) -> { return ""+a; } );
    }

    /**
     * Formats into a BufferPrintWriter first, so the whole table reaches System.out in one
     * println.
     */
    public static <A> void printSortedInfos(HashMap<A,Integer> top,Integer sum,int limit,InfoGetter<A> getInfo) {
	BufferPrintWriter buff = new BufferPrintWriter();
	printSortedInfos(buff.getWriter(),top,sum,limit,getInfo);
	System.out.println(buff.getBuffer());
    }
    
}
