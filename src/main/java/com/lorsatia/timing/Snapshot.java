package com.lorsatia.timing;

/**
 * What a {@link Timer} has counted at one moment; its toString() reports it.
 */
public interface Snapshot {
}
