/*
 * A node of a binary merge tree: a leaf wraps one entry, and an inner node joins two subtrees and
 * records the two entries whose link joined them, plus that link's info. Entry sets come from a
 * breadth-first walk to the leaves and are cached per node. Path queries and getClusters recurse
 * using these sets.
 */
package lmu.utils.clustering;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import lmu.utils.ObjectGetter;

public class EntryGroup<A,I>
{
	EntryGroup<A,I> parent=null;
	EntryGroup<A,I> child1=null;
	EntryGroup<A,I> child2=null;
	A merger1;
	A merger2;
	I mergeInfo;
	A entry;
	/**
	 * Makes itself the parent of both children; getPath assumes m1 lies under a and m2 under b.
	 */
	public EntryGroup(EntryGroup<A,I> a,EntryGroup<A,I> b,A m1,A m2,I pair)
	{
		child1=a;
		child2=b;
		child1.parent=this;
		child2.parent=this;
		merger1=m1;
		merger2=m2;
		mergeInfo=pair;
	}
	
	public String toString()
	{
		if(entry!=null)
			return String.format("<eg leaf: %s>",entry);
		return String.format("<eg merger m1: %s m2: %s info :%s>",merger1,merger2,mergeInfo);
	}
	
	/**
	 * Returns the entries along the chain of merge links from a to b, or null when either is
	 * outside this subtree; the endpoint tests use reference equality.
	 */
	public Vector<A> getPath(A a,A b)
	{
		if(!contains(a) || !contains(b))
			return null;
		else
		{
			Vector<A> agg=new Vector<A>();
			getEntries();
			if(a==b && entry!=null && entry==a)
			{
				agg.add(entry);
				return agg;
			}
				
			if(child1==null)
				return null;
			if((a==merger1 && b==merger2) || (a==merger2 && b==merger1))
			{
				agg.add(a);
				agg.add(b);
				return agg;
			}
			if(child1.contains(a) && child1.contains(b))
				return child1.getPath(a, b);
			else if(child2.contains(a) && child2.contains(b))
				return child2.getPath(a, b);
			else
			{
				// Here a and b sit on opposite sides of this merge. If a is under child1, the path
				// is a..merger1 then merger2..b; otherwise it is a..merger2 then merger1..b.
				A first=child1.contains(a) ? a : merger1;
				A second= first==a ? merger1 : b ;
				A third= first==a ? merger2 : a;
				A fourth=first ==a ? b : merger2 ;

				Vector<A> path1=child1.getPath(first, second);
				Vector<A> path2=child2.getPath(third, fourth);
				if(first==a)
				{
					agg.addAll(path1);
					agg.addAll(path2);
				}
				else
				{
					agg.addAll(path2);
					agg.addAll(path1);
				}
				return agg;
			}
		}
	}
	
	public A getMerger1()
	{
		return merger1;
	}
	
	public A getMerger2()
	{
		return merger2;
	}
	
	/**
	 * Returns the merge endpoint not in the set: merger2 if the set holds merger1, otherwise
	 * merger1.
	 */
	public A getMerger(HashSet<A> subtree)
	{
		if(subtree.contains(merger1))
			return merger2;
		return merger1;
	}
	
	public EntryGroup<A,I> getParent()
	{
		return parent;
	}
	
	public boolean contains(A a)
	{
		return getEntries().contains(a);
	}
	//TRICKY: this better honestly not change, once computed.
	HashSet<A> cache=null;
	
	public I getMergeInfo()
	{
		return mergeInfo;
	}
	
	/**
	 * The first call walks the subtree and caches the result. Children are assigned only in the
	 * constructor, so the leaves below a node stay the same afterwards.
	 */
	public HashSet<A> getEntries()
	{		
		if(cache!=null)
			return cache;
		
		HashSet<A> agg=new HashSet<A>();
		updateMapping(null,agg);
		cache=agg;
		return agg;
	}
	public void updateMapping(HashMap<A,EntryGroup<A,I>> map)
	{
		updateMapping(map,null);
	}
	private void updateMapping(HashMap<A,EntryGroup<A,I>> map,HashSet<A> entries)
	{
		LinkedList<EntryGroup<A,I>> i=new LinkedList<EntryGroup<A,I>>();
		i.add(this);
		while(!i.isEmpty())
		{
			EntryGroup<A,I> top=i.poll();
			// A node counts as a leaf only when its entry is non-null.
			if(top.entry!=null)
			{
				// Each leaf entry is mapped to this node, not to the leaf; SingleLinkage uses this
				// to point entries at their new root.
				if(map!=null)
					map.put(top.entry, this);
				if(entries!=null)
					entries.add(top.entry);
			}
			else
			{
				i.add(top.child1);
				i.add(top.child2);
			}
		}
	}
	
	public EntryGroup(A t)
	{
		entry=t;
	}
	public A getEntry()
	{
		return entry;
	}
	
	public boolean isLeaf()
	{
		return entry!=null;
	}
	
	public Iterator<EntryGroup<A,I>> getChildren()
	{
		LinkedList<EntryGroup<A,I>> ret=new LinkedList<EntryGroup<A,I>>();
		if(child1!=null) ret.add(child1);
		if(child2!=null)ret.add(child2);
		return ret.iterator();
	}
	
	public Vector<EntryGroup<A,I>> getClusters(ObjectGetter.Filterer<I> pred)
	{
		LinkedList<EntryGroup<A,I>> worklist=new LinkedList<EntryGroup<A,I>>();
		worklist.add(this);
		Vector<EntryGroup<A,I>> retg=new Vector<EntryGroup<A,I>>();
		while(!worklist.isEmpty())
		{
			EntryGroup<A,I> cur=worklist.poll();
			// Leaves are taken without calling pred. Descent stops at the first accepted node, so
			// every entry lands in exactly one returned subtree.
			if(cur.getEntries().size()==1 || pred.filter(cur.getMergeInfo()))
				retg.add(cur);
			else
				ObjectGetter.apply(cur.getChildren(),(EntryGroup<A,I> child) -> worklist.add(child));
		}
		return retg;
	}
}
