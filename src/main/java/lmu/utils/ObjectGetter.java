/*
 * Collects static helpers that turn arrays, collections and iterators into Vectors, HashSets and
 * HashMaps by mapping, filtering, grouping, inverting and sorting. Most array and collection
 * overloads wrap their input in an iterator and delegate to one iterator-based worker. Several
 * helpers read a named field or accessor through ReflectedObject instead of taking a lambda. The
 * nested ObjectGetterHeader describes a table: column names map to indexes in field2value and to
 * accessors in getters, and each row is an ObjectGetter that either keeps its own cell Vector or
 * wraps one object whose cells are read through the header's accessors. Rows get their header and
 * position from the header's addData methods. The header's headers and _getter_vec arrays, which
 * index reads and getData or toString need, are filled by updateHeaders, which addData(String,...)
 * calls but addField does not.
 */
package lmu.utils;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

/**
 * One row of an ObjectGetterHeader table, plus the static helpers; the type parameter is the type
 * of the object a row may wrap.
 */
public class ObjectGetter<A>
{
  /**
   * Position of this row in its header's row list, set when the header creates the row.
   */
  int idx=0;
  /**
   * Table this row belongs to; every named cell lookup goes through its field2value and getters
   * maps, so named reads need a header.
   */
  ObjectGetterHeader<A> header;

  public static interface Setter<A,B>
  {
    void set(A elem,B value);
  }


  public static interface Handler<A>
  {
    void handle(A o);
  }

  /**
   * Lazy mapping view: each next() pulls one element from the wrapped iterator and returns the
   * getter's image of it, so the getter runs only for elements actually consumed, and remove
   * deletes the source element last pulled.
   */
  public static class TransformIterator<A,B> implements Iterator<B>
  {
    Iterator<A> it;
    MapGetter<A,B> getter;
    public TransformIterator(Iterator<A> it,MapGetter<A,B> getter)
    {
      this.it=it;
      this.getter=getter;
    }
    @Override public B next()
    {
      return getter.get(it.next());
    }
    @Override public boolean hasNext()
    {
      return it.hasNext();
    }
    @Override
    public void remove()
    {
      it.remove();
    }
  }

  public static interface Filterer<A>
  {
    public boolean filter(A o);
  }
  public static interface MapGetter<A,B>
  {
    public B get(A a);
  }
  public static interface Getter<A,B> extends MapGetter<A,B> {}
  /**
   * A SideEffect is an Applyer whose apply forwards to perform, so it can be passed to any apply
   * overload here.
   */
  public static interface SideEffect<A> extends Applyer<A>
  {
    public void perform(A a);
    default void apply(A a) { perform(a); }
  }
  public static interface MultiMapGetter<A,B>
  {
    public Iterator<B> get(A a);
  }
  public static interface MultiCollectionGetter<A,B>
  {
    public Collection<B> get(A a);
  }
  public static interface Applyer<A>
  {
    public void apply(A a);
  }
  public static interface Creator<A>
  {
    public A create();
  }
  public static interface Doer
  {
    public void doit();
  }
  /**
   * Parses every entry of ss; a non-numeric entry throws NumberFormatException.
   */
  public static Vector<Integer> toInt(String[] ss)
  {
    return toInt(ss,0,ss.length);
  }
  public static Vector<Integer> toInt(String[] ss,int off)
  {
    return toInt(ss,off,ss.length);
  }
  /**
   * Each index produced by IteratorUtils.getIntIterator(off,endoff) is looked up in ss and parsed
   * with Integer.parseInt, giving one Integer per index in iteration order.
   */
  public static Vector<Integer> toInt(String[] ss,int off,int endoff)
  {
    return map(IteratorUtils.getIntIterator(off,endoff),new MapGetter<Integer,Integer>()
    {
      @Override public Integer get(Integer o)
      {
        return Integer.parseInt(ss[o]);
      }
    });
  }
  static public <A> StringBuffer getLinedBuffer(A[] as)
  {
    return getLinedBuffer(new CollectionIterator<>(as));
  }
  static public <A> StringBuffer getLinedBuffer(Collection<A> c)
  {
    return getLinedBuffer(c.iterator());
  }
  /**
   * Each element becomes a tab, its string form and a newline, so "x" and "y" give "\tx\n\ty\n";
   * an empty iterator yields an empty buffer.
   */
  static public <A> StringBuffer getLinedBuffer(Iterator<A> it)
  {
    StringBuffer sb=new StringBuffer();
    while(it.hasNext())
      sb.append("\t"+it.next()+"\n");
    return sb;
  }

  /**
   * Returns a lazy TransformIterator, so mapper runs on each next() and not up front.
   */
  public static <A,B> Iterator<B> getTransformedIterator(Iterator<A> it,MapGetter<A,B> mapper)
  {
    return new TransformIterator<>(it,mapper);
  }

  /**
   * Returns -1 for null so callers can tell a missing collection from an empty one, which gives 0.
   */
  public static int getSize(Collection<?> c)
  {
    if (c==null) return -1;
    return c.size();
  }
  /**
   * A non-null input is returned itself, not copied; only null is replaced by a new empty Vector.
   */
  public static <A> Collection<A> getNotNullCollection(Collection<A> c)
  {
    if (c!=null) return c;
    else return new Vector<>(0);
  }
  /**
   * Reads the named value of each element through ReflectedObject; null values are skipped and
   * equal values collapse into one set entry.
   */
  public static HashSet getSet(Collection c,String fieldName)
  {
    HashSet res=new HashSet();
    ReflectedObject acc=new ReflectedObject(fieldName);
    for(Object o:c)
    {
      Object value=acc.get(o);
      if (value==null) continue;
      res.add(value);
    }
    return res;
  }
  /**
   * Groups elements by the key accessor into Vectors that keep encounter order and duplicates;
   * with value null the element itself is stored, otherwise value's reading of it. Elements whose
   * key is null are left out.
   */
  public static HashMap getMultiLookup(Collection c,ReflectedObject key,ReflectedObject value)
  {
    HashMap res=new HashMap();
    for(Object o:c)
    {
      Object kv=key.get(o);
      if (kv==null) continue;
      Vector vec=(Vector)res.get(kv);
      if (vec==null) res.put(kv,vec=new Vector());
      vec.add(value==null?o:value.get(o));
    }
    return res;
  }

  /**
   * A missing key or a null stored value returns null without calling the transformer.
   */
  public static <A,B,C> A getMapInfo(Map<B, C> map,B key,MapGetter<C,A> transformer)
  {
    C c=map.get(key);
    if (c==null) return null;
    return transformer.get(c);
  }
  /**
   * Keys and values are transformed independently; if two keys map to the same new key only one
   * entry survives, and which one depends on HashMap iteration order.
   */
  public static <A,B,C,D> HashMap<C,D> transformMap(Map<A,B> map,MapGetter<A,C> cstxfm,MapGetter<B,D> dstxfm)
  {
    HashMap<C,D> res=new HashMap<>();
    for(Entry<A,B> e:map.entrySet())
      res.put(cstxfm.get(e.getKey()),dstxfm.get(e.getValue()));
    return res;
  }

  /**
   * Maps each element to fx's value for it; elements whose value is null get no entry.
   */
  public static <A,B> HashMap<A,B> getLookup(Collection<A> c, MapGetter<A, B> fx)
  {
    HashMap<A,B> res=new HashMap<>();
    for(A o:c)
    {
      B b=fx.get(o);
      if (b==null) continue;
      res.put(o,b);
    }
    return res;
  }

  /**
   * Reverse direction from the lambda overload: the field value is the key and the element the
   * value, so elements sharing a field value overwrite each other and the later one in iteration
   * order is kept.
   */
  public static HashMap getLookup(Collection c,String fieldName)
  {
    HashMap res=new HashMap();
    ReflectedObject acc=new ReflectedObject(fieldName);
    for(Object o:c)
    {
      Object field=acc.get(o);
      if (field==null) continue;
      res.put(field,o);
    }
    return res;
  }
  public static HashMap getMultiLookup(Collection c,String fieldName)
  {
    return getMultiLookup(c,new ReflectedObject(fieldName),(ReflectedObject)null);
  }
  /**
   * A null vfieldName stores the elements themselves instead of a second field.
   */
  public static HashMap getMultiLookup(Collection c,String fieldName,String vfieldName)
  {
    return getMultiLookup(c,new ReflectedObject(fieldName),(vfieldName==null?(ReflectedObject)null:new ReflectedObject(vfieldName)));
  }

