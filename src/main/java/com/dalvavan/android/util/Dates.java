/*
 * Parses, formats and compares the date strings stored on nodes, and turns them into display text,
 * calendar intents and timeline checks. Most paths go through getDateFromDateTime, which tries
 * several patterns in turn, and then through the shared field formatters (year, month, day, hour,
 * minute), whose outputs are compared as strings to choose a layout. isHappeningNow,
 * isHappeningToday and isHappeningAfterToday classify a node's ONE_TIME_START/END against the
 * current clock, and isPast and removePastNodes combine them. updateNodeDatesForTimezone rewrites
 * stored GMT times into the device zone once per node, guarded by the ALREADY_TIMEZONED flag.
 */
package com.dalvavan.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.CalendarContract;

import com.dalvavan.android.R;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.util.analytics.Analytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers. Every formatter is a shared static SimpleDateFormat, which is not thread-safe, so
 * calls from more than one thread can corrupt each other's results. The formatters all use the
 * default locale and time zone unless a method sets them, but for dayWithEverything, which reads
 * Date.toString's English text.
 */
public class Dates
{
   // e.g. "Thursday, April 14, 2017 at 6:00 PM"
   private static SimpleDateFormat barzGamesLongFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy 'at' h:mm a");
   /**
    * Used by getCurrentDate; it has no weekday, unlike barzGamesLongFormat.
    */
   private static SimpleDateFormat notificationLongFormat = new SimpleDateFormat("MMMM dd, yyyy 'at' h:mm a");

   /**
    * The 'Z' is matched as a literal letter, so this text is read in the default time zone, not as
    * UTC.
    */
   private static SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
   private static SimpleDateFormat dbDateFormatNoZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

   private static SimpleDateFormat dayWithNoTime = new SimpleDateFormat("yyyy-MM-dd");
   /**
    * Matches the shape of Date.toString(), so isHappeningToday can feed today.toString() back
    * through getDateFromDateTime.
    */
   private static SimpleDateFormat dayWithEverything = new SimpleDateFormat("EEE MMM d kk:mm:ss zzz yyyy", Locale.US);

   private static SimpleDateFormat justYear = new SimpleDateFormat("yyyy");
   private static SimpleDateFormat justMonth = new SimpleDateFormat("MMMM");
   private static SimpleDateFormat justMonthShort = new SimpleDateFormat("MMM");
   private static SimpleDateFormat justDay = new SimpleDateFormat("d");
   /**
    * HH gives 0 to 23, which the display methods then turn into 12-hour text.
    */
   private static SimpleDateFormat justHour = new SimpleDateFormat("HH");
   private static SimpleDateFormat justMinute = new SimpleDateFormat("mm");

   public Dates()
   {
   }

   public static String getCurrentDate()
   {
      Date d = new Date();
      return notificationLongFormat.format(d);
   }

   public static String getDateFromTimestamp(long nodeTimestamp)
   {
      try
      {
         // Format.format(Object) takes the boxed long as epoch milliseconds; any formatting
         // failure yields an empty string.
         return Dates.barzGamesLongFormat.format(nodeTimestamp);
      }
      catch (Exception e)
      {
         return "";
      }
   }

   /**
    * Tries the patterns in order and returns the first that parses, or null for empty text or no
    * match. DateFormat.parse(String) only needs a prefix of the text to match, so dayWithNoTime
    * would also accept a full timestamp and drop its time; it is tried after the patterns that
    * keep the time.
    */
   public static Date getDateFromDateTime(String date)
   {
      if(Strings.isEmpty(date))
         return null;

      try
      {
         // returns 11:00 AM instead of 23:00:00:00 for example
         return Dates.barzGamesLongFormat.parse(date);
      }
      catch (ParseException pe)
      {
         L.p("Could not parse date using barzGamesLongFormat! " + date);
         try
         {
            return Dates.dbDateFormat.parse(date);
         }
         catch (ParseException pe2)
         {
            L.p("Could not parse date using dbDateFormat! " + date);
            try
            {
               return Dates.dbDateFormatNoZ.parse(date);
            }
            catch (ParseException pe3)
            {
               L.p("Could not parse date using dbDateFormatNoZ! " + date);
               try
               {
                  return Dates.dayWithNoTime.parse(date);
               }
               catch (ParseException pe4)
               {
                  L.p("Could not parse date using dayWithNoTime! " + date);
                  try
                  {
                     return Dates.dayWithEverything.parse(date);
                  }
                  catch (ParseException pe5)
                  {
                     L.p("Could not parse date using dayWithNoTime! " + date);
                     return null;
                  }
               }
            }
         }
      }
   }

