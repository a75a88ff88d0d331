package com.lorsatia.core;

/**
 * Identifies one of the three places of a comparison pipeline: its two inputs and its result.
 */
public enum PipelineIOIdentifier {
  INPUT_A, INPUT_B, RESULT
}
