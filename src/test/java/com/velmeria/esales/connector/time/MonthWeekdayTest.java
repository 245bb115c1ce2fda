/*
 * Month and Weekday through the time code that uses them: parsing, quarters, week dates and the
 * calendar conversions.
 */
package com.velmeria.esales.connector.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velmeria.esales.connector.report.TimelineType;

import org.junit.jupiter.api.Test;

class MonthWeekdayTest {

  @Test
  void quarterStartsOnItsFirstMonth() {
    TimeInterval q3 = TimeInterval.quarter(2014, 3);
    assertEquals("2014-07-01", q3.start(TimePoint.UTC).date(TimePoint.UTC).toString());
    assertEquals("2014-10-01", q3.end(TimePoint.UTC).date(TimePoint.UTC).toString());
    assertThrows(IllegalArgumentException.class, () -> TimeInterval.quarter(2014, 5));
  }

  @Test
  void monthNumbersOutsideOneToTwelveAreRefused() {
    assertEquals("2014-12-31", TimePoint.parse("2014-12-31", TimePoint.UTC).date(TimePoint.UTC).toString());
    assertThrows(IllegalArgumentException.class, () -> TimePoint.parse("2014-13-01", TimePoint.UTC));
    assertThrows(IllegalArgumentException.class, () -> TimePoint.parse("2014-00-01", TimePoint.UTC));
  }

  @Test
  void weekDatesRoundTripThroughTheCalendar() {
    // 2014-W05-7 is Sunday 2 February 2014, and Monday of that week is 27 January.
    TimePoint sunday = TimePoint.parse("2014-W05-7", TimePoint.UTC);
    assertEquals("2014-02-02", sunday.date(TimePoint.UTC).toString());
    assertEquals(Weekday.SUNDAY, sunday.weekDate(TimePoint.UTC).dayOfWeek());
    TimePoint monday = TimePoint.parse("2014-W05-1", TimePoint.UTC);
    assertEquals("2014-01-27", monday.date(TimePoint.UTC).toString());
    assertEquals("2014-W05-1", monday.weekDate(TimePoint.UTC).toString());
    assertThrows(IllegalArgumentException.class, () -> TimePoint.parse("2014-W05-8", TimePoint.UTC));
  }

  @Test
  void timelinesSlotByCalendarMonthAndDay() {
    TimePoint p = TimePoint.parse("2014-03-09", TimePoint.UTC);
    assertEquals(Month.MARCH, TimelineType.MONTH_OF_YEAR.slot(p.toCalendar(TimePoint.UTC)));
    assertEquals(Weekday.SUNDAY, TimelineType.DAY_IN_WEEK.slot(p.toCalendar(TimePoint.UTC)));
    assertEquals(12, TimelineType.MONTH_OF_YEAR.allAvailable().size());
  }
}
