package com.lorsatia.cores9api;

import java.util.NoSuchElementException;

/**
 * Where in a pipeline something happened: one of its inputs or its result, or a step nested
 * below one of those.
 */
public interface PipelineLocationEntry {

  /**
   * @return the entry that this one is nested in, or null for an input or the result
   */
  PipelineLocationEntry getParent();

  /**
   * @return this entry's position within its parent
   * @throws NoSuchElementException for an entry that has no parent
   */
  int getPosition() throws NoSuchElementException;

  /**
   * @return how deeply this entry is nested: 1 for an input or the result
   */
  int getDepth();

  /**
   * @return the entry's name
   */
  String getName();

  /**
   * @return where the step at this entry was defined, or null
   */
  String getSource();
}
