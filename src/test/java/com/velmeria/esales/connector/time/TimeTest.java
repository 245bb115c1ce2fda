/*
 * Tests of the time code that report intervals rest on: Month and Weekday through parsing,
 * quarters, week dates and the calendar conversions; TimeInterval, Duration and the ISO date forms
 * parsed and printed back, and their refusals.
 */
package com.velmeria.esales.connector.time;

import static org.junit.jupiter.api.Assertions.*;

import com.velmeria.esales.connector.report.TimelineType;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * Checks the time types against fixed dates, in UTC unless a test picks another zone: each test
 * parses text, converts it through date, weekDate or toCalendar, and compares the printed form or
 * the milliseconds. IsoDate is also checked by the subtype each text form parses to. Every refused
 * input must raise IllegalArgumentException, except an unknown unit symbol, which raises
 * UnknownUnitException.
 */
class TimeTest {

  @Test
  void quarterStartsOnItsFirstMonth() {
    // Quarter 3 runs from July 1 to October 1, where the next quarter would start; quarter 5 is
    // refused.
    TimeInterval q3 = TimeInterval.quarter(2014, 3);
    assertEquals("2014-07-01", q3.start(TimePoint.UTC).date(TimePoint.UTC).toString());
    assertEquals("2014-10-01", q3.end(TimePoint.UTC).date(TimePoint.UTC).toString());
    assertThrows(IllegalArgumentException.class, () -> TimeInterval.quarter(2014, 5));
  }

  @Test
  void monthNumbersOutsideOneToTwelveAreRefused() {
    // The last day of December parses, while months 13 and 0 are refused.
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
    // The week date prints back in the form it was parsed from; day 8 is refused, as Monday is 1
    // and Sunday is 7.
    TimePoint monday = TimePoint.parse("2014-W05-1", TimePoint.UTC);
    assertEquals("2014-01-27", monday.date(TimePoint.UTC).toString());
    assertEquals("2014-W05-1", monday.weekDate(TimePoint.UTC).toString());
    assertThrows(IllegalArgumentException.class, () -> TimePoint.parse("2014-W05-8", TimePoint.UTC));
  }

  @Test
  void timelinesSlotByCalendarMonthAndDay() {
    // 9 March 2014 is a Sunday, so it falls in the MARCH and SUNDAY slots.
    TimePoint p = TimePoint.parse("2014-03-09", TimePoint.UTC);
    assertEquals(Month.MARCH, TimelineType.MONTH_OF_YEAR.slot(p.toCalendar(TimePoint.UTC)));
    assertEquals(Weekday.SUNDAY, TimelineType.DAY_IN_WEEK.slot(p.toCalendar(TimePoint.UTC)));
    assertEquals(12, TimelineType.MONTH_OF_YEAR.allAvailable().size());
  }

  @Test
  void intervalsParseEachFormAndPrintBack() {
    TimeZone utc = TimePoint.UTC;
    // The end omits its date, takes it from the start and prints back in full; 10:00 to 12:30 is
    // 150 minutes.
    TimeInterval startEnd = TimeInterval.parse("2014-05-01T10:00/T12:30");
    assertEquals("2014-05-01T10:00/2014-05-01T12:30", startEnd.toString());
    assertEquals(150 * 60_000L, startEnd.toMillis(utc));
    TimeInterval startDuration = TimeInterval.parse("2014-05-01/P1D");
    assertEquals("2014-05-01/P1D", startDuration.toString());
    assertEquals("2014-05-02", startDuration.end(utc).date(utc).toString());
    // PT2H before 12:00 gives a start of 10:00, the same instant as the first interval's start.
    TimeInterval durationEnd = TimeInterval.parse("PT2H/2014-05-01T12:00");
    assertEquals("PT2H/2014-05-01T12:00", durationEnd.toString());
    assertEquals(startEnd.start(utc).toMillis(), durationEnd.start(utc).toMillis());
    assertEquals(startEnd, TimeInterval.parse("2014-05-01T10:00/T12:30"));
    // Refused: a single date with no slash, a date written with slashes, and an end that has a
    // date but no time after a start that has a time.
    assertThrows(IllegalArgumentException.class, () -> TimeInterval.parse("2014-05-01"));
    assertThrows(IllegalArgumentException.class, () -> TimeInterval.parse("2014/05/01"));
    assertThrows(IllegalArgumentException.class, () -> TimeInterval.parse("2014-05-01T10:00/2014-05-02"));
  }

