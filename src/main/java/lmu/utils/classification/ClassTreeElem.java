/*
 * Builds a tree of classifiers: each node classifies a datum, then passes it to its own copies of
 * the children for every category index reported. Children added with addChild or addPath are
 * templates, cloned lazily per category into class2subclass, and only those copies receive data
 * from the parent. A copy shares the template's children vector, so deeper templates are shared.
 * Save flags are copied at clone time, so setSave belongs before classify.
 */
package lmu.utils.classification;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.Pair;

public class ClassTreeElem<A>
{
	ClassTreeElem<A> parent;
	DataClassifier<A> classifier;
	String name;
	/**
	 * Template children; stays null until the first addChild, and leaf nodes never build
	 * per-category copies.
	 */
	Vector<ClassTreeElem<A>> children = null;
	
	HashMap<String,ClassTreeElem<A>> name2child=null;
	/**
	 * Index i holds this node's copies of the children for category i of its own classifier.
	 */
	Vector<Vector<ClassTreeElem<A>>> class2subclass = new Vector<Vector<ClassTreeElem<A>>>();
	
	public ClassTreeElem()
	{
		this(null,"ROOT",new PassThrouClassificator<A>(),null);
	}
	
	public void setSave(boolean do_save,boolean recursive)
	{
		classifier.setSave(do_save);
		if (recursive && children != null)
			for (ClassTreeElem<A> child : children)
				child.setSave(do_save, recursive);
	}
	
	public String toString() { return getPath(); }
	
	public Collection<ClassTreeElem<A>> getChildren()
	{
		return children;
	}
	
	public ClassTreeElem(ClassTreeElem<A> parent,String name,
						DataClassifier<A> classifier)
	{
		this(parent,name,classifier,null);
	}
	public ClassTreeElem(String name,DataClassifier<A> classifier)
	{
		this(null, name, classifier);
	}
	
	public ClassTreeElem(ClassTreeElem<A> parent,String name,
			DataClassifier<A> classifier,Vector<ClassTreeElem<A>> children)
	{
		this.parent = parent;
		this.name = name;
		this.classifier = classifier;
		this.children = children;
	}
		

	/**
	 * Walks down one level per pair, reusing any child with the same name, so the classifier given
	 * for an existing name is ignored; returns the deepest node.
	 */
	public ClassTreeElem<A> addPath(Pair<String,DataClassifier<A>>... path)
	{
		ClassTreeElem<A> last = this;
		for (Pair<String,DataClassifier<A>> p: path)
		{			
			
			ClassTreeElem<A> next = last.addChild(p.getFirst(), p.getSecond());
			System.out.println("added " + next.name + " to " + last.name + " result: " + next.getPath());
			last = next;
		}
		return last;
	}
	

	// adds and returns the child (if the child already exists, returns the existing one)
	public ClassTreeElem<A> addChild(String childname,DataClassifier<A> classifier)
	{
		ClassTreeElem<A> prev_child = (name2child==null)?null:name2child.get(childname);
		if (prev_child != null)
			return prev_child;
		ClassTreeElem<A> new_child = new ClassTreeElem<A>(this,childname, classifier);
		if (children == null)
		{
			children = new Vector<ClassTreeElem<A>>();
			name2child = new HashMap<String,ClassTreeElem<A>>();
		}
		name2child.put(childname, new_child);
		children.add(new_child);
		return new_child;
	}
	
	public String getName() { return name; }
	public DataClassifier<A> getClassifier() { return classifier; }
	
	public String getPath()
	{ 
		if (parent==null)
			return "[ROOT: "+name+"]";
		else
			return parent.getPath() + " [" + name + "]";			
	}
	
	/**
	 * Needs children, else nothing happens; fills class2subclass up to num in order, e.g. with
	 * size 1 and num 3 it creates copies for categories 1, 2 and 3, then classifies data with the
	 * copies for num.
	 */
	void updateSubclassifier(int num,A data)
	{	
		if (children == null) return;
		// update subclussifers if necessary
		
		for (int i=class2subclass.size(); i<=num; ++i)
		{
			System.out.println("will add new subclussifers for class: "+i);
			Vector<ClassTreeElem<A>> new_subs = new Vector<ClassTreeElem<A>>();
			for (ClassTreeElem<A> child : children)
			{
				// clones ClassTreeElem
				ClassTreeElem<A> new_sub = new ClassTreeElem<A>(this,child.name, 
						child.classifier.cloneClassifier(), child.children);
				new_sub.classifier.setSave(child.classifier.isSaving());
				System.out.println("\t add new sub: "+new_sub.getPath());
				new_subs.add(new_sub);
			}
			class2subclass.add(new_subs);
		}
			
		Vector<ClassTreeElem<A>> subs = class2subclass.get(num);
		for (ClassTreeElem<A> sub : subs)
			sub.classify(data);		
	}
	
	public Vector<ClassTreeElem<A>> getSubClassifiers(int num)
	{
		// Returns null for categories not seen yet and for leaf nodes.
		if (class2subclass.size() <= num)
			return null;
		
		return class2subclass.get(num);			
	}
	
	public void classify(A data)
	{
		try
		{
			// Draining the iterator is what lets the classifier count each category.
			Iterator<Integer> classes=	classifier.classify(data);
			while (classes.hasNext())
			{
				int p = classes.next();
				
				updateSubclassifier(p, data);
			}
		}
		catch(Exception e)
		{
			Iterator<Integer> classes;
			String classes_s = "";
			try
			{
				// Runs the classifier a second time only to describe its result in the error
				// message; a failure here is reported in the message instead.
				classes = classifier.classify(data);
				if (classes == null)
					classes_s = "null iterator!";
				else
					while (classes.hasNext())
						classes_s += " " + classes.next();
			}
			catch(Exception e2)
			{
				classes_s = " error: "+e2.getMessage();
			}
			
			
			throw new RuntimeException("error: "+e.getMessage()+" at classifier: "+name+" on data: "+data+" classifier result: "+classes_s,e);
		}
	}
	
	public void printn(String prefix)
	{
		System.out.printf("%s%s total: %d num classes: %d\n",prefix,name,classifier.getTotal(),
				classifier.getNumCategories());				
		String new_prefix = prefix+"\t";
		// Prints one line per category, followed by that category's copied subtrees one tab
		// deeper.
		for (int i=0; i<classifier.getNumCategories(); ++i)
		{
			System.out.printf("%s %s (class %d): passed %s\n", new_prefix, classifier.getCategoryName(i),
					i,classifier.getN(i));				
			if (children != null && class2subclass.size() > i)
			{
				Vector<ClassTreeElem<A>> subs = class2subclass.get(i);
				for (ClassTreeElem<A> sub : subs)
					sub.printn(new_prefix);
			}
		}	
	}
}