  /**
   * Returns the header of the first non-null row that has one, or null when none does.
   */
  public static <A> ObjectGetterHeader<A> getHeader(Vector<ObjectGetter<A>> vec)
  {
    for(ObjectGetter<A> og:vec)
      if (og!=null && og.header!=null) return og.header;
    return null;
  }

  /**
   * Keeps every key, even when acc returns null for its value.
   */
  public static <A,B,C> Map<A, C> transformMapValues(Map<A,B> mapin, MapGetter<B,C> acc)
  {
    Map<A, C> res=new HashMap<A, C>();
    for(Entry<A,B> e:mapin.entrySet())
    {
      C value=acc.get(e.getValue());
      res.put(e.getKey(),value);
    }
    return res;
  }

  public static <A,B> HashSet<A> collapse(Collection<B> c,MultiCollectionGetter<B,A> fx)
  {
    return collapse(c.iterator(),fx);
  }
  /**
   * Maps each element to a collection and unions them; two elements giving [1,2] and [2,3] yield
   * {1,2,3}.
   */
  public static <A,B> HashSet<A> collapse(Iterator<B> it,MultiCollectionGetter<B,A> fx)
  {
    return collapse(map(it,o->fx.get(o)));
  }
  public static <A,B extends Collection<A>> HashSet<A> collapse(Collection<B> c)
  {
    return collapse(c.iterator());
  }
  public static <A,B extends Collection<A>> HashSet<A> collapse(Iterator<B> it)
  {
    HashSet<A> set=new HashSet<>();
    while(it.hasNext())
      set.addAll(it.next());
    return set;
  }
  public static <A> void addAll(Collection<A> collection,Iterator<A> it)
  {
    while(it.hasNext()) collection.add(it.next());
  }
  public static <A> void extend(Collection<A> to,Collection<A> from) {extend(to,from.iterator());}
  public static <A> void extend(Collection<A> to,A... from) {extend(to,new CollectionIterator(from));}
  public static <A> void extend(Collection<A> to,Iterator<A> from)
  {
    while(from.hasNext()) to.add(from.next());
  }

  static public <A> void apply(Applyer<A> applyer,A... as) {apply(new CollectionIterator<A>(as),applyer);}
  static public <A> void apply(A[] array,Applyer<A> applyer) {apply(new CollectionIterator<A>(array),applyer);}
  /**
   * A null iterator is a no-op, which the collection overload relies on to accept a null
   * collection.
   */
  static public <A> void apply(Iterator<A> it,Applyer<A> applyer)
  {
    if (it==null) return;
    while(it.hasNext()) applyer.apply(it.next());
  }

  static public <A> void apply(Collection<A> c, Applyer<A> applyer) {apply(c==null?null:c.iterator(),applyer);}

  /**
   * The (E) cast is unchecked and erased, so no type check happens here; a wrong element type
   * surfaces as ClassCastException only where a caller uses the element as E.
   */
  public static <A,E> Vector<E> convert(Collection<A> c) {return map(c,o->(E)o);}
  public static <A,E> Vector<E> convert(Iterator<A> it) {return map(it,o->(E)o);}
  public static <A,E> Vector<E> convert(A[] as) {return map(as,o->(E)o);}

  public static <E,A> Vector<E> map(A[] as,MapGetter<A,E> fx){return map(new CollectionIterator<A>(as),fx);}
  public static <A> MapGetter<A,A> getIDMapper(){return o->o;}

  /**
   * A null array yields an empty Vector through the iterator overload's null check.
   */
  public static <E extends Comparable,A> Vector<E> mapSorted(A[] as,MapGetter<A,E> fx,boolean ascending){return mapSorted(as==null?null:new CollectionIterator<A>(as),fx,ascending);}
  public static <E extends Comparable,A> Vector<E> mapSorted(Collection<A> c,MapGetter<A,E> fx,boolean ascending){return mapSorted(c==null?null:c.iterator(),fx,ascending);}

  public static HashSet<Character> toSet(char[] cs){HashSet<Character> res=new  HashSet();  if (cs==null) return res;
  for(int i=0;i<cs.length;++i) res.add(cs[i]); return res;}
  public static HashSet<Integer> toSet(int[] cs){HashSet<Integer> res=new  HashSet();  if (cs==null) return res;
  for(int i=0;i<cs.length;++i) res.add(cs[i]); return res;}
  /**
   * An input that is already a HashSet is returned itself, not copied, so later changes to the
   * result change the input; anything else, null included, goes through the iterator overload into
   * a new set.
   */
  public static <A> HashSet<A> toSet(Collection<A> ts){if (ts instanceof HashSet) return (HashSet)ts; return (HashSet)toSet(ts==null?null:ts.iterator());}
  public static <A> HashSet<A> toSet(Iterator<A> it)
  {
    HashSet<A> res=new HashSet();
    if (it==null) return res;
    ObjectGetter.apply(it,o->res.add(o));
    return res;
  }
  public static <A> HashSet<A> toSet(A... ts){return toSet(new CollectionIterator(ts));}
  public static <A> Vector<A> toVector(A... a){ return toVector(new CollectionIterator(a));}
  public static <A> Vector<A> toSingleVector(A a)
  {
    Vector<A> res=new Vector();  res.add(a);
    return res;
  }
  /**
   * Descending order is made by reversing the ascending result, so equal elements also come out in
   * reversed encounter order.
   */
  public static <A extends Comparable> Vector<A> toSortedVector(boolean asc,A... a)
  {
    Vector<A> res=toVector(a);
    Collections.sort(res);
    if (asc) return res;
    Collections.reverse(res);
    return res;
  }
  /**
   * A null collection gives an empty Vector.
   */
  public static <A extends Comparable> Vector<A> toSortedVector(Collection<A> ts,boolean asc) {return ts==null?new Vector():toSortedVector(ts.iterator(),asc);}
  public static <A extends Comparable> Vector<A> toSortedVector(Iterator<A> a,boolean asc)
  {
    Vector<A> res=toVector(a);
    Collections.sort(res);
    if (asc) return res;
    Collections.reverse(res);
    return res;
  }
  public static <B,A extends Comparable> Vector<B> toSortedVector(Collection<B> ts,MapGetter<B,A> fx,boolean asc) {return toSortedVector(ts.iterator(),fx,asc);}
  /**
   * Sorts by the Comparable that fx gives each element; fx runs twice per comparison, on both
   * sides.
   */
  public static <B,A extends Comparable> Vector<B> toSortedVector(Iterator<B> a,MapGetter<B,A> fx,boolean asc)
  {
    Vector<B> res=toVector(a);
    Collections.sort(res,(o1,o2)->{return ((Comparable)fx.get(o1)).compareTo((fx.get(o2)));});
    if (asc) return res;
    Collections.reverse(res);
    return res;
  }
  /**
   * Wraps fx in a Comparator and defers to the comparator overload.
   */
  public static <A,C extends Comparable> Vector<A> toSortedVector2(Collection<A> as,MapGetter<A,C> fx,boolean ascending)
  {
    return toSortedVector(as,(a1,a2)->fx.get(a1).compareTo(fx.get(a2)),ascending);
  }
  public static <A> Vector<A> toSortedVector(Collection<A> ts,Comparator<A> cmp,boolean asc)
  {
    Vector<A> res=toVector(ts);
    Collections.sort(res,cmp);
    if (asc) return res;
    Collections.reverse(res);
    return res;
  }
  public static Vector<Character> toVector(char[] a)
  {
    Vector<Character> res=new Vector();
    for(char c:a) res.add(c);
    return res;
  }
  public static Vector<Integer> toVector(int[] a){ Vector<Integer> res=new Vector();  if (a==null) return res;  for(int i:a) res.add(i); return res;}
  public static Vector<Double> toVector(double[] a){Vector<Double> res=new Vector();  if (a==null) return res;  for(double d:a) res.add(d); return res;}
  public static <A> Vector<A> toVector(Collection<A> c) {return toVector(c==null?null:c.iterator());}
  public static <A extends Comparable> Vector<A> sort(Vector<A> v){return sort(v,false);}
  /**
   * Sorts v in place and returns the same instance; reverse true gives descending order.
   */
  public static <A extends Comparable> Vector<A> sort(Vector<A> v,boolean reverse)
  {
    Collections.sort(v);
    if (reverse) Collections.reverse(v);
    return v;
  }

