/*
 * Checks how TimespanFormatterImpl, built by chaining value and suffix tokens, renders a
 * TimespanImpl span. It shows the greatest non-zero unit truncated down, a short or long suffix,
 * and an optional next lower unit, and its builder rejects tokens given out of order. Each span
 * starts at 0, so its length is the given millisecond count.
 */
package hu.dalvotra.android.lire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import hu.dalvotra.android.lire.ui.core.time.TimespanFormatter;
import hu.dalvotra.android.lire.ui.core.time.TimespanFormatterImpl;
import hu.dalvotra.android.lire.ui.core.time.TimespanImpl;

/**
 * The "ago" wording of comments (short suffix) and of events (long suffix): the greatest non-zero
 * unit, its suffix, the next unit, and the order the tokens must come in.
 */
public class TimespanFormatterTest {

	/**
	 * Unit lengths in milliseconds.
	 */
	private static final long S = 1000, M = 60 * S, H = 60 * M, D = 24 * H;

	private static String format(TimespanFormatter f, long millis) {
		return f.format(new TimespanImpl(0L, millis));
	}

	@Test
	public void shortSuffixShowsTheGreatestNonZeroUnit() {
		TimespanFormatter comments = new TimespanFormatterImpl().addGreatestNotNullValue().addShortSuffix();
		assertEquals("1d", format(comments, D + H + M + S));
		assertEquals("23h", format(comments, 23 * H + 59 * M));
		// 119 seconds is 1 minute 59 seconds, shown as 1m: lower units are cut, not rounded.
		assertEquals("1m", format(comments, 119 * S));
		assertEquals("59s", format(comments, 59 * S + 999));
		assertEquals("0s", format(comments, 0));
		// An end before the start, or a missing end, is an empty span.
		assertEquals("0s", comments.format(new TimespanImpl(5 * M, 0L)));
		assertEquals("0s", comments.format(new TimespanImpl(0L, null)));
	}

	@Test
	public void longSuffixIsSingularOnlyForOne() {
		TimespanFormatter events = new TimespanFormatterImpl().addGreatestNotNullValue().addLongSuffix();
		assertEquals("1 day", format(events, D + 5 * H));
		assertEquals("2 days", format(events, 2 * D));
		assertEquals("1 hour", format(events, H + 30 * M));
		assertEquals("5 minutes", format(events, 5 * M));
		assertEquals("1 second", format(events, S));
		assertEquals("0 seconds", format(events, 0));
	}

	@Test
	public void nextValueStepsDownOneUnit() {
		TimespanFormatter f = new TimespanFormatterImpl().addGreatestNotNullValue().addShortSuffix()
				.addNextValue().addShortSuffix();
		assertEquals("1d3h", format(f, D + 3 * H + 20 * M));
		// The next unit is shown even when it is zero, so 2 hours 30 seconds gives 2h0m and the
		// seconds drop out.
		assertEquals("2h0m", format(f, 2 * H + 30 * S));
		assertEquals("5m7s", format(f, 5 * M + 7 * S));
		// Below seconds there is nothing: no value and no suffix.
		assertEquals("42s", format(f, 42 * S));
	}

	@Test
	public void tokensMustComeInOrder() {
		assertRejected(() -> new TimespanFormatterImpl().addShortSuffix());
		assertRejected(() -> new TimespanFormatterImpl().addLongSuffix());
		assertRejected(() -> new TimespanFormatterImpl().addNextValue());
		// A value token may not follow a value, nor a suffix a suffix, and neither a suffix nor a
		// next value can come first.
		assertRejected(() -> new TimespanFormatterImpl().addGreatestNotNullValue().addGreatestNotNullValue());
		assertRejected(() -> new TimespanFormatterImpl().addGreatestNotNullValue().addShortSuffix().addLongSuffix());
	}

	private static void assertRejected(Runnable build) {
		// fail throws AssertionError, which is not a RuntimeException, so a builder that accepts
		// the tokens escapes the catch and fails the test.
		try {
			build.run();
			fail("accepted");
		} catch (RuntimeException expected) {
		}
	}
}
