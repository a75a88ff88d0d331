/*
 * Holds a key-to-integer-set map and an integer set for each side, plus a weight for each pair of
 * integers; every field is final, set only through its private constructor, and exposed by no
 * member.
 */
package com.lorsatia.changes;

import java.util.Map;
import java.util.Set;

final class PairIndex {
    private final Map<Key, Set<Integer>> leftIndex;
    private final Map<Key, Set<Integer>> rightIndex;
    private final Set<Integer> leftSet;
    private final Set<Integer> rightSet;

    private final Map<Pair<Integer>, Double> weights;

    private PairIndex(Map<Key, Set<Integer>> leftIndex, Map<Key,Set<Integer>> rightIndex, Set<Integer> leftSet, Set<Integer> rightSet,
            Map<Pair<Integer>, Double> weights) {
        this.leftIndex = leftIndex;
        this.rightIndex = rightIndex;
        this.leftSet = leftSet;
        this.rightSet = rightSet;
        this.weights = weights;
    }
}