  public static <A> Vector<A> toVector(Iterator<A> it)
  {
    Vector<A> v=new Vector();
    if (it==null) return v;
    while(it.hasNext()) v.add(it.next());
    return v;
  }
  /**
   * A null element throws NullPointerException when unboxed.
   */
  public static int[] toArray(Collection<Integer> ints)
  {
    int[] res=new int[ints.size()];
    int i=0;
    for(int idx:ints)
      res[i++]=idx;
    return res;
  }
  public static double[] toDoubleArray(Collection<Double> vec)
  {
    double[] res=new double[vec.size()];
    int i=0;
    for(double d:vec)
      res[i++]=d;
    return res;
   }

  /**
   * Returns the varargs array itself.
   */
  public static <A> A[] toArray(A...a) {return a;}
  /**
   * With copy false the given Vector is reversed in place and returned; with copy true an identity
   * map builds a new Vector first, leaving a untouched.
   */
  public static <A> Vector<A> reverse(Vector<A> a,boolean copy)
  {
    Vector<A> res=copy?map(a,o->o):a;
    Collections.reverse(res);
    return res;
  }
  /**
   * shuffleC copies the input before shuffling, so vec is not reordered; the result is
   * VectorUtils.slice of that shuffled copy from 0 to n.
   */
  public static <A> Vector<A> shuffleN(Collection<A> vec,int n)
  {
    return VectorUtils.slice(shuffleC(vec),0,n);
  }

  public static <A> Vector<A> shuffleC(Collection<A> vec)
  {
    return shuffle(toVector(vec),false);
  }
  public static <A> Vector<A> shuffle(Vector<A> a,boolean copy)
  {
    Vector<A> res=copy?map(a,o->o):a;
    Collections.shuffle(res);
    return res;
  }
  /**
   * Groups the keys of map by their value: {x=1,y=1,z=2} gives {1=[x,y],2=[z]}.
   */
  public static <E,A> HashMap<A,HashSet<E>> reverseMapMulti(Map<E,A> map){return buildReverseMultiMap(map.keySet(),(MapGetter<E,A>)(e->map.get(e)));}
  /**
   * Each pair's first member becomes the key and its second the value; for a repeated first member
   * the later pair in iteration order wins.
   */
  public static <E,A> HashMap<A,E> toHashMap(Collection<Pair<A,E>> c){return buildMap(c,(pair)->pair.getFirst(),pair->pair.getSecond());}
  /**
   * Inverts a map of sets: {x=[1,2],y=[2]} gives {1=[x],2=[x,y]}; a key whose set is empty does
   * not appear in the result.
   */
  static public <E,A> HashMap<A,HashSet<E>> reverseMultiMap(Map<E,Set<A>> map)
  {
    HashMap<A,HashSet<E>> res=new HashMap<A,HashSet<E>>();
    for(java.util.Map.Entry<E,Set<A>> e:map.entrySet())
    {
      Set<A> set=e.getValue();
      for(A a:set)
      {
        HashSet<E> vec=res.get(a);
        if (vec==null) res.put(a,vec=new HashSet<E>());
        vec.add(e.getKey());
      }
    }
    return res;
  }
  /**
   * Same inversion as reverseMultiMap for HashSet-valued maps.
   */
  static public <E,A> HashMap<A,HashSet<E>> reverseMultiMapH(Map<E,HashSet<A>> map)
  {
    HashMap<A,HashSet<E>> res=new HashMap<A,HashSet<E>>();
    for(java.util.Map.Entry<E,HashSet<A>> e:map.entrySet())
    {
      HashSet<A> set=e.getValue();
      for(A a:set)
      {
        HashSet<E> vec=res.get(a);
        if (vec==null) res.put(a,vec=new HashSet<E>());
        vec.add(e.getKey());
      }
    }
    return res;
  }
  public static <E,A> HashMap<A,HashSet<E>> buildMultiMap(MapGetter<A,E> mapper,A... ff){return buildMultiMap(new CollectionIterator<A>(ff),mapper);}
  public static <E,A> HashMap<A,HashSet<E>> buildMultiMap(Collection<A> c,MapGetter<A,E> mapper){return buildMultiMap(c.iterator(),mapper);}
  static public <E,A> HashMap<E,HashSet<A>> buildReverseMultiMap(MapGetter<A,E> mapper,A... ff) {return buildReverseMultiMap(new CollectionIterator(ff),mapper);}
  static public <E,A> HashMap<E,HashSet<A>> buildReverseMultiMap(Collection<A> c,MapGetter<A,E> mapper){return buildReverseMultiMap(c==null?null:c.iterator(),mapper);}
  /**
   * Wraps each single image in a SingleIterator so the multi-valued worker can do the grouping.
   */
  static public <E,A> HashMap<E,HashSet<A>> buildReverseMultiMap(Iterator<A> it,MapGetter<A,E> mapper)
  {
    return buildReverseMultiMap(it,(MultiMapGetter<A,E>)(o->new SingleIterator(mapper.get(o))));
  }
  static public <E,A> HashMap<E,HashSet<A>> buildReverseMultiMap(Collection<A> c,MultiCollectionGetter<A,E> mapper){return buildReverseMultiMap(c.iterator(),mapper);}
  /**
   * Adapts a collection-returning mapper to the iterator worker; a null collection from mapper
   * throws here when iterator() is called on it.
   */
  static public <E,A> HashMap<E,HashSet<A>> buildReverseMultiMap(Iterator<A> it,MultiCollectionGetter<A,E> mapper)
  {
    return buildReverseMultiMap(it,(MultiMapGetter<A,E>)(o->mapper.get(o).iterator()));
  }
  /**
   * Groups elements under each key their iterator yields, so an element listed under several keys
   * lands in each key's set. A null input iterator or null mapper result contributes nothing, and
   * null keys are skipped.
   */
  static public <E,A> HashMap<E,HashSet<A>> buildReverseMultiMap(Iterator<A> it,MultiMapGetter<A,E> mapper)
  {
    HashMap<E,HashSet<A>> res=new HashMap<E,HashSet<A>>();
    if (it==null) return res;
    while(it.hasNext())
    {
      A a=it.next();
      Iterator<E> ie=mapper.get(a);
      if (ie==null) continue;
      while(ie.hasNext())
      {
        E e=ie.next();
        if (e==null) continue;
        HashSet<A> set=res.get(e);
        if (set==null) res.put(e,set=new HashSet<A>());
        set.add(a);
      }
    }
    return res;
  }
  /**
   * Unlike most builders here, a null collection returns null rather than an empty map.
   */
  public static <A,K,V> HashMap<K,HashSet<V>> buildMultiMap(Collection<A> c, MapGetter<A, K> keyGetter, MapGetter<A, V> valGetter)
  {
    if (c==null) return null;
    return buildMultiMap(c.iterator(), keyGetter,valGetter);
  }
  /**
   * Groups valGetter's values by keyGetter's key; a null key is kept as an ordinary HashMap key,
   * and equal values for one key collapse in its set.
   */
  public static <A,K,V> HashMap<K,HashSet<V>> buildMultiMap(Iterator<A> it,MapGetter<A,K> keyGetter,MapGetter<A,V> valGetter)
  {
    HashMap<K,HashSet<V>> res=new HashMap<K,HashSet<V>>();
    while(it.hasNext())
    {
      A a=it.next();
      K key=keyGetter.get(a);
      HashSet<V> set=res.get(key);
      if (set==null) res.put(key,set=new HashSet<V>());
      set.add(valGetter.get(a));
    }
    return res;
  }
  /**
   * The element itself is the key and mapper's value the set entry, so each distinct element maps
   * to a set holding its one image.
   */
  static public <E,A> HashMap<A,HashSet<E>> buildMultiMap(Iterator<A> it,MapGetter<A,E> mapper)
  {
    return buildMultiMap(it,o->o,mapper);
  }

