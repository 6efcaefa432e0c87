package com.pelnerio.norlevan.android.vcard.pool;

import java.lang.reflect.Array;

public class ArrayPool
{
  private static final Object[] EMPTY = new Object[0];

  /**
   * A slot table without chaining: a new type simply replaces whatever the slot holds.
   */
  private static final int NUM_LISTS = 73;

  private static final Object[] pool = new Object[NUM_LISTS];

  // Smallest value of the form 2^k - 12 (k from 4 to 31) that is at least the requested size.
  public static int idealCapacity(int size)
  {
    for (int i = 4; i < 32; i++) {
      int capacity = (1 << i) - 12;
      if (size <= capacity) {
        return capacity;
      }
    }
    return size;
  }

  /**
   * For 10 elements: 40 rounds up to 52, and 52/2 gives 26.
   */
  public static int idealCapacityOf2(int size) {
    return idealCapacity(size * 2) / 2;
  }

  /**
   * For 10 elements: 40 rounds up to 52, and 52/4 gives 13.
   */
  public static int idealCapacityOf4(int size) {
    return idealCapacity(size * 4) / 4;
  }

  // Returns a shared empty array of the given component type, cached by the class's identity hash.
  public static <T> T[] obtainArray(Class<T> kind)
  {
    if (kind == Object.class) {
      return (T[]) EMPTY;
    }
    // Masking the sign bit keeps the index non-negative.
    int index = (System.identityHashCode(kind) / 8 & 0x7FFFFFFF) % NUM_LISTS;
    Object cached = pool[index];
    // Two types that land on one slot keep evicting each other, so a fresh empty array may be
    // returned.
    if ((cached == null) || (cached.getClass().getComponentType() != kind))
    {
      cached = Array.newInstance(kind, 0);
      pool[index] = cached;
    }
    return (T[]) cached;
  }
}