   /**
    * Returns the date at midnight of its day in the default zone, found by formatting to
    * yyyy-MM-dd and parsing it back. This makes two times on the same day compare equal.
    */
   private static Date getDayOnlyFromDateTime(String date)
   {
      // Resets the shared formatter to the current default zone each call, so day boundaries
      // follow the device's zone at call time.
      Dates.dayWithNoTime.setTimeZone(TimeZone.getDefault());

      try
      {
         Date tempDate = Dates.getDateFromDateTime(date);
         // A null from getDateFromDateTime makes format throw NullPointerException, which the
         // catch below turns into a null result.
         return Dates.dayWithNoTime.parse(Dates.dayWithNoTime.format(tempDate));
      }
      catch (ParseException | NullPointerException e)
      {
         L.p("Could not parse date! " + date);
         return null;
      }
   }

   public static int getCurrentHour()
   {
      final Calendar calendar = Calendar.getInstance();
      return (calendar.get(Calendar.HOUR_OF_DAY) );
   }

   /**
    * Converts a 0 to 23 hour to 12-hour text: 0 gives "12 AM", 12 gives "12 PM", 13 gives "1 PM".
    */
   public static String formatHour(int hour)
   {
      String amOrPm = " AM";

      if(hour >= 12)
      {
         amOrPm = " PM";
         if(hour > 12)
            hour -= 12;
      }
      else if (hour == 0)
      {
         hour = 12;
      }

      return hour + amOrPm;
   }

   public static String getUserFriendlyStartAndEnd(Node n)
   {
      // Sep 14 - SEP 16, 2015 | SEP 14 - OCT 2, 2015 | OCT 14 - DEC 16, 2015 | DEC 14, 2015 - JAN 16, 2016

      Date start = Dates.getDateFromDateTime(n.getValue(NODE_KEY.ONE_TIME_START));
      // Both ends are required here; if either is missing or unparseable the range shows as an
      // empty string.
      Date end = Dates.getDateFromDateTime(n.getValue(NODE_KEY.ONE_TIME_END));

      if (start == null || end == null)
         return "";

      String sYear = Dates.justYear.format(start);
      String eYear = Dates.justYear.format(end);
      // Fields are compared as formatted text. For example, Dec 14, 2015 to Jan 16, 2016 differ in
      // year and take the last branch: "Dec 14, 2015 - Jan 16, 2016".
      boolean sameYear = sYear.equalsIgnoreCase(eYear);

      String sMonth = Dates.justMonthShort.format(start);
      String eMonth = Dates.justMonthShort.format(end);
      boolean sameMonth = sMonth.equalsIgnoreCase(eMonth);

      String sDay = Dates.justDay.format(start);
      String eDay = Dates.justDay.format(end);
      boolean sameDay = sDay.equalsIgnoreCase(eDay);

      //Sep 14
      String finalString = sMonth + " " + sDay;
      // The branches go from narrowest to widest. Sep 14 to Sep 16, 2015 shares year and month, so
      // it prints "Sep 14 - 16, 2015".
      if (sameYear && sameMonth && sameDay) //only one day
         finalString = finalString + ", " + eYear; //show end year
      else if (sameYear && sameMonth) //ex. Sep 14 - 15, 2015
         finalString = sMonth + " " + sDay + " - " + eDay + ", " + eYear;
      else if (sameYear)
         finalString = sMonth + " " + sDay  + " - " + eMonth + " " + eDay + ", " + eYear;
      else
         finalString = sMonth + " " + sDay + ", " + sYear + " - " + eMonth + " " + eDay + ", " + eYear;

      return finalString;
   }