  /**
   * Entries with null values are dropped before filterer is called, so filterer never receives
   * null.
   */
  public static <K,V> HashMap<K,V> filterMapByValue(Map<K, V> map, Filterer<V> filterer)
  {
    HashMap<K,V> res=new HashMap<K, V>();
    for(Entry<K, V> e:map.entrySet())
    {
      if (e.getValue()==null) continue;
      if (filterer.filter(e.getValue()))
        res.put(e.getKey(), e.getValue());
    }
    return res;
  }

  public static <A,K,V> HashMap<K,V> buildMap(Collection<A> c,MapGetter<A,K> keyGetter,MapGetter<A,V> valGetter)
  {
    return buildMap(c==null?null:c.iterator(),keyGetter,valGetter);
  }
  /**
   * Null elements are skipped; for a repeated key the later element's value replaces the earlier
   * one.
   */
  public static <A,K,V> HashMap<K,V> buildMap(Iterator<A> it,MapGetter<A,K> keyGetter,MapGetter<A,V> valGetter)
  {
    HashMap<K,V> res=new HashMap<K,V>();
    while(it.hasNext())
    {
      A a=it.next();
      if (a==null) continue;
      res.put(keyGetter.get(a),valGetter.get(a));
    }
    return res;
  }
  static public <E,A> HashMap<A,E> buildMap(Collection<A> c,MapGetter<A,E> mapper) {return buildMap(c==null?null:c.iterator(),mapper);}
  static public <E,A> HashMap<A,E> buildMap(A[] a,MapGetter<A, E> mapper)
  {
    return buildMap(a==null?null:new CollectionIterator<A>(a),mapper);
  }
  /**
   * Keys are the elements themselves, so equal elements collapse into one entry holding the last
   * computed value.
   */
  static public <E,A> HashMap<A,E> buildMap(Iterator<A> it,MapGetter<A,E> mapper)
  {
    HashMap<A,E> res=new HashMap<A,E>();
    while(it.hasNext())
    {
      A a=it.next();
      res.put(a,mapper.get(a));
    }
    return res;
  }

  /**
   * Swaps keys and values; keys sharing a value collapse to one entry, chosen by HashMap iteration
   * order.
   */
  public static <E,A> HashMap<E,A> reverseMap(Map<A, E> map)
  {
    HashMap<E, A> res=new HashMap<E, A>();
    for(Entry<A, E> e:map.entrySet())
      res.put(e.getValue(), e.getKey());
    return res;
  }
  /**
   * Maps each element to its position, taken from IteratorUtils.rangev(vec.size()); a repeated
   * element keeps the position handled last.
   */
  public static <A> HashMap<A,Integer> buildIndexMap(Vector<A> vec)
  {
    return buildReverseMap(IteratorUtils.rangev(vec.size()), (idx)->vec.get(idx));
  }
  /**
   * Same as the plain index map but keyed by getter's image of each element.
   */
  public static <A,B> HashMap<B,Integer> buildIndexMap(Vector<A> vec, MapGetter<A,B> getter)
  {
    return buildReverseMap(IteratorUtils.rangev(vec.size()),
        (idx)->getter.get(vec.get(idx)));
  }
  static public <E,A> HashMap<E,A> buildReverseMap(Collection<A> c,MapGetter<A,E> mapper){return buildReverseMap(c,mapper,false);}
  static public <E,A> HashMap<E,A> buildReverseMap(Collection<A> c,MapGetter<A,E> mapper,boolean unique) {return buildReverseMap(c==null?null:c.iterator(),mapper,unique);}
  static public <E,A> HashMap<E,A> buildReverseMap(A[] a,MapGetter<A, E> mapper)
  {
    return buildReverseMap(a==null?null:new CollectionIterator<A>(a),mapper);
  }
  static public <E,A> HashMap<E,A> buildReverseMap(Iterator<A> it,MapGetter<A,E> mapper){return buildReverseMap(it,mapper,false);}
  /**
   * Without unique, a later element replaces an earlier one with the same key. With unique a
   * reused key throws FRuntimeException, but the check reads res.get(e), so a key already stored
   * with a null element does not count as used.
   */
  static public <E,A> HashMap<E,A> buildReverseMap(Iterator<A> it,MapGetter<A,E> mapper,boolean unique)
  {
    HashMap<E,A> res=new HashMap<E,A>();
    if (it==null) return res;
    while(it.hasNext())
    {
      A a=it.next();
      E e=mapper.get(a);
      if (unique && null!=res.get(e))
        throw new FRuntimeException("key: %s is already used in map",e);
      res.put(e,a);
    }
    return res;
  }

  /**
   * Filters on the mapped values, not on the inputs.
   */
  static public <E,A> Vector<E> map_and_filter(Collection<A> c,MapGetter<A,E> mapper,Filterer<E> filter)
  {
    return filter(map(c,mapper),filter);
  }
  static public <E,A> Vector<E> map_and_filter(Iterator<A> it,MapGetter<A,E> mapper,Filterer<E> filter)
  {
    return filter(map(it,mapper),filter);
  }

  /**
   * Filters the inputs first, so mapper runs only on accepted elements.
   */
  static public <E,A> Vector<E> filter_and_map(Collection<A> c,Filterer<A> filter,MapGetter<A,E> mapper)
  {
    return map(filter(c,filter),mapper);
  }

  static public <E,A> void filter_and_apply(Collection<A> c,Filterer<A> filter,Applyer<A> app)
  {
    apply(filter(c,filter),app);
  }
  static public <E,A> void filter_and_apply(Iterator<A> it,Filterer<A> filter,Applyer<A> app)
  {
    apply(filter(it,filter),app);
  }
  static public <E,A> void filter_and_apply(A[] a,Filterer<A> filter,Applyer<A> app)
  {
    apply(filter(a,filter),app);
  }

  /**
   * Filters, maps, then orders the result through tosorted according to cmp and asc.
   */
  static public <E,A> Vector<E>  filter_and_map(Collection<A> c,Filterer<A> filter,MapGetter<A,E> mapper,Comparator<E> cmp,Boolean asc)
  {
    return tosorted(map(filter(c,filter),mapper),asc,cmp);
  }
  static public <E,A> Vector<E>  filter_and_map(Iterator<A> it,Filterer<A> filter,MapGetter<A,E> mapper)
  {
    return (map(filter(it,filter),mapper));
  }
  static public <E,A> Vector<E>  filter_and_map(Iterator<A> it,Filterer<A> filter,MapGetter<A,E> mapper,Comparator<E> cmp,Boolean asc)
  {
    return tosorted(map(filter(it,filter),mapper),asc,cmp);
  }

  static public <E,A> Vector<E>  filter_and_map(A[] c,Filterer<A> filter,MapGetter<A,E> mapper)
  {
    return filter_and_map(c,filter,mapper,null,null);
  }
  static public <E,A> Vector<E>  filter_and_map(A[] c,Filterer<A> filter,MapGetter<A,E> mapper,Comparator<E> cmp,Boolean asc)
  {
    return tosorted(map(filter(c,filter),mapper),asc,cmp);
  }
  /**
   * Leaves res unsorted when both asc and cmp are null. When asc is given, res is sorted by the
   * elements' natural order and cmp is not used; cmp is used only when asc is null, and then in
   * ascending order.
   */
  static <E> Vector<E> tosorted(Vector<E> res,Boolean asc,Comparator<E> cmp)
  {
    if (asc==null && cmp==null) return res;
    if (asc!=null) return toSortedVector((Vector)res,asc);
    return toSortedVector(res,cmp,asc==null?true:asc);
  }

