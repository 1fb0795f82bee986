/*
 * Base for classifiers that map a datum to one or more category indices, keeping a name-to-index
 * registry, a count per category and, when saving is on, the data per category. classify
 * increments total at once but counts a category only when its index is taken with next, so unread
 * results are not counted and a datum reported in several categories counts in each of them.
 */
package lmu.utils.classification;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.CollectionIterator;
import lmu.utils.SingleIterator;

public abstract class DataClassifier<A>
{
	
	class UpdatingIterator	implements Iterator<Integer>
	{
		Iterator<Integer> it;
		A data;
		UpdatingIterator(A data,Iterator<Integer> it)
		{
			this.it = it;
			this.data = data;
		}
		public Integer next()
		{
			int cl = it.next();
			update(data,cl);
			return cl;
		}
		public boolean hasNext() { return it.hasNext(); }
		public void remove()
		{
			it.remove();
		}	
	}
	
	HashMap<String,Integer> class2int = new HashMap<String,Integer>();
	Vector<String> classnames = new Vector<String>();
	int total = 0;
	public int getTotal()
	{
		return total;
	}

	Vector<Integer> counts = new Vector<Integer>();
	Vector<Vector<A>> saved = new Vector<Vector<A>>();
	
	public abstract DataClassifier<A> cloneClassifier();

	protected Iterator<Integer> reportMultiple(int... cl)
	{
		return CollectionIterator.getIterator(cl);
	}

	protected Iterator<Integer> reportOne(int cl)
	{
		return new SingleIterator<Integer>(cl);
	}

	protected void update(A data,int cl)
	{
		// Saving is checked per datum, so turning it on later keeps only data from then on.
		counts.set(cl,counts.get(cl)+1);
		if (!do_save) return;
		saved.get(cl).add(data);
	}

	public int getNumCategories()
	{
		return classnames.size();
	}

	public String getCategoryName(int i)
	{
		return classnames.get(i);
	}

	boolean do_save = false;
	public boolean isSaving()
	{
		return do_save;
	}
	
	public void setSave(boolean do_save) {
		this.do_save = do_save;
	}

	/**
	 * Adds the name to classnames, saved and counts together so all three share indices; a known
	 * name returns its old index, e.g. the third new name gets 2.
	 */
	protected int register(String classname)
	{
		Integer i = class2int.get(classname);
		if (i != null)
			return i;
		i = classnames.size();
		class2int.put(classname, i);
		classnames.add(classname);
		saved.add(new Vector<A>());
		counts.add(0);

		return i;
	}

	/**
	 * Keeps the registered categories; only counts, total and saved data are cleared.
	 */
	public void reset()
	{
		total = 0;
		for (Vector<A> s : saved)
			s.clear();
		for (int i = 0; i < counts.size(); ++i)
			counts.set(i, 0);
	}

	public int getN(int class_n)
	{
		return counts.get(class_n);
	}

	public int getN(String classname)
	{
		Integer class_n = class2int.get(classname);
		if (class_n == null)
			throw new RuntimeException("unknown classifier name: " + classname);
		return counts.get(class_n);
	}

	public Collection<A> getData(int class_n)
	{
		// Returns null while saving is off, even if data was saved earlier.
		if (!do_save)
			return null;
		return saved.get(class_n);
	}

	public Collection<A> getData(String classname)
	{
		if (!do_save)
			return null;
		Integer class_n = class2int.get(classname);
		if (class_n == null)
			throw new RuntimeException("unknown classifier name: " + classname);
		return saved.get(class_n);
	}

	public Iterator<Integer> classify(A data)
	{
		++total;
		return new UpdatingIterator(data,_classify(data));	
	}

	protected abstract Iterator<Integer> _classify(A data);
	

}
