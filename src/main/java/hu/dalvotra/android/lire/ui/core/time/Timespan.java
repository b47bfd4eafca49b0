/*
 * Read-only duration, exposed both as day, hour, minute and second parts and as totals in each
 * unit.
 */
package hu.dalvotra.android.lire.ui.core.time;

public interface Timespan {

    public int getWholeDays();

    public int getWholeHours();

    public int getWholeMinutes();

    public int getWholeSeconds();

    public int getInWholeDays();

    public int getInWholeHours();

    public int getInWholeMinutes();

    public int getInWholeSeconds();

}