  static public <E,A> Vector<E> map(Collection<A> c,MapGetter<A,E> mapper){return map(c==null?null:c.iterator(),mapper);}
  static public <E,A,C2 extends Collection<E>> C2 mapTo(Collection<A> c,MapGetter<A,E> mapper,C2 dst){return mapTo(c==null?null:new CollectionIterator<A>(c),mapper,dst);}
  static public <E,A,C2 extends Collection<E>> C2 mapTo(A[] a,MapGetter<A,E> mapper,C2 dst){return mapTo(a==null?null:new CollectionIterator<A>(a),mapper,dst);}
  /**
   * Adds mapper's image of each element to dst and returns dst itself, so the caller picks the
   * target type; a null iterator leaves dst unchanged.
   */
  static public <E,A,C2 extends Collection<E>> C2 mapTo(Iterator<A> it,MapGetter<A,E> mapper,C2 dst)
  {
    if (it==null) return dst;
    while(it.hasNext())
    {
      A a=it.next();
      dst.add(mapper.get(a));
    }
    return dst;
  }
  static public <E> Vector<E> map(double[] a,MapGetter<Double,E> mapper)
  {
    return mapTo(CollectionIterator.getIterator(a),mapper,new Vector<E>());
  }
  static public <E,A> Vector<E> map(Iterator<A> it,MapGetter<A,E> mapper)
  {
    return mapTo(it,mapper,new Vector<E>());
  }
  static public <E,A> HashSet<E> mapToSet(MapGetter<A,E> mapper,A... a)
  {
    return mapToSet(new CollectionIterator(a),mapper);
  }
  /**
   * Duplicate images collapse into one set entry.
   */
  static public <E,A> HashSet<E> mapToSet(Iterator<A> it,MapGetter<A,E> mapper)
  {
    return mapTo(it,mapper,new HashSet<E>());
  }
  static public <E,A> HashSet<E> mapToSet(Collection<A> c,MapGetter<A,E> mapper)
  {
    return mapTo(c==null?null:c.iterator(),mapper,new HashSet<E>());
  }
  static public <E,A> HashSet<E> mapToSet(A[] c,MapGetter<A,E> mapper)
  {
    return mapTo(c==null?null:new CollectionIterator(c),mapper,new HashSet<E>());
  }

  /**
   * Shallow copy: a new Vector sharing the element objects; null or empty input gives an empty
   * Vector.
   */
  static public <A> Vector<A> cloneVector(Vector<A> v)
  {
    Vector<A> res=new Vector<A>();
    if (v!=null && v.size()!=0) res.addAll((Collection<A>)v);
    return res;
  }
  static public <A> HashSet<A> cloneToSet(Collection<A> v)
  {
    HashSet<A> res=new HashSet<A>();
    res.addAll(v);
    return res;
  }
  /**
   * Maps every element, then sorts by natural order; descending order comes from reversing the
   * sorted list.
   */
  static public <E extends Comparable,A> Vector<E> mapSorted(Iterator<A> it,MapGetter<A,E> mapper,boolean ascending)
  {
    Vector<E> res=new Vector<E>();
    if (it==null) return res;
    while(it.hasNext())
    {
      A a=it.next();
      res.add(mapper.get(a));
    }
    Collections.sort(res);
    if (!ascending) Collections.reverse(res);
    return res;
  }

  /**
   * Calls create once per slot, n times; n of zero or less gives an empty Vector.
   */
  public static <A> Vector<A> create(int n,Creator<A> create)
  {
    Vector<A> res=new Vector<A>();
    for(int i=0;i<n;++i) res.add(create.create());
    return res;
  }
  static public void decide(boolean lf, Doer a, Doer b)
  {
    if (lf) a.doit(); else b.doit();
  }
  /**
   * Keeps one result per element in order, nulls included, unlike getSet, which skips nulls.
   */
  public static Vector map(Collection c,String fieldName)
  {
    Vector res=new Vector();
    if (c==null) return res;
    ReflectedObject acc=new ReflectedObject(fieldName);
    for(Object o:c)
      res.add(acc.get(o));
    return res;
  }

  static public <A> Filterer<A> getNotNullFilter(){return o->(o!=null);}
  public static <A> boolean contains(A[] as,Filterer<A> f) {return contains(as==null?null:new CollectionIterator<A>(as),f);}
  public static <A> boolean contains(Collection<A> c,Filterer<A> f) {return contains(c==null?null:c.iterator(),f);}
  /**
   * Stops at the first element the filter accepts; a null iterator counts as no match.
   */
  public static <A> boolean contains(Iterator<A> it,Filterer<A> f)
  {
    if (it==null) return false;
    while(it.hasNext())
    {
      A a=it.next();
      if (f.filter(a)) return true;
    }
    return false;
  }

  public static <A> A filterOne(A[] as,Filterer<A> f){return first(filter(as,f));}
  public static Vector<Integer> filterIndex(Collection c,String sflt) {return filterIndex(c,new ReflectedObject(sflt));}
  /**
   * Returns positions of elements whose reflected value is Boolean true; positions count every
   * element, and a non-null value that is not a Boolean throws ClassCastException.
   */
  public static Vector<Integer> filterIndex(Collection c,ReflectedObject fltname)
  {
    Vector res=new Vector();
    if (c==null) return res;
    int idx=0;
    for(Object o:c)
    {
      Object b=fltname.get(o);
      if (b!=null && (Boolean)b) res.add(idx);
      ++idx;
    }
    return res;
  }

  public static <A> Vector<Integer> filterIndex(A[] c,Filterer<A> match){return filterIndex(c==null?null:new CollectionIterator<A>(c),match);}
  /**
   * Same positions but tested by a Filterer; for ["a","bb","c"] with a length-one test the result
   * is [0,2].
   */
  public static <A> Vector<Integer> filterIndex(Iterator<A> c,Filterer<A> match)
  {
    Vector<Integer> res=new Vector();
    int idx=0;
    while(c.hasNext())
    {
      A a=c.next();
      if (match.filter(a)) res.add(idx);
      ++idx;
    }
    return res;
  }
  public static <A> Vector<Integer> filterIndex(Collection<A> c,Filterer<A> match){return filterIndex(c==null?null:c.iterator(),match);}

  public static <A> Vector<A> filter(A[] c,Filterer<A> match){return filter(c==null?null:new CollectionIterator<A>(c),match);}
  public static <A> Vector<A> filter(Collection<A> c,Filterer<A> match){return filter(c==null?null:c.iterator(),match);}
  /**
   * Builds the filtered Vector only to count it; a null collection gives 0.
   */
  public static <A> int filteredSize(Collection<A> c,Filterer<A> f){return c==null?0:filter(c.iterator(),f).size();}
  public static <A> int filteredSize(Iterator<A> it,Filterer<A> f){return filter(it,f).size();}
  public static <A> A filterOne(Collection<A> c,Filterer<A> f){return first(filter(c,f));}
  public static <A> A filterOne(Iterator<A> c,Filterer<A> f){return first(filter(c,f));}

  /**
   * Adds accepted elements to res and returns res itself; a null iterator leaves res unchanged.
   */
  public static<A,C2 extends Collection<A>>  C2 filterTo(Iterator<A> c,Filterer<A> match,C2 res)
  {
    if (c==null) return res;
    while(c.hasNext())
    {
      A a=c.next();
      if (!match.filter(a)) continue;
      res.add(a);
    }
    return res;
  }

  /**
   * Lazy filtering view. The constructor and every next() run skip, so the head of the wrapped
   * PeakableIterator is always an accepted element or nothing, which lets hasNext simply delegate.
   */
  static class FilterIterator<A> implements Iterator<A>
  {
    PeakableIterator<A> it;
    Filterer<A> filterer;
    /**
     * Count of rejected elements passed over so far.
     */
    int nskipped=0;
    FilterIterator(Iterator<A> it, Filterer<A> filter)
    {
      this.it=new PeakableIterator(it);
      this.filterer=filter;
      skip();
    }
    /**
     * Looks at the head with peak and consumes it with next only when the filter rejects it,
     * stopping at the first accepted element.
     */
    void skip()
    {
      while(it.hasNext())
      {
        A a=it.peak();
        if (filterer.filter(a))  break;
        it.next();
        ++nskipped;
      }
    }
    @Override public boolean hasNext(){return it.hasNext();}
    /**
     * Returns the current accepted head, then advances to the next accepted one; remove is not
     * overridden, so Iterator's default applies, which throws UnsupportedOperationException.
     */
    @Override public A next(){A a=it.next(); skip(); return a;}
  }
  /**
   * Supplies the sort key that sortBy orders elements by.
   */
  public static interface SortableGetter<A>
  {
    Comparable get(A elem);
  }
  public static <A> Iterator<A> filterIterator(Iterator<A> c,Filterer<A> match)
  {
    return new FilterIterator(c,match);
  }

