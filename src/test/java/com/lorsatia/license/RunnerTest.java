package com.lorsatia.license;

import static org.junit.Assert.assertThrows;

import java.io.File;
import org.junit.Test;

public class RunnerTest {

  @Test
  public void refusesWhetherOrNotALicenceFileIsThere() throws Exception {
    File absent = new File("no-such-licence.lic");
    Runner none = new Runner(new ElementKey("feature", absent.getPath(), absent.getName(), 10, 3, ""));
    assertThrows(Context.class, none::execute);

    File present = File.createTempFile("licence", ".lic");
    present.deleteOnExit();
    Runner found = new Runner(new ElementKey("feature", present.getPath(), absent.getName(), 10, 3, ""));
    assertThrows(ValidationException.class, found::execute);
  }
}
