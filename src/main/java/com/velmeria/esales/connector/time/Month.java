/*
 * The months of the year, numbered 1 to 12 as in ISO 8601, with the conversions to and from the
 * java.util.Calendar month and the month that opens each quarter.
 */
package com.velmeria.esales.connector.time;

import java.util.Calendar;

public enum Month {
  JANUARY, FEBRUARY, MARCH, APRIL, MAY, JUNE, JULY, AUGUST, SEPTEMBER, OCTOBER, NOVEMBER, DECEMBER;

  /**
   * @param number 1 for January to 12 for December.
   * @throws IllegalArgumentException for any other number.
   */
  public static Month fromNumber(int number) {
    if (number < 1 || number > 12)
      throw new IllegalArgumentException("Month number must be from 1 to 12, not " + number + ".");
    return values()[number - 1];
  }

  public static Month fromCalendar(Calendar cal) {
    return values()[cal.get(Calendar.MONTH) - Calendar.JANUARY];
  }

  /**
   * @param quarter 1 to 4; January, April, July or October opens it.
   */
  public static Month forStartOfQuarter(int quarter) {
    return fromNumber(3 * quarter - 2);
  }

  public int number() {
    return ordinal() + 1;
  }

  public int toCalendarMonth() {
    return Calendar.JANUARY + ordinal();
  }
}