  public static <A> Vector<A> filter(Iterator<A> c,Filterer<A> match){return filterTo(c,match,new Vector<A>());}
  public static <A> HashSet<A> filterToSet(Iterator<A> c,Filterer<A> match){return filterTo(c,match,new HashSet<A>());}
  public static <A> HashSet<A> filterToSet(Collection<A> c,Filterer<A> match){return filterToSet(c==null?null:c.iterator(),match);}

  /**
   * Keeps elements whose reflected value is Boolean true; a null value counts as false.
   */
  public static Vector filter(Collection c,ReflectedObject fltname)
  {
    Vector res=new Vector();
    if (c==null) return res;
    for(Object o:c)
    {
      Object b=fltname.get(o);
      if (b!=null && (Boolean)b) res.add(o);
    }
    return res;
  }
  public static Vector filter(Collection c,String sflt) {return filter(c,new ReflectedObject(sflt));}
  /**
   * Returns the reflected values themselves, sorted by natural order, not the objects they came
   * from.
   */
  public static Vector<Object> getSortedObjects(Vector c,String sorter)
  {
    ReflectedObject ro=new ReflectedObject(sorter);
    Vector<Object> res=new Vector<Object>();
    for(Object o:c)
      res.add(ro.get(o));
    Collections.sort((Vector)res);
    return res;
  }
  /**
   * Returns the largest reflected value, not the element that holds it.
   */
  public static Object max(Vector c,String sorter)
  {
    Vector<Object> res=getSortedObjects(c,sorter);
    if (c.size()==0) return null;
    return res.get(res.size()-1);
  }
  /**
   * Returns the smallest reflected value, not the element that holds it.
   */
  public static Object min(Vector c,String sorter)
  {
    Vector<Object> res=getSortedObjects(c,sorter);
    if (c.size()==0) return null;
    return res.get(0);
  }
  // null elements and elements with a null key are placed first, unsorted
  public static <A> void sortBy(Vector<A> data,SortableGetter<A> acc,boolean accending)
  {
    // Each element is paired with its key so Collections.sort can order them; the resulting order
    // comes from Pair's comparison.
    Vector<Pair<Comparable,A>> sort=new Vector();
    Vector<A> null_values=new Vector();
    for(A o:data)
    {
      if (o==null) {null_values.add(o); continue;}
      Comparable value=acc.get(o);
      if (value==null)
        null_values.add(o);
      else
        sort.add(new Pair<Comparable,A>(value,o));
    }
    Collections.sort(sort);
    // The vector is refilled in place: the null group first, then the sorted elements; reversing
    // for descending order then moves the null group to the end.
    data.clear();
    data.addAll(null_values);
    for(Pair<Comparable,A> p:sort) data.add(p.getSecond());
    if (!accending)
      Collections.reverse(data);
  }
  /**
   * Same algorithm as the SortableGetter overload, with the key read through a ReflectedObject.
   */
  static public void sortBy(Vector data,ReflectedObject acc,boolean accending)
  {
    Vector sort=new Vector();
    Vector null_values=new Vector();
    for(Object o:data)
    {
      if (o==null) {null_values.add(o); continue;}
      Object value=acc.get(o);
      if (value==null)
        null_values.add(o);
      else
        sort.add(new Pair(value,o));
    }
    Collections.sort(sort);
    data.clear();
    data.addAll(null_values);
    for(Object p:sort) data.add(((Pair)p).getSecond());
    if (!accending)
      Collections.reverse(data);
  }
  static public void sortBy(Vector data,String method,boolean accending)
  {
    sortBy(data,new ReflectedObject(method),accending);
  }

  /**
   * Defaults to ascending order.
   */
  static public void sortBy(Vector data,String method)
  {
    sortBy(data,method,true);
  }

  /**
   * Table schema plus its rows: a column name resolves to an index through field2value and to an
   * accessor through getters, and the arrays indexed by column are rebuilt by updateHeaders.
   */
  static public class ObjectGetterHeader<A>
  {
    /**
     * Column names by index; indexes no field uses stay null. Filled by updateHeaders and shared
     * with clones.
     */
    public String[] headers=null;
    /**
     * Rows in creation order; each row's idx is its position here.
     */
    Vector<ObjectGetter<A>> data=new Vector();
    /**
     * Accessor per column index, filled by updateHeaders and used by index reads on rows that wrap
     * an object.
     */
    ReflectedObject[] _getter_vec=null;
    /**
     * Accessor per column name; named reads on rows that wrap an object go through this map.
     */
    HashMap<String,ReflectedObject> getters=new HashMap();
    /**
     * Column name to column index; gotHeader and named reads on Vector rows use it.
     */
    HashMap<String,Integer> field2value=new HashMap();
    /**
     * Cached isNumericHeader answer per column; null means not yet computed. updateHeaders
     * replaces it with a fresh, empty array.
     */
    Boolean[] is_number=null;

    /**
     * Rebuilds headers and _getter_vec from field2value: after sorting, the last pair's index plus
     * one sets the array size, so indexes 0, 1 and 4 give length 5 with slots 2 and 3 left null.
     * At least one field must exist, and the numeric cache is reset.
     */
    public void updateHeaders()
    {
      Vector vec=Pair.convert_reverse(field2value);
      Collections.sort(vec);
      headers=new String[(Integer)(((Pair)(vec.get(vec.size()-1))).getFirst())+1];
      _getter_vec=new ReflectedObject[headers.length];
      is_number=new Boolean[headers.length];
      for(Pair p:(Vector<Pair>)vec)
      {
        headers[(Integer)p.getFirst()]=(String)p.getSecond();
        ReflectedObject acc=getters.get(p.getSecond());
        _getter_vec[(Integer)p.getFirst()]=acc;
      }
    }
    /**
     * An unknown name yields a null index, which throws when unboxed to int.
     */
    public boolean isNumericHeader(String name)
    {
      return isNumericHeader(field2value.get(name));
    }
    /**
     * Answers from the cache when set. Otherwise scans the column in every row: it is numeric only
     * if some row has a non-null value and every non-null value is a Number, so [1, null, 2.5]
     * gives true, [null, null] false and ["a", 1] false. is_number must already be sized by
     * updateHeaders.
     */
    public boolean isNumericHeader(int index)
    {
      if (is_number[index]!=null) return is_number[index];
      boolean res=true;
      boolean unset=true;
      for(int i=0;i<data.size();++i)
      {
        Object o=data.get(i).get(index);
        if (o!=null)
        {
          unset=false;
          if (!(o instanceof Number)){res=false; break;}
        }
      }
      res=!unset && res;
      is_number[index]=res;
      return res;
    }
    /**
     * Copies the name and accessor maps and the numeric cache; the headers array is shared,
     * _getter_vec is not copied, and with clonedata the same row objects are added, still pointing
     * at the original header.
     */
    public ObjectGetterHeader clone(boolean clonedata)
    {
      ObjectGetterHeader<A> res=new ObjectGetterHeader();
      res.headers=headers;
      res.getters.putAll(getters);
      res.field2value.putAll(field2value);
      res.is_number=is_number==null?null:(Boolean[])is_number.clone();
      if (clonedata)
        res.data.addAll(data);
      return res;
    }

    public HashMap<String,ReflectedObject> getGetters(){return getters;}
    /**
     * Appends one new column to every existing row, in row order, so addon_info must have one
     * entry per row. The new column index is taken from the last row's cell count, so all rows
     * must have the same length. With no rows the column comes after the header's last one.
     */
    public ReflectedObject addData(String fieldName,ReflectedObject fx,Vector addon_info)
    {
      if (addon_info.size()!=data.size()) throw new RuntimeException("data sizes dont match!");
      int idx=field2value.isEmpty()?0:Collections.max(field2value.values())+1;
      for(int i=0;i<addon_info.size();++i)
      {
        ObjectGetter<A> data=this.data.get(i);
        idx=data.data.size();
        Object o=addon_info.get(i);
        if (fx!=null)
          o=fx.get(o);
        data.data.add(o);
      }
      field2value.put(fieldName,idx);
      // The returned accessor is built from the name "get" and the new column index, the same form
      // addField(String,Integer) uses.
      ReflectedObject ggetter=new ReflectedObject("get",idx);
      getters.put(fieldName,ggetter);
      // Refreshes headers so index reads, getData and toString see the new column.
      updateHeaders();
      return ggetter;
    }
    public ReflectedObject addData(final String fieldName,Vector<Object> addon_info)
    {
      return addData(fieldName,(ReflectedObject)null,addon_info);
    }

