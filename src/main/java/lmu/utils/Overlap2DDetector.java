package lmu.utils;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.strtree.STRtree;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * add regions (2D) with an object identifier
 *  if you query an object a list of objects is returned with overlapping 2D regions
 */

public class Overlap2DDetector
{	
	/**
	 * Envelopes are indexed by the same object key, so adding one object twice replaces its
	 * envelope here and the tree is refilled from the envelopes.
	 */
	Logger log = LogConfig.getLogger();
	STRtree tree = new STRtree();
	/**
	 * Cache of query results per object, filled only when save is true and cleared on each rebuild
	 * of the tree.
	 */
	HashMap<Object, HashSet<Object>> overlaps = new HashMap();
	HashMap<Object, Envelope> envelopes = new HashMap();
	/**
	 * Set false by every add; the next query rebuilds the tree and drops cached overlaps before
	 * answering.
	 */
	boolean compiled = false;
	
	/**
	 * Walks every added object once and yields each overlapping pair once: a partner already
	 * analyzed is skipped, so (a,b) appears but (b,a) does not.
	 */
	class OverlapIterator implements Iterator<Pair>
	{
		boolean save;
		Iterator queryIt;
		Iterator<Pair> pair_it;
		
		/**
		 * Objects whose overlaps have been emitted; a later object never pairs with one of these
		 * again.
		 */
		HashSet analyzed = new HashSet();
		
		OverlapIterator(boolean _save)
		{
			save = _save;
			queryIt = envelopes.keySet().iterator();
		}
		
		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
		
		/**
		 * Advances to the next object with at least one new partner; objects with only analyzed
		 * partners are skipped. Returns false when the keys run out.
		 */
		boolean precalcNext()
		{
			pair_it = null;
			
			while( queryIt.hasNext() && pair_it == null )
			{
				Object object = queryIt.next();
				// Each call may trigger compile(), so adding regions while iterating clears the
				// cache and changes results mid-walk.
				HashSet overlaps = getOverlaps( object, save );
				
				Vector<Pair> _pairs = new Vector();
				for( Object overlap: (HashSet<Object>)overlaps )
				{
					if ( analyzed.contains( overlap ) )
					{
						continue;
					}
					
					_pairs.add( new Pair( object, overlap ) );
				}
				
				analyzed.add( object );
				
				if ( _pairs.size() == 0 )
				{
					continue;
				}
				
				pair_it = _pairs.iterator();
			}			
			
			return pair_it != null;
		}

		@Override
		public boolean hasNext()
		{
			if ( pair_it != null && pair_it.hasNext() )
			{
				return true;
			}
			
			return precalcNext();
		}

		/**
		 * Returns null rather than throwing when no pair is left, so callers must check hasNext()
		 * or test for null.
		 */
		@Override
		public Pair next()
		{
			if ( pair_it != null && pair_it.hasNext() )
			{
				return (Pair)pair_it.next();
			}
			if ( queryIt.hasNext() )
			{
				if ( !precalcNext() )
				{
					return null;
				}
				
				return (Pair)pair_it.next();
			}
			
			return null;
		}
		
	}
	
	/**
	 *  this iterator will return all overlapping pairs of objects
	 *		if save == true, all overlaps will be cached for later use
	 *		if save == false, all overlaps are recalculated each time
	 */
	public Iterator<Pair> getOverlaps( boolean save )
	{
		return new OverlapIterator( save );
	}

	/**
	 * add region
	 *   @range1  is a pair (x1,x2) of Doubles representing range 1 (can be in any order)
	 *   @range2  is a pair (y1,y2) of Doubles representing range 2 (can be in any order)
	 *   @object is the unique identifier of the region
	 */
	public void add( Pair range1, Pair range2, Object object )
	{
		// Both members must be Double; other Number types fail the cast with a ClassCastException.
		add( (Double)range1.getFirst(), (Double)range1.getSecond(),
			 (Double)range2.getFirst(), (Double)range2.getSecond(),
			 object );
	}

	/**
	 * add region
	 *   @range1  will indicate range 1 and is an object defining a 1D region
	 *   @range2  will indicate range 2 and is an object defining a 1D region
	 *   @object is the unique identifier of the region
	 */
	public void add( Region1D range1, Region1D range2, Object object )
	{
		add( range1.getX1(), range1.getX2(),
			 range2.getX1(), range2.getX2(),
			 object );
	}

	/**
	 * add region
	 *   @region  will indicate the region and is an object defining a 2D region
	 *   @object is the unique identifier of the region
	 */
	public void add( java.awt.Rectangle region, Object object )
	{
		add( region.getMinX(), region.getMaxX(),
			 region.getMinY(), region.getMaxY(),
			 object );
	}

	/**
	 * add region
	 *   @r  will indicate the region and is a rectangle defining a 2D region
	 *   @object is the unique identifier of the region
	 */
	public void add( java.awt.geom.Rectangle2D r, Object object )
	{
		// Rectangle2D is given as origin plus size, so the far edges are computed, e.g. x=2,
		// width=3 gives the range 2 to 5.
		add( r.getX(), r.getX() + r.getWidth(),
			 r.getY(), r.getY() + r.getHeight()
			 , object );
	}
	
