/*
 * Renders a Timespan as text by replaying a list of tokens recorded through the chained add
 * methods. addGreatestNotNullValue must be called first, on an empty formatter; addNextValue then
 * steps one unit down from the last number written, and each suffix call labels the number before
 * it. format walks the tokens in order, writing into a reused builder while tracking the unit and
 * plurality of the last number. For example, greatest, short suffix, next, short suffix on 1 day 3
 * hours 5 minutes gives "1d3h".
 */
package hu.dalvotra.android.lire.ui.core.time;

import java.util.ArrayList;
import java.util.List;

public class TimespanFormatterImpl implements TimespanFormatter {

    /**
     * Set true after a number is written and cleared once a suffix is written, so a suffix never
     * labels the same number twice; NEXT after seconds writes nothing and clears it.
     */
    private boolean suffixAllowed = false;

    /**
     * True only when the last number written is exactly 1, so 0 takes the plural, as in "0
     * seconds".
     */
    private boolean lastValueSingular = false;

    /**
     * Unit of the last number written; it is null until a GREATEST token runs, which is why NEXT
     * requires one.
     */
    private LastValue lastValue;

    /**
     * Reused by every format call and cleared at its start, so one instance builds one string at a
     * time.
     */
    private StringBuilder builder = new StringBuilder();

    /**
     * The add methods keep GREATEST first and never let a suffix follow a suffix; with no tokens
     * format returns an empty string.
     */
    private List<Token> tokens = new ArrayList<Token>();

    public TimespanFormatterImpl() {

    }

    @Override
    public String format(Timespan timespan) {
        // lastValue and suffixAllowed are not reset here, but the leading GREATEST token
        // overwrites them.
        builder.setLength(0);
        for (Token token : tokens) {
            switch (token) {
                case GREATEST:
                    // Picks the first non-zero unit from days down to minutes; if all three are
                    // zero the seconds are written even when 0, so a zero span still yields "0".
                    if (timespan.getWholeDays() != 0) {
                        builder.append(timespan.getWholeDays());
                        lastValueSingular = timespan.getWholeDays() == 1;
                        lastValue = LastValue.DAY;
                    } else if (timespan.getWholeHours() != 0) {
                        builder.append(timespan.getWholeHours());
                        lastValueSingular = timespan.getWholeHours() == 1;
                        lastValue = LastValue.HOUR;
                    } else if (timespan.getWholeMinutes() != 0) {
                        builder.append(timespan.getWholeMinutes());
                        lastValueSingular = timespan.getWholeMinutes() == 1;
                        lastValue = LastValue.MINUTE;
                    } else {
                        builder.append(timespan.getWholeSeconds());
                        lastValueSingular = timespan.getWholeSeconds() == 1;
                        lastValue = LastValue.SECOND;
                    }
                    suffixAllowed = true;
                    break;
                // Writes the component one unit below the last; it may be 0, so 1 day 0 hours with
                // short suffixes gives "1d0h".
                case NEXT:
                    switch (lastValue) {
                        // Seconds have no smaller unit: nothing is written and a following suffix
                        // is suppressed.
                        case SECOND:
                            suffixAllowed = false;
                            break;
                        case MINUTE:
                            builder.append(timespan.getWholeSeconds());
                            lastValueSingular = timespan.getWholeSeconds() == 1;
                            lastValue = LastValue.SECOND;
                            suffixAllowed = true;
                            break;
                        case HOUR:
                            builder.append(timespan.getWholeMinutes());
                            lastValueSingular = timespan.getWholeMinutes() == 1;
                            lastValue = LastValue.MINUTE;
                            suffixAllowed = true;
                            break;
                        case DAY:
                            builder.append(timespan.getWholeHours());
                            lastValueSingular = timespan.getWholeHours() == 1;
                            lastValue = LastValue.HOUR;
                            suffixAllowed = true;
                            break;
                    }
                    break;
                case SUFFIX_LONG:
                    // Long labels get a space before them and a singular or plural form; short
                    // labels below are appended directly.
                    if (suffixAllowed) {
                        builder.append(" ");
                        switch (lastValue) {
                            case SECOND:
                                if (lastValueSingular) {
                                    builder.append(SECOND_LONG_SINGULAR);
                                } else {
                                    builder.append(SECOND_LONG_PLURAL);
                                }
                                break;
                            case MINUTE:
                                if (lastValueSingular) {
                                    builder.append(MINUTE_LONG_SINGULAR);
                                } else {
                                    builder.append(MINUTE_LONG_PLURAL);
                                }
                                break;
                            case HOUR:
                                if (lastValueSingular) {
                                    builder.append(HOUR_LONG_SINGULAR);
                                } else {
                                    builder.append(HOUR_LONG_PLURAL);
                                }
                                break;
                            case DAY:
                                if (lastValueSingular) {
                                    builder.append(DAY_LONG_SINGULAR);
                                } else {
                                    builder.append(DAY_LONG_PLURAL);
                                }
                                break;
                        }
                        suffixAllowed = false;
                    }
                    break;
                case SUFFIX_SHORT:
                    if (suffixAllowed) {
                        switch (lastValue) {
                            case DAY:
                                builder.append(DAY_SHORT);
                                break;
                            case HOUR:
                                builder.append(HOUR_SHORT);
                                break;
                            case MINUTE:
                                builder.append(MINUTE_SHORT);
                                break;
                            case SECOND:
                                builder.append(SECOND_SHORT);
                                break;
                        }
                        suffixAllowed = false;
                    }
                    break;
            }
        }
        return builder.toString();
    }

