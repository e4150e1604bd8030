/*
 * Converts an ad offset string into seconds. "pre" gives 0, "post" gives the supplied duration,
 * and "N%" gives that fraction of the duration. Clock-style values with up to three
 * colon-separated parts are summed as seconds, minutes and hours.
 */
package com.bitmovin.player.ads;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TimeParser {

  private static final Logger LOG = LoggerFactory.getLogger(TimeParser.class);

  /**
   * Multipliers indexed from the rightmost colon-separated part: seconds, then minutes, hours and
   * days.
   */
  private static final int[] SECONDS_PER_UNIT = { 1, 60, 60 * 60, 60 * 60 * 24 };

  // Only static methods allowed
  private TimeParser() {

  }

  public static double parseOffset(String offset, double contentDuration) {
    if (offset == null) {
      LOG.debug("the text was null and was converted to 0");
      return 0;
    }
    String timePattern = "pre|post|[0-9]+%|([0-9]+:)?([0-9]+:)?[0-9]+(\\.[0-9]+)?";
    Pattern pattern = Pattern.compile(timePattern, Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(offset);
    boolean ok = matcher.matches();
    // Any text outside the pattern, such as "10s" or "-5", returns 0 instead of throwing; matching
    // ignores case.
    if (!ok) {
      LOG.debug("the format of the text is not supported for convertion to a time. return 0");
      return 0;
    }
    if (offset.equalsIgnoreCase("post")) {
      return contentDuration;
    } else if (offset.equalsIgnoreCase("pre")) {
      return 0;
    } else if (offset.endsWith("%")) {
      String percentage = offset.substring(0, offset.length() - 1);
      // For example, "25%" with a duration of 200 gives 200 * 0.25 = 50.
      return contentDuration * (Double.parseDouble(percentage) / 100);
    } else {
      // Parts are read right to left, so "01:02:03.5" gives 3.5 + 2 * 60 + 1 * 3600 = 3723.5.
      String[] timeMembers = offset.split(":");
      double time = 0;
      for (int i = 0; i < timeMembers.length; ++i) {
        time += SECONDS_PER_UNIT[i] * Double.parseDouble(timeMembers[timeMembers.length - 1 - i]);
      }
      return time;
    }
  }

}
