/*
 * Holds a set of keys and two sets of integers; it is filled only through its private constructor
 * and exposes none of them.
 */
package com.lorsatia.changes;

import java.util.Set;

final class ItemIndex {
    private final Set<Key> keys;
    private final Set<Integer> firstSet;
    private final Set<Integer> secondSet;

    private ItemIndex(Set<Key> keys, Set<Integer> firstSet, Set<Integer> secondSet) {
        this.keys = keys;
        this.firstSet = firstSet;
        this.secondSet = secondSet;
    }
}
