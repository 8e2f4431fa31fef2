/*
 * Keeps a bounded map that evicts its eldest entry once size passes mMaxSize. With access order
 * on, get and put move an entry to the end, so the least recently used entry is the one evicted.
 * The remaining methods route the Map default operations to j$.util.Map defaults. Each
 * java.util.function overload converts its argument with the wrapper's convert and calls the j$
 * overload.
 */
package com.ss.android.socialbase.downloader.utils;

import j$.util.Map;
import j$.util.Map$_CC;
import j$.util.function.BiConsumer;
import j$.util.function.BiFunction;
import j$.util.function.Function;

import java.util.LinkedHashMap;

import unnamed.$r8$wrapper$java$util$function$BiConsumer$_V_WRP;
import unnamed.$r8$wrapper$java$util$function$BiFunction$_V_WRP;
import unnamed.$r8$wrapper$java$util$function$Function$_V_WRP;

public class LruCache<K, T> extends LinkedHashMap<K, T> implements Map {
   private static final int DEFAULT_SIZE = 4;
   /**
    * Checked only when an entry is inserted. A value of 0 or less empties the map after every put,
    * because the new entry is itself the eldest.
    */
   private int mMaxSize;

   public LruCache() {
      // Room for 4 entries, initial capacity 4, access order.
      this(DEFAULT_SIZE, DEFAULT_SIZE);
   }

   public LruCache(int initCapacity, int maxSize) {
      this(initCapacity, maxSize, true);
   }

   public LruCache(int initCapacity, int maxSize, boolean accessOrder) {
      // 0.75 is the load factor; passing accessOrder false makes eviction follow insertion order
      // instead.
      super(initCapacity, 0.75F, accessOrder);
      this.setMaxSize(maxSize);
   }

   /**
    * Lowering the limit removes nothing now, and each later put evicts at most one entry. With 4
    * entries and a new limit of 2, the next put still leaves 4.
    */
   public void setMaxSize(int maxSize) {
      this.mMaxSize = maxSize;
   }

   @Override
   protected boolean removeEldestEntry(java.util.Map.Entry<K, T> eldest) {
      // Example with limit 4: putting a fifth key makes size 5, so the eldest is dropped and 4
      // remain.
      return this.size() > this.mMaxSize;
   }

   @Override
   public Object compute(Object key, BiFunction function) {
      return Map$_CC.$default$compute(this, key, function);
   }

   /**
    * Converts the platform function and delegates to the j$ overload, so both overloads behave the
    * same.
    */
   @Override
   public Object compute(Object key, java.util.function.BiFunction function) {
      return compute(key, $r8$wrapper$java$util$function$BiFunction$_V_WRP.convert(function));
   }

   @Override
   public Object computeIfAbsent(Object key, Function function) {
      return Map$_CC.$default$computeIfAbsent(this, key, function);
   }

   @Override
   public Object computeIfAbsent(Object key, java.util.function.Function function) {
      return computeIfAbsent(key, $r8$wrapper$java$util$function$Function$_V_WRP.convert(function));
   }

   @Override
   public Object computeIfPresent(Object key, BiFunction function) {
      return Map$_CC.$default$computeIfPresent(this, key, function);
   }

   @Override
   public Object computeIfPresent(Object key, java.util.function.BiFunction function) {
      return computeIfPresent(key, $r8$wrapper$java$util$function$BiFunction$_V_WRP.convert(function));
   }

   @Override
   public void forEach(BiConsumer consumer) {
      Map$_CC.$default$forEach(this, consumer);
   }

   @Override
   public void forEach(java.util.function.BiConsumer consumer) {
      forEach($r8$wrapper$java$util$function$BiConsumer$_V_WRP.convert(consumer));
   }

   @Override
   public Object getOrDefault(Object key, Object defaultValue) {
      return Map$_CC.$default$getOrDefault(this, key, defaultValue);
   }

   @Override
   public Object merge(Object key, Object value, BiFunction function) {
      return Map$_CC.$default$merge(this, key, value, function);
   }

   @Override
   public Object merge(Object key, Object value, java.util.function.BiFunction function) {
      return merge(key, value, $r8$wrapper$java$util$function$BiFunction$_V_WRP.convert(function));
   }

   @Override
   public Object putIfAbsent(Object key, Object value) {
      return Map$_CC.$default$putIfAbsent(this, key, value);
   }

   @Override
   public boolean remove(Object key, Object value) {
      return Map$_CC.$default$remove(this, key, value);
   }

   @Override
   public Object replace(Object key, Object value) {
      return Map$_CC.$default$replace(this, key, value);
   }

   @Override
   public boolean replace(Object key, Object oldValue, Object newValue) {
      return Map$_CC.$default$replace(this, key, oldValue, newValue);
   }

   @Override
   public void replaceAll(BiFunction function) {
      Map$_CC.$default$replaceAll(this, function);
   }

   @Override
   public void replaceAll(java.util.function.BiFunction function) {
      replaceAll($r8$wrapper$java$util$function$BiFunction$_V_WRP.convert(function));
   }
}