    /**
     * Throws with the list of known names rather than returning null.
     */
    public ReflectedObject getFieldInfo(String field)
    {
      ReflectedObject accessor=getters.get(field);
      if (accessor==null) throw new RuntimeException("cannot get header named: "+field+" known header names are: "+getters.keySet());
      return accessor;
    }
    /**
     * idx is a row position in data, not a column index.
     */
    public Object getFieldValue(String field,int idx)
    {
      ReflectedObject rfl=getFieldInfo(field);
      return rfl.get(data.get(idx));
    }
    public HashMap<String,ReflectedObject> getFieldInfos()
    {
      return getters;
    }

    // init
    public ReflectedObject addField(String field,ReflectedObject access)
    {
      // The index is the number of accessors already registered, so columns added this way are
      // numbered in call order. Neither addField overload calls updateHeaders, so call it before
      // reading wrapped rows by index or listing headers.
      int idx=getters.size();
      field2value.put(field,idx);
      getters.put(field,access);
      return access;
    }
    public ReflectedObject addField(String field,Integer access)
    {
      // Uses the given column index directly, with an accessor built from the name "get" and that
      // index.
      field2value.put(field,access);
      ReflectedObject acc=new ReflectedObject("get",access);
      getters.put(field,acc);
      return acc;
    }
    // eval
    public TestExpression getExpression(String e)
    {
      // The expression is built over the header's accessor map.
      return new TestExpression(e,getters);
    }
    /**
     * The row keeps no cell Vector, so every read goes through the header's accessors applied to
     * d.
     */
    public ObjectGetter<A> addData(A d)
    {
      ObjectGetter<A> res=new ObjectGetter();
      res.header=this;
      res.idx=data.size();
      res.setInData(d);
      data.add(res);
      return res;
    }
    /**
     * A row with an empty cell Vector, filled by add in column order.
     */
    public ObjectGetter<A> addData()
    {
      ObjectGetter<A> res=new ObjectGetter();
      res.data=new Vector();
      res.header=this;
      res.idx=data.size();
      data.add(res);
      return res;
    }

    public ObjectGetter<A> getData(int idx){return data.get(idx);}
    public int getNumData(){return data.size();}
    public Vector<ObjectGetter<A>> getAllData(){return data;}
    public Vector<Iterator<Object>> classify(String expr,Collection<ObjectGetter> classify_from)
    {
      TestExpression e=getExpression(expr);
      for(ObjectGetter<A> dat:classify_from)
      {
        Object res=e.eval(dat);
        System.out.println(dat+" => "+res);
      }
      return null;
    }
    /**
     * Keeps rows, in creation order, that the TestExpression's filter accepts.
     */
    public Vector<ObjectGetter> filter(String expr)
    {
      TestExpression filter=getExpression(expr);
      Vector res=new Vector();
      for(ObjectGetter<A> dat:data)
      {
        if (!filter.filter(dat)) continue;
        res.add(dat);
      }
      return res;
    }
  }
  public static interface IndexMapper<A> extends MapGetter<Integer,A>{}
  public ObjectGetterHeader getHeader(){return header;}
  /**
   * A new header with no fields or rows.
   */
  static public ObjectGetterHeader createHeader(){return new ObjectGetterHeader<>();}

  /**
   * Cells of a Vector row; null for a row that wraps an object.
   */
  Vector data=null;
  /**
   * Object wrapped by rows built with addData(A); read through header accessors while data is
   * null.
   */
  A _in_data=null;
  public Vector getDataVector(){return data;}
  public void setInData(A d){_in_data=d;}
  public A getInData(){return _in_data==null?null:_in_data;}
  /**
   * Appends the next cell, creating the Vector on first use; on a row that wrapped an object this
   * switches every later read to the Vector.
   */
  public void add(Object o)
  {
    if (data==null) data=new Vector();
    data.add(o);
  }
  /**
   * Vector rows read the cell directly; wrapped rows use the accessor at that index in
   * _getter_vec, which is filled only by updateHeaders.
   */
  public Object get(Integer idx)
  {
    if (data==null)
      return header._getter_vec[idx].get(_in_data);
    else
      return data.get(idx);
  }
  public Boolean getBoolean(String field){return (Boolean)get(field);}
  public java.io.File getPath(String field){return getPath(field,null);}
  /**
   * Resolves the cell's string form against parent when one is given.
   */
  public java.io.File getPath(String field,java.io.File parent){String res=getString(field); return parent==null?new java.io.File(res):new File(parent,res);}
  /**
   * Converts with string concatenation, so 5 becomes "5"; a null cell stays null.
   */
  public String getString(String field){return get(field)==null?null:(""+get(field));}
  /**
   * def is used only when the column name is unknown; a known column with a null cell still gives
   * null.
   */
  public String getString(String field,String def){return !gotHeader(field)?def:getString(field);}
  /**
   * Plain cast, so a Double or String cell throws ClassCastException.
   */
  public Integer getInt(String field){return (Integer)get(field);}
  /**
   * Goes through the string form, so a cell of 12 or "12" both give 12L.
   */
  public Long getLong(String field){return Long.parseLong(getString(field));}
  public Boolean getBoolean(String field,Boolean def){return !gotHeader(field)?def:getBoolean(field);}
  public Integer getInt(String field,Integer def){return !gotHeader(field)?def:getInt(field);}
  public Double getDouble(String field,Double def){return !gotHeader(field)?def:getDouble(field);}
  /**
   * Numbers are widened, strings parsed, null passes through, anything else throws
   * FRuntimeException.
   */
  public Double getDouble(String field)
  {
    Object o=get(field);
    if (o instanceof Number) return ((Number)o).doubleValue();
    if (o instanceof String){return Double.parseDouble((String)o);}
    if (o==null) return null;
    throw new FRuntimeException("%s is not a double >%s<",field,o);
  }
  /**
   * Same lookup as the Integer overload.
   */
  public Object get(int idx)
  {
    if (data==null)
      return header._getter_vec[idx].get(_in_data);
    else
      return data.get(idx);
  }
  /**
   * Works only on Vector rows, and the index must already exist in data.
   */
  public void set(int idx,Object val)
  {
    data.set(idx,val);
  }
  /**
   * Checks the header's name index, not whether this row has a cell at that position.
   */
  public boolean gotHeader(String field)
  {
    return null!=header.field2value.get(field);
  }
  /**
   * Vector rows check the name and throw FRuntimeException for an unknown one; wrapped rows look
   * the accessor up in getters, so an unknown name there fails on the missing accessor.
   */
  public Object get(String field)
  {
    if (data!=null)
    {
      if (!gotHeader(field)) throw new FRuntimeException("unknown header: %s",field);
      return data.get(header.field2value.get(field));
    }
    else
    {
      return header.getters.get(field).get(_in_data);
    }
  }
  /**
   * One entry per name in headers, so updateHeaders must have run first.
   */
  public Map<String,Object> getData()
  {
    Map<String,Object> res=new HashMap<String, Object>();
    for(String header:this.header.headers)
      res.put(header, get(header));
    return res;
  }
  public static <A> Vector<A> buildVector(Iterator<A> it)
  {
    Vector<A> res=new Vector<A>();
    while(it.hasNext()) res.add(it.next());
    return res;
  }
  public static <A> Vector<A> buildVector(A... a)
  {
    Vector<A> res=new Vector<A>();
    for(A aa:a) res.add(aa);
    return res;
  }
  /**
   * Vector rows report their own cell count; wrapped rows report the header width.
   */
  public int getDataLength(){return data!=null?data.size():header.headers.length;}

