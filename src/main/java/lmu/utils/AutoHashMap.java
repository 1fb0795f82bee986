/*
 * Map that builds and stores a value the first time a key is looked up. Each constructor sets
 * exactly one creator, and each getOrCreate overload calls its own creator, so only the overload
 * matching the constructor used can be called.
 */
package lmu.utils;

import java.util.HashMap;

public class AutoHashMap<A,B> extends HashMap<A,B>
{
    public AutoHashMap(Creator1<B> c1)
    {
	this.c1=c1;
    }
    public AutoHashMap(Creator2<B> c2)
    {
	this.c2=c2;
    }
    public AutoHashMap(Creator3<B> c3)
    {
	this.c3=c3;
    }
    public AutoHashMap(Creator<B> c)
    {
	this.c=c;
    }
    public interface Creator1<B>
    {
	public B create();
    }
    public interface Creator2<B>
    {
	public B create(Object o);
    }
    public interface Creator3<B>
    {
	public B create(Object o,Object o2);
    }
    public interface Creator<B>
    {
	public B create(Object ... o);
    }
    public B getOrCreate(A a,Object o)
    {
	B b= get(a);
	// A key mapped to null counts as absent and gets a fresh value.
	if(b!=null) return b;
	put(a,b=c2.create(o));
	return b;
    }
    public B getOrCreate(A a,Object o,Object oo)
    {
	B b= get(a);
	if(b!=null) return b;
	put(a,b=c3.create(o,oo));
	return b;
    }
    /**
     * Java prefers the fixed-arity overloads, so this one runs only for three or more extra
     * arguments or an explicit Object array.
     */
    public B getOrCreate(A a, Object... o)
    {
	B b= get(a);
	if(b!=null) return b;
	put(a,b=c.create(o));
	return b;
    }
    public B getOrCreate(A a)
    {
	B b= get(a);
	if(b!=null) return b;
	put(a,b=c1.create());
	return b;
    }
    Creator<B> c;
    Creator1<B> c1;
    Creator2<B> c2;
    Creator3<B> c3;
}
