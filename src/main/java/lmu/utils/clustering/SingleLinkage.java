/*
 * Builds a single-linkage merge tree by consuming links in the iterator's order. Each entry starts
 * as its own leaf group. Each link that joins two different current groups creates an EntryGroup
 * above both and points all their entries at it. Links come either as Linkable objects or as
 * objects whose fields are read by name through ReflectedObject. Merging stops when the links run
 * out or the group count reaches the target.
 */
package lmu.utils.clustering;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import lmu.utils.ReflectedObject;

public class SingleLinkage<A,I>
{
	public interface Linkable<A,I>
	{
		A getFrom();
		A getTo();
		I getInfo();
	}
	public static class SimpleLinkable<A,I> implements Linkable<A,I>
	{
		A from,to;
		I info;
		public SimpleLinkable(A from,A to,I info)
		{
			this.from=from;
			this.to=to;
			this.info=info;
		}
		@Override
		public A getFrom() {
			return from;
		}
		@Override
		public A getTo() {
			return to;
		}
		@Override
		public I getInfo() {
			return info;
		}
	}	
	
	
	public static class ReflectedLinkableIterator<A,I> implements Iterator<Linkable<A,I>>
	{
		ReflectedObject from_getter,to_getter,info_getter;
		//reused and overwritten on every call to next()
		SimpleLinkable<A, I> entry=new SimpleLinkable<A,I>(null,null,null);
		Iterator it;
		public ReflectedLinkableIterator(Iterator it,String fromfield,String tofield,String infofield)
		{
			this.it=it;
			from_getter=new ReflectedObject(fromfield);
			to_getter=new ReflectedObject(tofield);	
			info_getter=infofield==null ? null : new ReflectedObject(infofield);	
		}
		@Override
		public boolean hasNext() {
			return it.hasNext();
		}
		@Override
		public Linkable<A, I> next() {
			// The same SimpleLinkable is returned each time, so its values must be read before the
			// next call; process does this, but a MergeInfoConsumer that keeps the link will see
			// it overwritten.
			Object o=it.next();
			entry.from=(A)from_getter.get(o);
			entry.to=(A)to_getter.get(o);
			entry.info=info_getter==null? null : (I)info_getter.get(o);
			return entry;
		}
		@Override
		public void remove() {
			it.remove();
		}
	}
	/**
	 * Each entry's original leaf; these mappings are set once, in the constructor.
	 */
	HashMap<A,EntryGroup<A,I>> entry2initcluster=new HashMap<A,EntryGroup<A,I>>();
	/**
	 * Each entry's current root; rewritten after every merge.
	 */
	HashMap<A,EntryGroup<A,I>> entry2cluster=new HashMap<A,EntryGroup<A,I>>();
	
	public EntryGroup<A,I> getLeaf(A entry)
	{
		return entry2initcluster.get(entry);
	}
	
	public EntryGroup<A,I> getCluster(A entry)
	{
		return entry2cluster.get(entry);
	}
	
	/**
	 * Copying into a set lists each root once, even though several entries map to it.
	 */
	public Set<EntryGroup<A,I>> getClusters()
	{
		Set<EntryGroup<A, I>> a=new HashSet<EntryGroup<A,I>>();
		a.addAll(entry2cluster.values());
		return a;
	}
	public SingleLinkage(Collection<A> entries,Iterator it,String fromfield,String tofield)
	{
		this(entries,it,fromfield,tofield,null);
	}
	public SingleLinkage(Collection<A> entries,Iterator it,String fromfield,String tofield,String infofield)
	{
		this(entries,new ReflectedLinkableIterator(it,fromfield,tofield,infofield));
	}
	
	Vector<EntryGroup<A,I>> all_nodes=new Vector<EntryGroup<A,I>>();
	Vector<EntryGroup<A,I>> merges=new Vector<EntryGroup<A,I>>();
	public Vector<EntryGroup<A,I>> getAllMerges()
	{
		return merges;
	}
	public SingleLinkage(Collection<A> entries,Iterator<? extends Linkable<A,I>> score_collection)
	{
		this(entries,score_collection,0);
	}
	public SingleLinkage(Collection<A> entries)
	{
		// Every entry starts as its own group, so the group count begins at the entry count.
		num_entries=entries.size();
		for(A entry : entries)
		{
			EntryGroup<A,I> entrygroup=new EntryGroup<A,I>(entry);
			entry2initcluster.put(entry, entrygroup);
			entry2cluster.put(entry, entrygroup);
			all_nodes.add(entrygroup);
		}
		nclusters=entries.size();
	}
	int num_entries=0;
	int nclusters=0;
	int nsteps=0;
	public  SingleLinkage(Collection<A> entries,Iterator<? extends Linkable<A,I>> score_collection,int targetlen)
	{
		this(entries);
		process(score_collection,targetlen);
	}
	
	public static interface MergeInfoConsumer<A,I>
	{
		public void accept(EntryGroup<A,I> a, EntryGroup<A,I> b, Linkable<A,I> pair);
	}
	
	MergeInfoConsumer<A,I> mergeInfoConsumer=null;
	
	public void setMergeInfoConsumer(MergeInfoConsumer<A,I> c)
	{
		mergeInfoConsumer=c;
	}
	
	/**
	 * May be called again to resume from the current state. For example, with four entries and
	 * targetlen 2, the loop stops once the second successful merge brings nclusters to 2. With
	 * targetlen 0 it never stops early, because at least one group always remains.
	 */
	public void process(Iterator<? extends Linkable<A,I>> score_collection,int targetlen)
	{
		while(score_collection.hasNext())
		{				
			Linkable<A,I> linkable=score_collection.next();
			// Counts every consumed link, including those skipped because both ends already share
			// a group.
			nsteps++;
			
			EntryGroup<A,I> c1=entry2cluster.get(linkable.getFrom());
			EntryGroup<A,I> c2=entry2cluster.get(linkable.getTo());
			if(c1==c2)
				continue;
			
			// The consumer sees both roots before they are joined.
			if(mergeInfoConsumer!=null)
				mergeInfoConsumer.accept(c1, c2, linkable);
			EntryGroup<A,I> merger=new EntryGroup<A,I>(c1,c2,linkable.getFrom(),linkable.getTo(),linkable.getInfo());
			all_nodes.add(merger);
			merges.add(merger);
			merger.updateMapping(entry2cluster);
			nclusters--;
			if(nclusters<=targetlen)
				break;
		}
	}
	
	public int getNumSteps()
	{
		return nsteps;
	}
	public int getNumClusters()
	{
		return nclusters;
	}
	
}
