/*
 * Tests of the Excel export that every report writes through: ExcelWriter's cells and rows, the
 * interval shown in the report's own zone, and the percent form of a Rate.
 */
package com.velmeria.esales.connector.report;

import static org.junit.jupiter.api.Assertions.*;

import com.velmeria.util.xml.XmlScanner;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
  void excelExportShowsTheIntervalInTheReportsZone(@TempDir Path dir) throws Exception {
    // A zone other than the machine's, so a time shown in the machine's zone differs.
    TimeZone zone = TimeZone.getTimeZone(TimeZone.getDefault().getRawOffset() == 9 * 3_600_000 ? "GMT+05:00" : "GMT+09:00");
    ProductTopSellersReport report = ProductTopSellersReport.parse(new XmlScanner("<reply><function><report>"
        + "<time_interval>2014-05-01T10:00/T12:30</time_interval><window_first>1</window_first><window_last>10</window_last>"
        + "<sections/></report></function></reply>"), zone);
    File file = dir.resolve("top.csv").toFile();
    report.exportToExcel(file);
    String csv = Files.readString(file.toPath());
    assertTrue(csv.contains("Time interval;2014-05-01 10:00;2014-05-01 12:30\r\n"), csv);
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
