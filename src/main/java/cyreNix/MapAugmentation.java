package cyreNix;

/**
 * Computes the per-node augmentation of an CyreNixMap from a node and three partial values.
 */
public interface MapAugmentation<K,A> 
{
    public A computeAugmentation(CyreNixMap.Entry<K,?> node, A a, A b, A c);
    public A init(K key);
}