   public static String getUserFriendlyStartDate(Context context, String start)
   {
      // Fri. September 12th, 6 PM

      if(Strings.isEmpty(start))
         return "";

      // Builds the same date_single text as the detail view's single-time case, from one start
      // string.
      Date s = Dates.getDateFromDateTime(start);
      String sYear = Dates.justYear.format(s);
      String sMonth = Dates.justMonth.format(s);
      String sDay = Dates.justDay.format(s);
      String sMinute = Dates.justMinute.format(s);

      String am = "AM";
      //format hour
      int justHour = Integer.valueOf(Dates.justHour.format(s));
      if (justHour >= 12)
      {
         if (justHour > 12)
            justHour -= 12;
         am = "PM";
      }
      else if (justHour == 0)
         justHour = 12;

      // The resource string receives year, full month name, day, 12-hour hour, minute and AM/PM,
      // in that order.
      String formattedDate = context.getResources().getString(R.string.date_single, sYear, sMonth, sDay, String.valueOf(justHour), sMinute, am);
      return formattedDate;
   }

   /**
    * Picks one of four resource layouts by how much of the end matches the start. A missing end
    * gives the single-time form.
    */
   public static String getUserFriendlyStartAndEndForDetailView(Context context, Node n)
   {
      // Fri. September 12th, 6 PM
      // Fri. September 12th, 6 PM - 9 PM
      // Fri. September 12th, 1 PM - Sat. September 13th, 4 AM

      Date start = Dates.getDateFromDateTime(n.getValue(NODE_KEY.ONE_TIME_START));
      Date end = Dates.getDateFromDateTime(n.getValue(NODE_KEY.ONE_TIME_END));

      // Without a start there is nothing to show, whatever the end.
      if (start == null)
         return "";

      String sYear = Dates.justYear.format(start);
      String sMonth = Dates.justMonth.format(start);
      String sDay = Dates.justDay.format(start);
      // The raw 24-hour text is kept apart for the same-hour comparison, because the 12-hour value
      // would treat 6 AM and 6 PM as equal.
      String sHour = Dates.justHour.format(start);
      String sMinute = Dates.justMinute.format(start);

      String am = "AM";
      //format hour
      int justHour = Integer.valueOf(Dates.justHour.format(start));
      if (justHour >= 12)
      {
         if (justHour > 12)
            justHour -= 12;
         am = "PM";
      }
      else if (justHour == 0)
         justHour = 12;
      String sHourString = String.valueOf(justHour);

      Resources res = context.getResources();
      if (end == null) //only a start date
      {
         String finalString = res.getString(R.string.date_single, sYear, sMonth, sDay, sHourString, sMinute, am);
         return finalString;
      }

      String eYear = Dates.justYear.format(end);
      String eMonth = Dates.justMonth.format(end);
      String eDay = Dates.justDay.format(end);
      String eHour = Dates.justHour.format(end);
      String eMinute = Dates.justMinute.format(end);

      String eAm = "AM";
      // The end hour becomes 12-hour text: "21" becomes "9" PM, "12" stays "12" PM, "00" becomes
      // "12" AM and "09" becomes "9" AM.
      String eHourString = Dates.justHour.format(end);
      int eHourInt = Integer.valueOf(eHourString);
      if (eHourInt >= 12)
      {
         eAm = "PM";

         if (eHourInt > 12)
         {
            eHourInt -= 12;
            eHourString = String.valueOf(eHourInt);
         }
      }
      else
      {
         eHourString = String.valueOf(eHourInt == 0 ? 12 : eHourInt);
      }

      boolean sameYear = sYear.equalsIgnoreCase(eYear);
      boolean sameMonth = sMonth.equalsIgnoreCase(eMonth);
      boolean sameDay = sDay.equalsIgnoreCase(eDay);
      boolean sameHour = sHour.equalsIgnoreCase(eHour);
      boolean sameMinute = sMinute.equalsIgnoreCase(eMinute);

      String finalString;
      // Start 18:00 and end 18:30 on one day differ only in minute and use date_diff_min. Start
      // 18:00 and end 21:00 differ in hour and use date_diff_hour. Any change of day, month or
      // year uses date_diff with every end field.
      if (sameYear && sameMonth && sameDay && sameHour && sameMinute)
         finalString = res.getString(R.string.date_single, sYear, sMonth, sDay, sHourString, sMinute, am);
      else if (sameYear && sameMonth && sameDay && sameHour && !sameMinute)
         finalString = res.getString(R.string.date_diff_min, sYear, sMonth, sDay, sHourString, sMinute, am, eMinute);
      else if (sameYear && sameMonth && sameDay && !sameHour)
         finalString = res.getString(R.string.date_diff_hour, sYear, sMonth, sDay, sHourString, sMinute, am, eHourString, eMinute, eAm);
      else
         finalString = res.getString(R.string.date_diff, sYear, sMonth, sDay, sHourString, sMinute, am, eYear, eMonth, eDay, eHourString, eMinute, eAm);
      return finalString;
   }