  // utils for counting and collecting data
  static public <A,B,C> HashMap<A,HashMap<B,C>> update(HashMap<A,HashMap<B,C>> map,A key,B subkey,C val)
  {
    // Creates the inner map for key on first use; an existing subkey's value is replaced.
    HashMap<B,C> data=map.get(key);
    if (data==null){ map.put(key,data=new HashMap<B,C>()); }
    data.put(subkey,val);
    return map;
  }
  /**
   * Defaults to the unsynchronized path.
   */
  static public <A,B> HashMap<A,HashSet<B>> update(HashMap<A,HashSet<B>> map,A key,B value){return update(map,key,value,false);}
  /**
   * With sync the map is locked around both the lookup and the insert, so only one set is created
   * per key.
   */
  static public <A,B> HashMap<A,HashSet<B>> update(HashMap<A,HashSet<B>> map,A key,B value,boolean sync)
  {
    HashSet<B> data;
    if (sync) synchronized(map){ data=map.get(key); if (data==null) map.put(key,data=new HashSet<B>()); }
    else
    {
      data=map.get(key);
      if (data==null) map.put(key,data=new HashSet<B>());
    }
    if (sync) synchronized(data){data.add(value);}
    else data.add(value);
    return map;
  }
  static public <A,B> HashMap<A,Vector<B>> updateV(HashMap<A,Vector<B>> map,A key,B value){return updateV(map,key,value,false);}
  /**
   * Same pattern as the set version, but the Vector values keep duplicates and insertion order.
   */
  static public <A,B> HashMap<A,Vector<B>> updateV(HashMap<A,Vector<B>> map,A key,B value,boolean sync)
  {
    Vector<B> data;
    if (sync) synchronized(map){ data=map.get(key); if (data==null) map.put(key,data=new Vector<B>()); }
    else
    {
      data=map.get(key);
      if (data==null) map.put(key,data=new Vector<B>());
    }
    if (sync) synchronized(data){data.add(value);}
    else data.add(value);
    return map;
  }
  /**
   * Adds each non-null collection into to, in argument order, and returns to itself.
   */
  static public <A,C extends Collection<A>> C merge(C to,Collection<A>... comp)
  {
    for(Collection<A> c:comp)
    {
      if (c==null) continue;
      to.addAll(c);
    }
    return to;
  }
  static public <A> Vector<A> mergeToVector(Collection<A>... comp){return merge(new Vector<A>(),comp);}
  static public <A> HashSet<A> mergeToSet(Collection<A>... comp){return merge(new HashSet<A>(),comp);}

  public static int csize(Collection c){return csize(c,0);}
  public static int csize(Collection c,Integer def){return c==null?def:c.size();}
  /**
   * Counts by consuming the iterator, which is exhausted afterwards; null counts as 0.
   */
  public static int csize(Iterator it)
  {
    if (it==null) return 0;
    int size=0;
    while(it.hasNext())
    {
      it.next(); ++size;
    }
    return size;
  }
  public String toString(){return getInfos();}
  /**
   * Builds "name=value" items separated by single spaces in headers order, such as "a=1 b=x";
   * headers must be filled.
   */
  public String getInfos()
  {
    StringBuffer sb=new StringBuffer();
    for(String header:this.header.headers)
    {
      if (sb.length()>0) sb.append(" ");
      sb.append(String.format("%s=%s",header,get(header)));
    }
    return sb.toString();
  }
  public static <A> A first(A... data){return (data==null || data.length==0)?null:data[0];}
  /**
   * Takes and consumes the first element; a null or empty iterator gives null.
   */
  public static <A> A first(Iterator<A> it){return (it==null || !it.hasNext())?null:it.next();}
  public static <A> A first(Collection<A> c){return (c==null || c.size()==0)?null:first(c.iterator());}
  /**
   * A null collection gives a SingleIterator built on null rather than an empty iterator.
   */
  public static <A> Iterator<A> getIterator(Collection<A> c){if (c==null) return new SingleIterator<A>(null); return c.iterator(); }
  public static <A> Iterator<A> getIterator(A... a){return new CollectionIterator<A>(a);}
  /**
   * Compares with ==, so an equal but distinct object does not match: two separate new String("a")
   * objects are not found.
   */
  public static <A> boolean containsElem(Iterator<A> it,A o)
  {
    if (it==null) return false;
    while(it.hasNext()){ A a=it.next(); if (a==o) return true; }
    return false;
  }
  public static <A> Vector<A> mapIndex(int n,IndexMapper<A> m){return mapIndex(0,n,m);}
  /**
   * Runs o once for each int from IteratorUtils.getIntIterator(0,n).
   */
  public static <A> void applyIndex(int n,ObjectGetter.Applyer<Integer> o){apply(IteratorUtils.getIntIterator(0,n),(int_n)->o.apply(int_n));}
  public static <A> Vector<A> mapIndex(Iterator<Integer> it,IndexMapper<A> m){return (map(it,m));}
  public static <A> Vector<A> mapIndex(Collection<Integer> it,IndexMapper<A> m){return (map(it==null?null:it.iterator(),m));}
  public static <A> Vector<A> mapIndex(int[] n,IndexMapper<A> m){return (mapIndex(CollectionIterator.getIterator(n),m));}
  public static <A> Vector<A> mapIndex(int start,int end,IndexMapper<A> m){return (mapIndex(IteratorUtils.getIntIterator(start,end),m));}
  /**
   * Calls the creator once per index; the index value itself is ignored.
   */
  public static <A> Vector<A> initializeN(int n,Creator<A> m){return mapIndex(IteratorUtils.getIntIterator(0,n),(idx)->m.create());}
  /**
   * Defaults to ascending order.
   */
  static public <A extends Comparable,B> Vector<B> sort(Vector<B> vec,MapGetter<B,A> acc){return sort(vec,acc,false);}
  static public <A extends Comparable,B> Vector<B> sort(Set<B> vec,MapGetter<B,A> acc,boolean descending){return sort(toVector(vec),acc,descending);}
  /**
   * Pairs each key with its position, sorts the pairs by key with the stable Collections.sort and
   * reads elements back by position, so elements with equal keys keep their input order;
   * descending reverses the result, ties included. The input Vector is not reordered.
   */
  static public <A extends Comparable,B> Vector<B> sort(Vector<B> vec,MapGetter<B,A> acc,boolean descending)
  {
    Vector<Pair<A,Integer>> idx2field=mapIndex(vec.size(),(idx)->Pair.create((A)acc.get(vec.get(idx)),idx));
    Collections.sort(idx2field,(p1,p2)->p1.getFirst().compareTo(p2.getFirst()));
    Vector<B> res=map(idx2field,(p)->vec.get(p.getSecond()));
    if (!descending) return res;
    Collections.reverse(res);
    return res;
  }
  /**
   * Keeps data[i] wherever sel[i] is not 0, so [a,b,c] with [1,0,2] gives [a,c]; only the first
   * sel.size() elements of data are considered.
   */
  public static <A> Vector<A> select(Vector<A> data,Vector<Integer> sel)
  {
    Vector<A> res=new Vector();
    for(int i=0;i<sel.size();++i)
    {
      if (sel.get(i)==0) continue;
      res.add(data.get(i));
    }
    return res;
  }
  /**
   * With selfprune each unordered pair of distinct positions appears once, so 3 elements give 3
   * pairs; without it every ordered combination, including an element with itself, is produced, so
   * 3 elements give 9.
   */
  public static <A> Vector<UPair<A>> getPairs(Vector<A> vec,boolean selfprune)
  {
    Vector<UPair<A>> res=new Vector();
    for(int i=0;i<vec.size();++i)
    for(int j=selfprune?i+1:0;j<vec.size();++j)
     res.add(UPair.createU(vec.get(i),vec.get(j)));
    return res;
  }
  /**
   * Cross product in vec1-major order, giving vec1.size() times vec2.size() pairs.
   */
  public static <A> Vector<UPair<A>> getPairs(Vector<A> vec1,Vector<A> vec2)
  {
    Vector<UPair<A>> res=new Vector();
    for(int i=0;i<vec1.size();++i)
    for(int j=0;j<vec2.size();++j)
     res.add(UPair.createU(vec1.get(i),vec2.get(j)));
    return res;
  }

}