	/**
	 *  add a region
	 * 	@x1,@x2  will represent range 1 (and can be in any order)
	 *   @y1,@y2  will represent range 2 (and can be in any order)
	 *   @object is the unique identifier of the region
	 */
	public void add( double x1, double x2, double y1, double y2, Object object )
	{
		// Envelope orders each coordinate pair itself, so x1 and x2 may come in either order.
		Envelope env = new Envelope( x1, x2, y1, y2 );
		Envelope old = envelopes.put( object, env );
		// An STRtree refuses inserts once built and cannot drop a replaced entry, so the tree is
		// refilled from the envelopes in either case.
		if ( compiled || old != null )
		{
			tree = new STRtree();
			for( Object o: envelopes.keySet() )
			{
				tree.insert( envelopes.get( o ), o );
			}
		}
		else
		{
			tree.insert( env, object );
		}
		compiled = false;
	}
	
	/**
	 *   query objects overlapping the square of half-width @r around point (@x,@y) (but do not cache results)
	 */
	public HashSet getOverlaps( double x, double y, double r )
	{
		// A square, not a circle: x=5, y=5, r=1 covers 4..6 on both axes.
		Envelope query = new Envelope( x - r, x + r, y - r, y + r );
		return getOverlaps( query, null );
	}
	
	/**
	 *   query objects with overlapping region (but do not cache results)
	 *     an object can be added to be excluded from the query results (e.g. the query object itself)
	 */
	public HashSet getOverlaps( double x1, double x2, double y1, double y2, Object _object )
	{
		Envelope query = new Envelope( x1, x2, y1, y2 );
		return getOverlaps( query, _object );
	}
	
	/**
	 * The tree query matches envelope intersection, including shared edges. Exclusion tests
	 * identity (==), not equals, so an equal but distinct object is still returned.
	 */
	HashSet getOverlaps( Envelope env, Object _object )
	{
		compile();
		HashSet result = new HashSet();
		for( Object object: tree.query( env ) )
		{
			if ( _object != null && object == _object )
			{
				continue;
			}
			result.add( object );
		}
		
		return result;
	}
	
	/**
	 * query the regions added to the tree
	 *   the query region is defined by @object
	 *   results are returned as map( class => set_of_objects_in_this_class )
	 */
	public HashMap<Class, HashSet> getTypedOverlapMap( Object object )
	{
		HashMap<Class, HashSet> result = new HashMap();
		// Uses the cached set, so this call stores its overlaps for later queries.
		for( Object _obj: (HashSet<Object>)getOverlaps( object ) )
		{
			Class c = _obj.getClass();
			HashSet s = result.get( c );
			if ( s == null )
			{
				result.put( c, s = new HashSet() );
			}
			s.add( _obj );
		}
		
		return result;
	}
	
	/**
	 * query the regions added to the tree
	 *   the query region is defined by @object
	 *   results are returned as a set of objects
	 */
	public HashSet getOverlaps( Object object )
	{
		return getOverlaps( object, true );
	}

	/**
	 * query the regions added to the tree
	 *   the query region is defined by @object
	 *   results are returned as a set of objects (cached if @save is true)
	 */
	public HashSet getOverlaps( Object object, boolean save )
	{
		compile();
		
		// A cached entry is returned even if save is false, so a cached result is reused rather
		// than recomputed.
		HashSet result = overlaps.get( object );
		if ( result != null )
		{
			return result;
		}
		
		Envelope env = envelopes.get( object );
		if ( env == null )
		{
			throw new RuntimeException("object: " + object + " is not yet added (no envelope found" );
		}
		
		// The object itself is left out, so a region never lists itself as overlapping.
		result = getOverlaps( env, object );
		
		if ( save )
		{
			overlaps.put( object, result );
		}
		return result;
	}
	
	/**
	 * Drops cached overlaps before rebuilding so no result computed against older regions
	 * survives.
	 */
	void compile()
	{
		if ( compiled ) return;

		log.debug( "start compilining tree with " + envelopes.size() + " envelopes" );
		
		overlaps.clear();
		tree.build();
		
		log.debug( "compiling ready!" );
		
		compiled = true;
	}
	
	public static void main( String args[] )
	{
		LogConfig.configureLog( null, true );
		Overlap2DDetector o2d= new Overlap2DDetector();
		
		//first create and add a number (100) of rectangles
		for( int i = 0; i < 100; i++ )
		{
			double x1 = Math.random()*10.0;
			double x2 = x1 + Math.random()*10.0;

			double y1 = Math.random()*10.0;
			double y2 = y1 + Math.random()*10.0;
			
			java.awt.geom.Rectangle2D.Double r = new java.awt.geom.Rectangle2D.Double( x1, y1, x2 - x1, y2 - y1  );
			
			o2d.add( x1, x2, y1, y2, r );
		}
		
		//now query the overlap detector to return all pairs of overlapping rectangles
		Iterator i_pairs = o2d.getOverlaps( false );
		while (i_pairs.hasNext() )
		{
			Pair<java.awt.geom.Rectangle2D, java.awt.geom.Rectangle2D> pair = (Pair<java.awt.geom.Rectangle2D, java.awt.geom.Rectangle2D> )i_pairs.next();
			java.awt.geom.Rectangle2D r1 = pair.getFirst();
			java.awt.geom.Rectangle2D r2 = pair.getSecond();
			System.out.println( "overlap: " + r1 + " vs " + r2 + " : " + r1.createIntersection( r2 ) );
		}
	}
}
