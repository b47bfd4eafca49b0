/*
 * Immutable duration built from two millisecond timestamps, holding clock-style parts (days, hours
 * 0-23, minutes and seconds 0-59) and totals in each unit.
 */
package hu.dalvotra.android.lire.ui.core.time;

import java.util.concurrent.TimeUnit;

public class TimespanImpl implements Timespan {

    private final int wholeDays;

    private final int wholeHours;

    private final int wholeMinutes;

    private final int wholeSeconds;

    private final int inWholeDays;

    private final int inWholeHours;

    private final int inWholeMinutes;

    private final int inWholeSeconds;

    public TimespanImpl(Long start, Long end) {
        // A missing timestamp gives a zero span, and an end before the start is clamped to zero,
        // so every value is non-negative.
        long duration = (start != null && end != null) ? end - start : 0l;
        if(duration < 0l) {
            duration = 0l;
        }
        // For 90,061,000 ms: days 1, hours 25 % 24 = 1, minutes 1501 % 60 = 1, seconds 90061 % 60
        // = 1.
        wholeDays = (int)(duration / (1000 * 60 * 60 * 24));
        wholeHours = (int)(duration / (1000 * 60 * 60) % 24);
        wholeMinutes = (int)(duration / (1000 * 60) % 60);
        wholeSeconds = (int)(duration / 1000 % 60);
        // The totals for the same span are 1 day, 25 hours, 1501 minutes and 90,061 seconds; the
        // int casts keep only the low 32 bits once a total exceeds int range.
        inWholeDays = (int)TimeUnit.MILLISECONDS.toDays(duration);
        inWholeHours = (int)TimeUnit.MILLISECONDS.toHours(duration);
        inWholeMinutes = (int)TimeUnit.MILLISECONDS.toMinutes(duration);
        inWholeSeconds = (int)TimeUnit.MILLISECONDS.toSeconds(duration);

    }

    @Override
    public int getWholeDays() {
        return wholeDays;
    }

    @Override
    public int getWholeHours() {
        return wholeHours;
    }

    @Override
    public int getWholeMinutes() {
        return wholeMinutes;
    }

    @Override
    public int getWholeSeconds() {
        return wholeSeconds;
    }

    @Override
    public int getInWholeDays() {
        return inWholeDays;
    }

    @Override
    public int getInWholeHours() {
        return inWholeHours;
    }

    @Override
    public int getInWholeMinutes() {
        return inWholeMinutes;
    }

    @Override
    public int getInWholeSeconds() {
        return inWholeSeconds;
    }

}
