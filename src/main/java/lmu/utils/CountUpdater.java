package lmu.utils;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

/**
 * CountUpdater utility class.
 * 
 *
 */
public class CountUpdater
{
	String name="";
	// how often we have seen some event - labels
	HashMap<String,Integer> label2count=new HashMap<String,Integer>();
	int total_count=0;
	int update_count=0;

	
	public CountUpdater(String name)
	{
		this.name=name;
	}
	/**
	 * 
	 *  name is just cosmetic to label output
	 */
	public CountUpdater()
	{
		this("");
	}
	
	/** cosmetic label **/
	public void setName(String name)
	{
		this.name=name;
	}
	
	public String getName()
	{
		return name;
	}
	
	/** number measurement events performed (does not sum up merged operations) **/
	public int getUpdateCount()
	{
		return update_count;
	}
	
	/** total number of events performed **/
	public int getTotalCount() { return total_count;	}

	public void updateAbove(int key,int [] cuts,int by)
	{
		// cuts must be sorted ascending and non-empty. A key at or below cuts[0] is counted as
		// "<=cuts[0]". Otherwise it is counted only under the highest cut it reaches; for cuts
		// {0,10,20} and key 15 that is ">=10".
		if(key<=cuts[0]){
			update("<="+cuts[0],by);
			return;
		}
		for(int i=cuts.length-1;i>=0;i--)
			if(key>=cuts[i])
			{
				update(">="+cuts[i],by);
				return;
			}		
	}

	public void updateAbove(double key,double [] cuts,int by)
	{
		if(key<=cuts[0]){
			update("<="+cuts[0],by);
			return;
		}
		// As the int variant: counted only under the highest cut it reaches.
		for(int i=cuts.length-1;i>=0;i--)
			if(!(key<cuts[i]))
			{
				update(">="+cuts[i],by);
				return;
			}
	}

	public void updateBelow(int key,int [] cuts,int by)
	{
		if(key>cuts[cuts.length-1]){
			update(">"+cuts[cuts.length-1],by);
			return;
		}
		
		// Only the first cut at or above the key is counted, as in the double variant.
		for(int i=0;i<cuts.length;i++)
			if(key<=cuts[i])
			{
				update("<="+cuts[i],by);
				return;
			}

	}

	public void updateBelow(double key,double [] cuts,int by)
	{
		if(key>cuts[cuts.length-1]){
			update(">"+cuts[cuts.length-1],by);
			return;
		}
		
		for(int i=0;i<cuts.length;i++)
			if(key>cuts[i]);
				else{update("<="+cuts[i],by);return;}
	}
	
	public boolean checkinfo=false;
	
	/** updates all keys. the total count is incremented only once */
	public void updateMulti(int by, String... keys)
	{
		int oldtotal_count=total_count;
		int oldupdate_count=update_count;
		// Each update() call bumps both counters, so they are restored afterwards so that a single
		// event counts once in each.
		for(String key:keys)
			update(key,by);
		total_count=oldtotal_count+by;
		update_count=oldupdate_count+1;
		if(checkinfo)
			System.out.printf("checking %s total count: %d update count: %d map: %s\n",this.name,total_count,update_count,label2count);
		
	}

	/** updates all keys. the total count is incremented only once */
	public void updateMulti(int by, Collection<String>keys)
	{
		// An empty collection is ignored entirely, whereas the varargs version with no keys still
		// adds by and counts one update.
		if(keys.size()==0)
			return;

		int oldtotal_count=total_count;
		int oldupdate_count=update_count;
		for(String key:keys)
			update(key,by);
		total_count=oldtotal_count+by;
		update_count=oldupdate_count+1;
	}

	public void update(String key,int by)
	{
		total_count+=by;
		update_count++;
		Integer prev=label2count.get(key);
		if(prev==null)
			label2count.put(key, by);
		else
			label2count.put(key,prev+by);
	}

	/** @return null if not added. 0 if added with count 0 */
	public Integer getCount(String key){
		return getCount(key,null);
	}

	public Integer getCount(String key,Integer def){
		Integer count=label2count.get(key);
		return count==null ? def : count;	
	}
	
	/** sorted map from key to count */
	public Vector<Pair<Integer,String>> getSortedCounts()
	{
		// The pairs are (count, label). Sorting ascending and then reversing puts the highest
		// counts first, with ties ordered by reversed label.
		Vector<Pair<Integer,String>>data=Pair.convert_reverse(label2count);
		Collections.sort(data);
		Collections.reverse(data);
		return data;
	}

	/** unsorted access method */
	public HashMap<String,Integer> getCounts()
	{
		// Returns the live map, so changes made through it alter this counter, although the totals
		// are not adjusted.
		return label2count;
	}
	
	/**
	 * prints the best keys to stdout (all keys if from is negative)
	 * @param from
	 */
	public void printBestN(int from)
	{
		printBestN(new PrintWriter(System.out),from);
	}

	/**
	 * prints statistics to a writer 
	 * then just flushes it
	 * @param from
	 */
	public void printBestN(PrintWriter pw,int from)
	{
		Vector<Pair<Integer,String>>data=getSortedCounts();
		if(from<0)
			from=data.size();
		// Returns before the percentage division when the total is zero, so nothing, not even the
		// header, is printed or flushed.
		if(total_count==0)
			return;
		double sclaefactor= 100.0/total_count;
		pw.printf("%s total count: %d\n",name,total_count);
		for(int i=0;i<data.size() && i<from;i++)
		{
			Integer count=data.get(i).getFirst();
			pw.printf("\t%s: %d (%2.2f%%)\n",data.get(i).getSecond(),count,sclaefactor*count);
		}
		pw.flush();
	}
	
	/**
	 * returns Statistics as xml
	 * @param from
	 * @return
	 */
	public org.jdom.Element getBestN(int from)
	{
		org.jdom.Element count_infos=new org.jdom.Element("count_infos");
		count_infos.setAttribute("name", name);
		count_infos.setAttribute("total",""+total_count);
		Vector<Pair<Integer,String>>data=getSortedCounts();
		if(from<0)
			from=data.size();
		// There is no zero guard here: with total_count 0 the percentages come out as NaN or
		// Infinity.
		double sclaefactor= 100.0/total_count;
		for(int i=0;i<data.size() && i<from;i++)
		{
			Integer count=data.get(i).getFirst();
			String key=data.get(i).getSecond();
			org.jdom.Element category=new org.jdom.Element("category");
			category.setAttribute("rank",""+(i+1));
			category.setAttribute("name",key);
			category.setAttribute("count",""+count);
			category.setAttribute("percent",String.format("%2.5f", sclaefactor*count));
			count_infos.addContent(category);
		}
		return count_infos;
	}
	
} // of class CountUpdater