  @Test
  void durationsParsePrintCompareNormalizedAndRefuseBadForms() throws Exception {
    assertEquals("P1DT2H30M", Duration.parse("P1DT2H30M").toString());
    // Durations are compared after normalizing: a week equals 7 days, a year 12 months, 90 minutes
    // 1 hour 30 minutes, but a month differs from a minute.
    assertEquals(Duration.parse("P7D"), Duration.parse("P1W"));
    assertEquals(Duration.parse("P1Y"), Duration.parse("P12M"));
    assertEquals(Duration.parse("PT90M"), Duration.parse("PT1H30M"));
    assertNotEquals(Duration.parse("P1M"), Duration.parse("PT1M"));
    // 90,061,000 ms is 90,061 s, that is 25 h (90,000 s) plus 61 s; the hours are not carried into
    // days.
    assertEquals("PT25H1M1S", Duration.fromMillis(90_061_000L).toString());
    assertEquals(Duration.fromMillis(0), Duration.parse("PT0S"));
    assertEquals(Duration.fromMillis(0).hashCode(), Duration.parse("P0D").hashCode());
    for (String bad : new String[] {"1D", "P", "P1D2D", "P1W1D", "P5T1H", "PT1Y", "PD", "P1D5", "P1D 2H", "xP1D"}) {
      assertThrows(IllegalArgumentException.class, () -> Duration.parse(bad), bad);
    }
    // Symbols are case-sensitive: M is a month, m a minute.
    assertEquals(Unit.MONTH, Unit.forSymbol("M"));
    assertEquals(Unit.MINUTE, Unit.forSymbol("m"));
    assertThrows(UnknownUnitException.class, () -> Unit.forSymbol("x"));
  }

  @Test
  void unitNamesShowTheCalendarsOwnZoneAndTheYearOfItsWeek() {
    // Kiritimati is 14 hours ahead of UTC, so 05:00 on 19 March there is 18 March in UTC, yet the
    // names show the calendar's own zone.
    TimeZone kiritimati = TimeZone.getTimeZone("Pacific/Kiritimati");
    Calendar early = TimePoint.parse("2014-03-19T05:00", kiritimati).toCalendar(kiritimati);
    assertEquals("2014-03-19", Unit.DAY.displayName(early));
    assertEquals("2014-03-19 05:00", Unit.HOUR.displayName(early));
    // 29 December 2014 is a Monday; with Monday-first weeks of at least 4 days it is in week 1 of
    // 2015, while its year stays 2014.
    Calendar monday = TimePoint.parse("2014-12-29", TimePoint.UTC).toCalendar(TimePoint.UTC);
    monday.setFirstDayOfWeek(Calendar.MONDAY);
    monday.setMinimalDaysInFirstWeek(4);
    assertEquals("2015 w1", Unit.WEEK.displayName(monday));
    assertEquals("2014", Unit.YEAR.displayName(monday));
  }

  @Test
  void dateFormsParseToTheirKindPrintBackAndRefuseImpossibleDates() {
    assertTrue(IsoDate.parse("2014-05-17") instanceof CalendarDate);
    // Basic forms without hyphens print back in the extended form.
    assertEquals("2014-05-17", IsoDate.parse("20140517").toString());
    assertEquals("2014-05", IsoDate.parse("2014-05").toString());
    assertTrue(IsoDate.parse("2014-W20-6") instanceof WeekDate);
    assertEquals("2014-W20-6", IsoDate.parse("2014-W20-6").toString());
    assertTrue(IsoDate.parse("2014-137") instanceof OrdinalDate);
    assertEquals("2014-137", IsoDate.parse("2014137").toString());
    // Day 137 of 2014 is 17 May, the Saturday of week 20.
    TimeZone utc = TimePoint.UTC;
    assertEquals(IsoDate.parse("2014-05-17").toTimePoint(null, utc).toMillis(), IsoDate.parse("2014-137").toTimePoint(null, utc).toMillis());
    assertEquals(IsoDate.parse("2014-05-17").toTimePoint(null, utc).toMillis(), IsoDate.parse("2014-W20-6").toTimePoint(null, utc).toMillis());
    assertEquals("2014-05-17T10:15", IsoDateTime.parse("2014-05-17T10:15").toString());
    for (String bad : new String[] {"2014-05-35", "2014-400", "2014/05/17", "2014-W54-1"}) {
      assertThrows(IllegalArgumentException.class, () -> IsoDate.parse(bad), bad);
    }
    // A date time needs a full date and only one T.
    assertThrows(IllegalArgumentException.class, () -> IsoDateTime.parse("2014-05T10:00"));
    assertThrows(IllegalArgumentException.class, () -> IsoDateTime.parse("2014-05-17T10:00T11:00"));
  }
}
