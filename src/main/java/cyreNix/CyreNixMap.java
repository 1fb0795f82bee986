package cyreNix;

/**
 * An ordered map whose nodes carry an augmentation computed by a MapAugmentation. So far only its
 * node type, Entry, is used.
 */
public class CyreNixMap
{
    /**
     * A node of the map: a key and its value.
     */
    public static class Entry<K,V>
    {
        /**
         * key and value are package-private and have no setters, so only code in package cyreNix
         * can change them.
         */
        K key;
        V value;

        public Entry(K key, V value)
        {
            this.key=key;
            this.value=value;
        }

        public K getKey()
        {
            return key;
        }

        public V getValue()
        {
            return value;
        }
    }
}
