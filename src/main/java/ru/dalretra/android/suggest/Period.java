/*
 * Defines calendar periods, with year, month and day fields, that can be shifted by an offset,
 * measured against one another and turned into a Date. The static factories build a Month, Year or
 * Week from a begin date, or move an existing CustomPeriod so that it lines up with a given begin
 * date.
 */
package ru.dalretra.android.suggest;

import java.util.Date;

public abstract class Period<T extends Period> implements Comparable<T> {
 public int year;
 public int month;
 public int day;

 public abstract T periodWithOffset(int offset);

 public abstract int offsetFromPeriod(T period);

 public abstract Date toDate();

 @Override
 public abstract String toString();

 @Override
 public abstract boolean equals(Object o);

 @Override
 public abstract int hashCode();

 public static <T extends Period> T getPeriod(Class<T> className, Date periodBeginDate) {
  Period period;
  // Matching is by exact class identity, so any other class, CustomPeriod included, reaches the
  // exception.
  if (className == Month.class) period = new Month(periodBeginDate);
  else if (className == Year.class) period = new Year(periodBeginDate);
  else if (className == Week.class) period = new Week(periodBeginDate);
  else throw new UnsupportedOperationException("Unsupported period. Note: for CustomPeriod use getCustomPeriod() function");
  return (T) period;
 }

 /**
  * @param customPeriodBeginDate - ожидаемая дата начала периода
  * @param customPeriod          - период, относительно которого вычисляется результат
  * @return CustomPeriod с нужной датой начала периода
  */
 public static CustomPeriod getCustomPeriod(CustomPeriod customPeriod, Date customPeriodBeginDate) {
  // The offset is measured against a CustomPeriod that both begins and ends on the wanted date,
  // and the period is then shifted by the negated offset.
  int offset = customPeriod.offsetFromPeriod(new CustomPeriod(customPeriodBeginDate, customPeriodBeginDate));
  customPeriod = customPeriod.periodWithOffset(-offset);
  return customPeriod;
 }
}
