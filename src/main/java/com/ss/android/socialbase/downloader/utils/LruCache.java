package com.ss.android.socialbase.downloader.utils;

import java.util.LinkedHashMap;

/**
 * Size-bounded LinkedHashMap; the put that pushes size past mMaxSize drops the eldest entry.
 */
public class LruCache<K, T> extends LinkedHashMap<K, T> {
   private static final int DEFAULT_SIZE = 4;
   private int mMaxSize;

   public LruCache() {
      // Default holds at most 4 entries, in access order.
      this(4, 4);
   }

   public LruCache(int initCapacity, int maxSize) {
      this(initCapacity, maxSize, true);
   }

   public LruCache(int initCapacity, int maxSize, boolean accessOrder) {
      // With accessOrder true, a get moves the entry to the end, so the least recently used entry
      // goes first; with false, the oldest inserted goes first.
      super(initCapacity, 0.75F, accessOrder);
      this.setMaxSize(maxSize);
   }

   /**
    * Lowering the limit does not shrink the map at once; each later insertion removes at most one
    * entry.
    */
   public void setMaxSize(int maxSize) {
      this.mMaxSize = maxSize;
   }

   @Override
   protected boolean removeEldestEntry(java.util.Map.Entry<K, T> eldest) {
      // With mMaxSize 4, the fifth distinct put removes one entry, leaving 4. With 0 or less, each
      // new entry is removed right after insertion.
      return this.size() > this.mMaxSize;
   }
}
