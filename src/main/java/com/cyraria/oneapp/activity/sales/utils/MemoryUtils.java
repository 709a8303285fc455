package com.cyraria.oneapp.activity.sales.utils;

/**
 * Memory housekeeping for the sales pages. Swapping the PIN keypad type drops a whole key layout
 * with its pictures, so the page asks for a collection right after the swap.
 */
public class MemoryUtils {

    /**
     * Holds only a static helper, so the private constructor keeps the class from being
     * instantiated.
     */
    private MemoryUtils() {
    }

    /**
     * Asks the runtime to reclaim unreachable objects now. It is only a hint: the call returns at
     * once and the runtime decides when and how much to collect.
     */
    public static void triggerGarbageCollection() {
        Runtime.getRuntime().gc();
    }
}