   /**
    * The string is parsed as a date text. A value that fails to parse makes setTime throw a
    * NullPointerException, which addEventToCalendar relies on.
    */
   public static Calendar getCalendarFromDateTime(String dateTime)
   {
      Calendar cal = Calendar.getInstance();
      cal.setTime(Dates.getDateFromDateTime(dateTime));
      return cal;
   }

   /**
    * Opens the calendar app's insert screen for this node. If the start/end range cannot be
    * parsed, it falls back to the start alone.
    */
   public static void addEventToCalendar(Context context, Node iNode)
   {
      // Builds an ACTION_INSERT intent on the Events URI, which opens the calendar app's new-event
      // screen prefilled from the extras.
      Intent intent = new Intent(Intent.ACTION_INSERT);
      intent.setData(CalendarContract.Events.CONTENT_URI);

      // start and stop times reference UTC ms timestamps
      try
      {
         Calendar start = Dates.getCalendarFromDateTime(iNode.getValue(NODE_KEY.ONE_TIME_START));
         // If the start parses but the end does not, this line throws before either time extra is
         // set, so the catch adds the begin time on its own.
         Calendar stop = Dates.getCalendarFromDateTime(iNode.getValue(NODE_KEY.ONE_TIME_END));
         intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTimeInMillis());
         intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, stop.getTimeInMillis());
      }
      catch (NullPointerException npe)
      {
         // No start/end range, fall back to the single time value
         Date start = Dates.getDateFromDateTime(iNode.getValue(NODE_KEY.ONE_TIME_START));
         if(start != null)
         {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTime());
         }
      }

      intent.putExtra(CalendarContract.Events.TITLE, iNode.getValue(NODE_KEY.TITLE));
      intent.putExtra(CalendarContract.Events.DESCRIPTION, iNode.getValue(NODE_KEY.BODY_CLEAN));
      intent.putExtra(CalendarContract.Events.EVENT_LOCATION, iNode.getValue(NODE_KEY.ADDRESS));

      intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
      context.startActivity(intent);
      // Logs the action only after the calendar activity has been started.
      Analytics.logEvent(context, Analytics.EVENTS.CALENDAR, iNode.getLogString());
   }

   /**
    * True only for an occurrable node whose start falls on today's date and which is not already
    * in progress. Today's date is found by parsing Date.toString() text through the same chain.
    */
   public static boolean isHappeningToday(Node n)
   {
      if (!n.isOccurrable())
         return false;

      Date today = new Date();
      Date postTime = Dates.getDayOnlyFromDateTime(n.getValue(NODE_KEY.ONE_TIME_START));
      Date todayOnly = Dates.getDayOnlyFromDateTime(today.toString());

      return !Dates.isHappeningNow(n) && (postTime != null && postTime.equals(todayOnly));
   }

   public static boolean isHappeningAfterToday(Node n)
   {
      if (!n.isOccurrable())
         return false;

      Date postTime = Dates.getDayOnlyFromDateTime(n.getValue(NODE_KEY.ONE_TIME_START));

      if (postTime == null)
         return false;

      Calendar cal = Calendar.getInstance();
      int year = cal.get(Calendar.YEAR);
      int month = cal.get(Calendar.MONTH) + 1; //zero based
      int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
      // Month and day are not zero-padded, such as "2017-4-14"; this falls through the other
      // patterns until dayWithNoTime parses it, since SimpleDateFormat ignores the number of
      // pattern letters when parsing separated numbers.
      String todayString = year + "-" + month + "-" + dayOfMonth;
      Date todayOnly = Dates.getDayOnlyFromDateTime(todayString);

      return postTime.after(todayOnly);
   }

   /**
    * A node that is not occurrable, or whose start is missing or unparseable, fails all three
    * checks and counts as past.
    */
   public static boolean isPast(Node n)
   {
      boolean hToday = Dates.isHappeningToday(n);
      boolean hAfter = Dates.isHappeningAfterToday(n);
      boolean hNow = Dates.isHappeningNow(n);

      return !hToday && !hAfter && !hNow;
   }

   public static void removePastNodes(ArrayList<Node> nodes)
   {
      for (Iterator<Node> iter = nodes.iterator(); iter.hasNext(); )
      {
         Node n = iter.next();
         // isOccurrable is tested first, so nodes with no schedule are never removed even though
         // isPast reports them as past.
         if (n.isOccurrable() && Dates.isPast(n))
            iter.remove();
      }
   }

   /**
    * Needs both start and end, and compares strictly, so the exact start or end millisecond does
    * not count as "now".
    */
   public static boolean isHappeningNow(Node n)
   {
      if (!n.isOccurrable())
         return false;

      Date start = Dates.getDateFromDateTime(n.getValue(NODE_KEY.ONE_TIME_START));
      Date end = Dates.getDateFromDateTime(n.getValue(NODE_KEY.ONE_TIME_END));
      Date today = new Date();

      if (start != null && end != null)
      {
         boolean started = start.before(today);
         boolean notEnded = end.after(today);

         return started && notEnded;
      }

      return false;
   }

   public static void splitTimeIntoStartAndEnd(Node node)
   {
      // Splits a "start to end" value; values containing "|" are left as they are
      String time = node.getValue(NODE_KEY.TIME, "");
      // Values containing "|" return here, so the split below always yields one piece.
      if (Strings.isEmpty(time) || time.contains("|"))
         return;

      String[] separateTimes = time.split("\\|");
      if (separateTimes.length == 1)
      {
         // "7 PM to 10 PM" gives two parts, which set start and end. Text without " to " gives one
         // part, which sets start only. Since split drops trailing empty strings, "7 PM to " also
         // gives one part. Three or more parts leave the node unchanged.
         String[] startAndEnd = time.split(" to ");
         if (startAndEnd.length == 2)
         {
            node.setValue(NODE_KEY.TIME, "");
            node.setValue(NODE_KEY.ONE_TIME_START, startAndEnd[0]);
            node.setValue(NODE_KEY.ONE_TIME_END, startAndEnd[1]);
         }
         else if (startAndEnd.length == 1)
         {
            node.setValue(NODE_KEY.TIME, "");
            node.setValue(NODE_KEY.ONE_TIME_START, startAndEnd[0]);
         }
      }
   }

   public static String[] getDaysOfWeekKeyArray()
   {
      Calendar cal = Calendar.getInstance(Locale.getDefault());
      // getFirstDayOfWeek is 1 for Sunday, so a Sunday-first locale gives offset 0 and a
      // Monday-first locale gives 1.
      int locale_offset = cal.getFirstDayOfWeek() - 1;

      String sunday = "su";
      String monday = "mo";
      String tuesday = "tu";
      String wednesday = "we";
      String thursday = "th";
      String friday = "fr";
      String saturday = "sa";

      String[] days = {
            sunday,
            monday,
            tuesday,
            wednesday,
            thursday,
            friday,
            saturday
      };

      // rotate so the locale's first day of the week comes first
      for(int i = 0; i < locale_offset; i++)
      {
         String temp = days[0];
         // Each pass moves the first key to the end. One pass turns su..sa into mo, tu, we, th,
         // fr, sa, su.
         System.arraycopy(days, 1, days, 0, days.length - 1);
         days[days.length - 1] = temp;
      }

      return days;
   }

   public static String getWeekDaysStartingToday(Context context, int i)
   {
      int[] dayNameIds = { R.string.node_base_day_of_week_su,
            R.string.node_base_day_of_week_mo,
            R.string.node_base_day_of_week_tu,
            R.string.node_base_day_of_week_we,
            R.string.node_base_day_of_week_th,
            R.string.node_base_day_of_week_fr,
            R.string.node_base_day_of_week_sa };

      Date date = new Date();
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), which matches the order of dayNameIds
      // after the decrement.
      int todayIndex = cal.get(Calendar.DAY_OF_WEEK);

      //zero based
      --todayIndex;

      todayIndex+=i;
      // Only one wrap is applied, so i from 0 to 7 keeps the index in range on every day. For
      // example, a Friday gives 5, and i = 3 gives 8, wrapped to 1, which is Monday.
      if(todayIndex>=dayNameIds.length)
         todayIndex -= 7;

      int today = dayNameIds[todayIndex];

      return context.getResources().getString(today);
   }

   /**
    * Reads the text as GMT and writes it in the device zone with the same pattern;
    * "2015-09-14T22:00:00" at GMT-4 becomes "2015-09-14T18:00:00". Empty or unparseable input
    * returns null. These formatters are built for each call, not shared.
    */
   public static String updateNodeDateForTimezone(String time)
   {
      String offsetTime = null;

      if(Strings.isNotEmpty(time))
      {
         // Parse the stored value as GMT
         SimpleDateFormat dbQuery = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
         dbQuery.setTimeZone(TimeZone.getTimeZone("GMT"));

         String timeFormat = "yyyy-MM-dd'T'HH:mm:ss";
         SimpleDateFormat formatter = new SimpleDateFormat(timeFormat);
         formatter.setTimeZone(TimeZone.getDefault());

         try
         {
            Date newtime = dbQuery.parse(time);
            offsetTime = formatter.format(newtime);
         }
         catch (ParseException e) { }
      }

      return offsetTime;
   }

   public static void updateNodeDatesForTimezone(Node n)
   {
      // The flag stops a node from being shifted twice, which would move its times by the offset
      // again.
      if (Strings.isNotEmpty(n.getValue(NODE_KEY.ALREADY_TIMEZONED)))
         return;

      // Take the date in GMT and convert it to the User's default timezone

      String start = n.getValue(NODE_KEY.ONE_TIME_START);
      String end = n.getValue(NODE_KEY.ONE_TIME_END);

      boolean startUpdated = false;
      boolean endUpdated = false;

      String startDate = updateNodeDateForTimezone(start);
      if(Strings.isNotEmpty(startDate))
      {
         n.setValue(NODE_KEY.ONE_TIME_START, startDate);
         startUpdated = true;
      }

      String endDate = updateNodeDateForTimezone(end);
      if(Strings.isNotEmpty(endDate))
      {
         n.setValue(NODE_KEY.ONE_TIME_END, endDate);
         endUpdated = true;
      }

      // When neither value converted, the original values are written back and the flag stays
      // unset, so a later call tries again.
      if (!startUpdated && !endUpdated)
      {
         n.setValue(NODE_KEY.ONE_TIME_START, start);
         n.setValue(NODE_KEY.ONE_TIME_END, end);
      }
      else
      {
         // Set when at least one of start or end was converted.
         n.setValue(NODE_KEY.ALREADY_TIMEZONED, "yes!");
      }
   }
}
