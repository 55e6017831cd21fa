/*
 * Picks a greeting string resource from the current time of day. All times, including now, are
 * parsed through the same pattern, so they compare as millisecond values on one shared date. Each
 * resource id maps to a start and end window, and the first window that contains now wins.
 */
package de.quaneza.mobile.support;

import android.util.ArrayMap;
import android.util.Pair;

import de.quaneza.mobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class GreetingHelper {
  private static Date parseTime(final String hour, final String minute) throws ParseException {
    final SimpleDateFormat sdf = new SimpleDateFormat("HH:mmm", Locale.getDefault());
    return sdf.parse(hour + ":" + minute);
  }

  public static int getWelcomeStringId() throws ParseException {
    final Map<Integer, Pair<Long, Long>> welcomeTimes = new ArrayMap<>();
    final Date threeO = parseTime("03", "00");
    final Date eleven = parseTime("11", "00");
    final Date six = parseTime("18", "00");
    welcomeTimes.put(R.string.Profile_Welcome_Morning, new Pair<>(threeO.getTime(), eleven.getTime()));
    welcomeTimes.put(R.string.Profile_Welcome_Day, new Pair<>(eleven.getTime(), six.getTime()));
    // This window runs from 18:00 to 03:00 and so crosses midnight.
    welcomeTimes.put(R.string.Profile_Welcome_Afternoon, new Pair<>(six.getTime(), threeO.getTime()));
    final Calendar today = Calendar.getInstance();
    final long now = parseTime(Integer.toString(today.get(Calendar.HOUR_OF_DAY)),
        Integer.toString(today.get(Calendar.MINUTE))).getTime();
    for (final Map.Entry<Integer, Pair<Long, Long>> e : welcomeTimes.entrySet()) {
      final Pair<Long, Long> timePair = e.getValue();
      // Example: at 01:00, now is not both before 18:00 and after 03:00, so the 18:00–03:00 window
      // matches; at 12:00 both hold, so it is skipped.
      if (timePair.first > timePair.second) { // crosses midnight
        if (now < timePair.first && now > timePair.second) {
          continue;
        }
      } else if (now < timePair.first || now > timePair.second) {
        continue;
      }
      return e.getKey();
    }

    // The three windows together cover every minute, so this line is only a fallback.
    return R.string.Profile_Welcome_Day;
  }
}
