/*
 * Pairs an element with an inclusive integer range: a Region1D's end is reduced by one, and a
 * single position gives equal ends.
 */
package lmu.utils.partialorder;

import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.tuple.Tuple3;

class ARegion<A> extends Tuple3<A, Integer, Integer> {
	ARegion(A e1,Region1D r) {super(e1,r.getX1(),r.getX2()-1);}
	ARegion(Pair<A,Integer> p) {
		this(p.getFirst(),p.getSecond());
	}
	ARegion(A e1,int pos)      {super(e1,pos,pos);}
	
	public Region1D toRegion() {
		return new Region1D(get1(),get2(),null);
	}
}
