/*
 * The days of the week, numbered as in ISO 8601 from 1 for Monday to 7 for Sunday, with the
 * conversions to and from the java.util.Calendar day of week, which counts from 1 for Sunday.
 */
package com.velmeria.esales.connector.time;

import java.util.Calendar;

public enum Weekday {
  MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY;

  /**
   * @param number 1 for Monday to 7 for Sunday.
   * @throws IllegalArgumentException for any other number.
   */
  public static Weekday fromNumber(int number) {
    if (number < 1 || number > 7)
      throw new IllegalArgumentException("Weekday number must be from 1 to 7, not " + number + ".");
    return values()[number - 1];
  }

  public static Weekday fromCalendar(Calendar cal) {
    // Calendar.MONDAY is 2 and gives 1; Calendar.SUNDAY is 1 and gives 7.
    return fromNumber((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
  }

  public int number() {
    return ordinal() + 1;
  }

  public int toCalendarDayOfWeek() {
    // MONDAY gives Calendar.MONDAY (2) and SUNDAY gives Calendar.SUNDAY (1).
    return number() % 7 + 1;
  }
}
