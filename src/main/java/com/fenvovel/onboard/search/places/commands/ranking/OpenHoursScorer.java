/*
 * Penalises places that are closed or about to close at the request time, using their regular
 * weekly open hours and a per-category warning window. score gets a status from getOpenHourStatus,
 * maps it to a weight and scales it by 0.2. Results are 0, -0.08 for closing soon, or -0.12 for
 * closed.
 */
package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.entity.service.model.common.Period;
import com.fenvovel.entity.service.model.common.TimeRange;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.search.places.context.TimeContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class OpenHoursScorer
{

  private static final double DURING_OPEN_HOUR_WEIGHT = 1;
  private static final double ABOUT_TO_OPEN_WEIGHT = 0.8;
  private static final double WILL_BE_CLOSED_SOON_WEIGHT = -0.4;
  private static final double CLOSED_WEIGHT = -0.6;
  enum Status {
    DURING_OPEN_HOUR,
    ABOUT_TO_OPEN,
    WILL_BE_CLOSED_SOON,
    CLOSED
  }

  /**
   * Gets the status of the given place's open hour info.
   */
  private Status getOpenHourStatus(POI place, TimeContext timeContext)
  {
    if (place.getOpenHours() != null && timeContext != null) {
      int day = timeContext.getDayOfWeek();
      int hour = timeContext.getHour();
      int min = timeContext.getMinutes();
      int sec = timeContext.getSecond();
      List<Period> openHours = place.getOpenHours().getRegularOpenHours();
      double rangeHour = 0;
      // The warning window comes from the category config and defaults to 1 minute; a configured
      // -1 turns the check off for that category.
      int rangeMin = getWillBeClosedRemainingTimeInMinutes(place);
      if (rangeMin == -1)  {
        return null;
      } else {
        rangeHour = rangeMin / 60.0;

        // Only periods whose day number equals the context day are checked, and the first such
        // period that reaches a verdict returns it.
        for (Period period : openHours) {
          if (NumberUtils.toInt(period.getDay()) != day) {
            continue;
          }
          int willBeClosed = 0, closed = 0;
          for (TimeRange timeRange : period.getOpenTimes()) {
            double from = convert2Hour(timeRange.getFrom());
            double to = convert2Hour(timeRange.getTo());
            double now = convert2Hour(hour + ":" + min + ":" + sec);
            if (now < from || now > to) {
              closed++;
            } else if (to - now < rangeHour) {
              willBeClosed++;
            }
          }

          // A day counts as closed only when now falls outside every range; the closed > 0 check
          // keeps a period with no ranges from matching.
          if (closed > 0 && closed == period.getOpenTimes().size()) {
            return Status.CLOSED;
          } else if (willBeClosed > 0) {
            return Status.WILL_BE_CLOSED_SOON;
          }
        }

        return null;
      }
    }
    return null;
  }

  /**
   * Parses H:M:S into fractional hours, so 21:45:30 gives about 21.758. Strings with fewer than
   * three parts give 0.0, and non-numeric parts count as 0.
   */
  private double convert2Hour(String time)
  {
    String[] arr = StringUtils.split(time, ":");
    if (arr.length < 3) {
      return 0.0;
    }
    return NumberUtils.toInt(arr[0]) + NumberUtils.toInt(arr[1]) / 60.0 + NumberUtils.toInt(arr[2]) / 3600.0;
  }

  private int getWillBeClosedRemainingTimeInMinutes(POI place)
  {
    int default_value = 1;
    Map<Integer, Integer> idToTime = CategoryWillBeClosedConfig.getCategoryIdMapper();
    // The first category id, in the place's order, that appears in the config decides the window.
    for (Integer id : place.getCategoryIds()) {
      if (idToTime.containsKey(id)) {
        return idToTime.get(id);
      }
    }
    return default_value;
  }

  public double score(POI poi, TimeContext timeContext)
  {
    // if open hour is missing, no boost
    if (poi.getOpenHours() == null || timeContext == null) {
      return 0.0;
    }

    double score = 0.0;
    Status status = getOpenHourStatus(poi, timeContext);
    if (status == null){
      return 0.0;
    }
    switch (status) {
      case CLOSED:
        score += CLOSED_WEIGHT;
        break;
      case WILL_BE_CLOSED_SOON:
        score += WILL_BE_CLOSED_SOON_WEIGHT;
        break;
      default:
        break;
    }

    return 0.2 * score;
  }

  private double getTuningScore(POI poi, TimeContext timeContext)
  {
    return 0.0;
  }

  public String getName()
  {
    return this.getClass().getSimpleName();
  }
}
