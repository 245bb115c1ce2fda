/*
 * Tests of the Excel export that every report writes through: ExcelWriter's cells and rows and
 * the percent form of a Rate.
 */
package com.velmeria.esales.connector.report;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class ReportTest {
  @Test
  void excelCellsAreSeparatedQuotedOnlyWhenNeededAndRowsEndInCrLf() {
    StringWriter out = new StringWriter();
    ExcelWriter w = new ExcelWriter(out);
    w.cell("plain").cell("a;b").cell("say \"hi\"").cell("two\nlines").cell((Object) null).nextRow();
    w.cell(3).cell(new Rate(0.5)).cell(Rate.NaN()).nextRow().flush();
    assertEquals("plain;\"a;b\";\"say \"\"hi\"\"\";\"two\nlines\";\r\n3;50.00 %;\r\n", out.toString());
  }

  @Test
  void ratesPrintAsPercentOrPerMilleWithTheGivenDecimals() {
    Rate rate = new Rate(0.12345);
    assertEquals("12.3 %", rate.percent(1));
    assertEquals("12.35 %", rate.toString());
    assertEquals("123 \u2030", rate.perMille(0));
    assertEquals("NaN", Rate.NaN().percent(2));
  }
}
