package com.lorsatia.cores9api.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class TableAndMathMLConfigTest {

  @Test
  public void beansStartFromTheDefaultsAndGiveBackTheirSettings() {
    CalsTableConfiguration cals = new CalsTableConfiguration();
    assertEquals(InvalidTableBehaviour.getInvalidTableBehaviour(null), cals.getInvalidTableBehaviour());
    assertEquals(WarningReportMode.getWarningReportMode(null), cals.getWarningReportMode());
    assertEquals(ValidationLevel.getValidationLevel(null), cals.getValidationLevel());
    cals.setValidationLevel(ValidationLevel.getValidationLevel("STRICT"));
    cals.setProcessTables(false);
    assertEquals(ValidationLevel.STRICT, cals.getValidationLevel());
    assertFalse(cals.isProcessTables());

    HtmlTableConfiguration html = new HtmlTableConfiguration();
    html.setInvalidTableBehaviour(InvalidTableBehaviour.getInvalidTableBehaviour("FAIL"));
    html.setNormalizeTable(false);
    assertEquals(InvalidTableBehaviour.FAIL, html.getInvalidTableBehaviour());
    assertFalse(html.isNormalizeTable());

    MathMLConfig mathML = new MathMLConfig();
    assertEquals(MathMLGranularity.getMathMLGranularity(null), mathML.getMathMLGranularity());
    mathML.setMathMLGranularity(MathMLGranularity.getMathMLGranularity("DETAILED"));
    assertEquals(MathMLGranularity.DETAILED, mathML.getMathMLGranularity());

    assertThrows(IllegalArgumentException.class, () -> WarningReportMode.getWarningReportMode("loud"));
  }
}
