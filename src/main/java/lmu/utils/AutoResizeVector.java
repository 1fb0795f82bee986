/*
 * Vector that pads itself with nulls whenever get or set reaches past its end, so any non-negative
 * index can be read or written. update merges a value into an occupied slot, and getOrCreate fills
 * an empty slot lazily.
 */
package lmu.utils;

import java.util.Vector;
import java.util.function.Supplier;

public class AutoResizeVector<A> extends Vector<A>
	{

	public AutoResizeVector()
		{
		}

	public AutoResizeVector(int idx)
		{
		this();
		// Padding through set leaves idx+1 slots, all null; for example, idx 3 yields four nulls.
		this.set(idx, null);
		}

	@Override
	public A set(int i, A elem)
		{
		while (this.size() <= i) this.add(null);
		return super.set(i, elem);
		}

	public void update(int i, A elem, Updater<A> u)
		{
		// A null slot, whether padded or stored, counts as empty, so the updater only ever sees a
		// non-null old value.
		final A t = this.get(i);
		if (t == null) this.set(i, elem);
		else this.set(i, u.update(t, elem));
		}

	public static interface Updater<A>
		{
		A update(A old, A update);
		}

	@Override
	public A get(int idx)
		{
		while (this.size() <= idx) this.add(null);
		return super.get(idx);
		}

	public A getOrCreate(int i, Supplier<A> create)
		{
		final A aa = this.get(i);
		if (aa != null) return aa;
		final A ret = create.get();
		this.set(i, ret);
		return ret;
		}
	}
