package com.lorsatia.framework;

import com.lorsatia.framework.parameters.Parameter;

import java.util.List;
import java.util.Map;

/**
 * A pipeline that a caller can run: its description, the parameters that it takes, and the
 * runners that apply them.
 */
public abstract class Pipeline {

  private final String description;
  private final List<Parameter<?>> parameters;
  private final String group;

  protected Pipeline(String description, List<Parameter<?>> parameters, String group) {
    this.description = description;
    this.parameters = parameters;
    this.group = group;
  }

  public String getDescription() {
    return description;
  }

  public List<Parameter<?>> getParameters() {
    return parameters;
  }

  public String getGroup() {
    return group;
  }

  /**
   * Creates a runner for this pipeline.
   *
   * @param actualParams the values that the caller gives to some of the parameters
   * @return the runner
   */
  public abstract PipelineRunnerBase newRunnerInstance(Map<Parameter<?>, Object> actualParams);
}
