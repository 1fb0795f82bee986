package lmu.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Vector;

/**
 *
 * detect overlaps in a single coordinate range
 *   e.g. 0-10 represents region from 0 to 10
 */

public class OverlapDetector
{
	public static enum RegTagType
	{
		OPEN, CLOSE
	}
	
	/**
	 * An open or close event at a position for one region's object, used for a sweep along one
	 * axis.
	 */
	public static class RegTag implements Comparable<RegTag>
	{
		RegTagType _type;
		Object o;
		
		//position
		int p;
		
		public RegTag( RegTagType type, int _p, Object _o )
		{
			o = _o;
			_type = type;
			p = _p;
		}
		
		public String toString()
		{
			return String.format( "%s:%d %s", _type + "", p, o );
		}
		
		@Override
		public int compareTo( RegTag tag )
		{
			// Subtraction works while positions stay within half the int range; wider spreads
			// would overflow the sign.
			int d = p - tag.p;
			if ( d != 0 )
				return d;
			
			if ( _type == tag._type )
				return 0;
			
			// At equal positions close events sort before opens, so regions that merely touch,
			// such as 0-10 and 10-20, never count as overlapping.
			return _type == RegTagType.CLOSE ? -1 : 1;
		}
	}
	
	/**
	 * Returning true rejects the current set of open regions; the interval is then not reported.
	 */
	public static interface OverlapFilter
	{
		public boolean filter( HashSet open_regions );
	}
	
	/**
	 * Sweep state: open holds objects of regions covering the current position and start is where
	 * the current segment began.
	 */
	static class OpenRegionHandler
	{	
		int min_overlap_size = 1;
		Vector <Region1D< HashSet > > overlaps = new Vector();
		HashSet open = new HashSet();
		OverlapFilter filter = null;
		int start;
		
		public void closeRegion( RegTag tag )
		{
			//region has no start ?
			if ( open.size() == 0 )
				return;
			
			addCurrentRegion( tag.p );
			// Open objects are kept in a set, so two regions sharing one object count once and the
			// first close removes both.
			open.remove( tag.o );
			start = tag.p;
		}
		
		void addCurrentRegion( int end )
		{
			// Zero-length segments are skipped, e.g. when several events share one position.
			if ( start == end )
				return;
			
			if ( open.size() >= min_overlap_size &&
				( filter == null || !filter.filter( open ) ) )
			{
				HashSet _s = new HashSet();
				// Copies the open set, since open changes as the sweep goes on.
				_s.addAll( (HashSet)open );
				overlaps.add( new Region1D( start, end, _s ) );
			}
			return;			
		}

		public void openRegion( RegTag tag )
		{
			// The segment before this opening ends here, so it is emitted with the older set of
			// open regions.
			if ( open.size() != 0 )
				addCurrentRegion( tag.p );
			
			start = tag.p;
			open.add( tag.o );
		}
	}
	
	public static interface AnnotOverlapFilter
	{
		public boolean filter( Region1D r1, Region1D r2 );
	}
	
	/**
	 * give a set of 1-dimensional regions, return all intervals where there is at least 1 overlapping region; the result is returned as a vector of 1D regions. The objects in these regions are hashsets of the overlapping regions.
	   The minimum overlap factor is 1.
	 */
	public static Vector<Region1D< HashSet >> getOverlaps( Collection<Region1D> regions )
	{
		return getOverlaps( regions, 1, null );
	}
	
	/**
	 * give a set of 1-dimensional regions, return all intervals where there is at least @min_overlap_size overlapping regions; the result is returned as a vector of 1D regions. The objects in these regions are hashsets of the overlapping regions.
	 *   the min_overlap_size is the required overlap between regions
	 *   the filter is an additional object filter to filter specific objects
	 */
	public static Vector<Region1D< HashSet >> getOverlaps( Collection<Region1D> regions,
														int min_overlap_size, OverlapFilter filter )
	{
		OpenRegionHandler handler = new OpenRegionHandler();
		handler.min_overlap_size = min_overlap_size;
		handler.filter = filter;
		
		// Each region yields an open tag at X1 and a close tag at X2; a region with X2 below X1
		// closes before it opens.
		Vector<RegTag> tags = new Vector();
		
		//convert each region to 2 tags (1 to open and 1 to close a regions)
		for( Region1D r: regions )
		{
			tags.add( new RegTag( RegTagType.OPEN, r.getX1(), r.getObject() ) );
			tags.add( new RegTag( RegTagType.CLOSE, r.getX2(), r.getObject() ) );			
		}
		
		//sort the tags according to the start/end position
		Collections.sort( tags );
		
		//run over the tags in sorted order and depending on the type (OPEN / CLOSE) call different event functions
		for( RegTag tag: tags )
		{
			switch( tag._type )
			{
				case OPEN:
					handler.openRegion( tag );
					break;
					
				case CLOSE:
					handler.closeRegion( tag );
					break;
			}
		}
		
		//the overlaps are stored in @handler
		return handler.overlaps;
	}
	
	/**
	 * For each annot region, lists the query regions overlapping it; null marks that no query
	 * region is left.
	 */
	public static Vector<Vector< Region1D >> annotateOverlapping( Vector<Region1D> annot, Vector<Region1D> queries )
	{
		return annotateOverlapping( annot, queries, null );
	}
	
	public static Vector<Vector< Region1D >> annotateOverlapping( Vector<Region1D> annot, Vector<Region1D> queries,
																AnnotOverlapFilter filter )
	{
		Vector<Vector< Region1D >> result = new Vector();

		//	it's assumed, that all regions in both sets are sorted by increasing starting coordinate
		int q = 0;
		for( int i = 0; i < annot.size(); i++ )
		{
			Region1D r = annot.get( i );
			
			//scan for a matching region from q to the end
			int s = r.getX1();
			// Queries ending at or before this annotation's start are skipped for good; this only
			// holds if annot is ordered by start and the queries by end as well.
			while( q < queries.size() && queries.get( q ).getX2() <= s )
			{
				q++;
			}
			
			//no more queries intervals => no overlaps
			if ( q >= queries.size() )
			{
				result.add( null );
				continue;
			}
			
			Region1D query = queries.get( q );
			
			//find overlaps
			int e = r.getX2();
			Vector<Region1D> overlaps = new Vector();
			// Starts at q without moving it, so one query region can match several annotations.
			for( int k = q; k < queries.size(); k++ )
			{				
				Region1D ov = queries.get( k );
				
				//the search ends if the next query region does not overlap with the annotation
				if ( ov.getX1() >= e )
					break;
				
				//overlap is accepted by the filter (=null => no filter set...)
				if ( filter == null || filter.filter( r, ov ) )
				{
					overlaps.add( ov );
				}
			}
			
			result.add( overlaps );
		}
		
		return result;
	}
}
