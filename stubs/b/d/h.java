package b.d;

import java.util.HashMap;

/**
 * Stand-in for the map class that SpUtils imports under a shortened library name, which no
 * registry serves: a plain java.util.HashMap.
 */
public class h<K, V> extends HashMap<K, V> {
}
