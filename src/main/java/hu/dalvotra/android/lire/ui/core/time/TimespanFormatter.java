/*
 * Contract for a formatter that turns a Timespan into text: callers chain the add methods, each
 * returning a formatter, to describe the output, then call format. The constants give the unit
 * labels and the unit-to-unit factors.
 */
package hu.dalvotra.android.lire.ui.core.time;

import java.util.concurrent.TimeUnit;

public interface TimespanFormatter {

    // Constants

    public static final String SECOND_SHORT = "s";

    public static final String SECOND_LONG_SINGULAR = "second";

    public static final String SECOND_LONG_PLURAL = "seconds";

    public static final String MINUTE_SHORT = "m";

    public static final String MINUTE_LONG_SINGULAR = "minute";

    public static final String MINUTE_LONG_PLURAL = "minutes";

    public static final String HOUR_SHORT = "h";

    public static final String HOUR_LONG_SINGULAR = "hour";

    public static final String HOUR_LONG_PLURAL = "hours";

    public static final String DAY_SHORT = "d";

    public static final String DAY_LONG_SINGULAR = "day";

    public static final String DAY_LONG_PLURAL = "days";

    /**
     * TimeUnit conversions give 60 seconds per minute, 60 minutes per hour and 24 hours per day.
     */
    public static final long SECONDS_IN_MINUTE = TimeUnit.MINUTES.toSeconds(1);

    public static final long MINUTES_IN_HOUR = TimeUnit.HOURS.toMinutes(1);

    public static final long HOURS_IN_DAY = TimeUnit.DAYS.toHours(1);

    // Methods to format the timespan

    public String format(Timespan timespan);

    /**
     * Must come first; the later value and suffix calls build on the value it picks.
     */
    public TimespanFormatter addGreatestNotNullValue();

    public TimespanFormatter addShortSuffix();

    public TimespanFormatter addLongSuffix();

    public TimespanFormatter addNextValue();

}