    @Override
    public TimespanFormatter addGreatestNotNullValue() {
        // GREATEST may only be the very first token, so format can rely on it setting lastValue
        // before anything else runs.
        if (!tokens.isEmpty()) {
            throw new RuntimeException("Formatter is not empty!");
        }
        tokens.add(Token.GREATEST);
        return this;
    }

    @Override
    public TimespanFormatter addShortSuffix() {
        if (tokens.isEmpty()) {
            throw new RuntimeException("Formatter is empty - there is nothing to add a suffix!");
        }
        // A suffix must follow a value token; two suffixes in a row are rejected.
        Token last = tokens.get(tokens.size() - 1);
        if (last == Token.SUFFIX_LONG || last == Token.SUFFIX_SHORT) {
            throw new RuntimeException("A suffix is already present!");
        } else {
            tokens.add(Token.SUFFIX_SHORT);
        }
        return this;
    }

    @Override
    public TimespanFormatter addLongSuffix() {
        if (tokens.isEmpty()) {
            throw new RuntimeException("Formatter is empty - there is nothing to add a suffix!");
        }
        Token last = tokens.get(tokens.size() - 1);
        if (last == Token.SUFFIX_LONG || last == Token.SUFFIX_SHORT) {
            throw new RuntimeException("A suffix is already present!");
        } else {
            tokens.add(Token.SUFFIX_LONG);
        }
        return this;
    }

    @Override
    public TimespanFormatter addNextValue() {
        // Because GREATEST can only be first, its presence means lastValue is set before any NEXT
        // runs. Repeated NEXT tokens keep stepping down: days, then hours, then minutes.
        if (!tokens.contains(Token.GREATEST)) {
            throw new RuntimeException("No value is present to get the next value from!");
        }
        tokens.add(Token.NEXT);
        return this;
    }

    private static enum Token {
        // Token to add the greatest non-null value
        GREATEST,

        // Token to add a short suffix
        SUFFIX_SHORT,

        // Token to add a long suffix
        SUFFIX_LONG,

        // Token to add the next value
        NEXT,
    }

    /**
     * Picks the suffix to write and the unit that NEXT writes after it.
     */
    private static enum LastValue {
        DAY, HOUR, MINUTE, SECOND,
    }

}
