// Stand-in for IndexedHashMap of com.privenex.taflib, the maker's helper library (not served): a map in insertion order.
package com.privenex.taflib.types;

import java.util.LinkedHashMap;

public class IndexedHashMap<K, V> extends LinkedHashMap<K, V>
{
}
