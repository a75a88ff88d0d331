package com.lorsatia.license;

import java.io.File;

/**
 * The product's licence check: looks for the licence that its {@link ElementKey} names.
 * <p>
 * This copy holds no key to verify a licence with, so a licence that is found is refused too.
 */
public class Runner {

  private final ElementKey key;

  public Runner(ElementKey key) {
    this.key = key;
  }

  /**
   * Runs the check; its outcome is the exception it throws.
   *
   * @throws Node a valid licence was found
   * @throws Context no licence was found
   * @throws ValidationException a licence was found and could not be validated
   */
  public void execute() throws Node, Context, ValidationException, ProcessException, Formatter2,
      AttributeValue, ConfigException {
    boolean found = key.fileName != null && new File(key.fileName).isFile()
        || key.resourceName != null && Runner.class.getClassLoader().getResource(key.resourceName) != null;
    if (!found) {
      throw new Context("No licence found for " + key + ": " + key.fileName);
    }
    throw new ValidationException("The licence for " + key + " cannot be validated: no licence key is installed");
  }
}
