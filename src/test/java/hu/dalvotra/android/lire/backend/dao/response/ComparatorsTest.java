/*
 * Sorts small hand-built lists with each comparator and checks the resulting order; stream and
 * event fill only the fields the comparators read, and sorted turns a sorted copy into a list of
 * ids.
 */
package hu.dalvotra.android.lire.backend.dao.response;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The orders the stream and event lists are sorted in, ties included (the lists sort stably, so a
 * tie keeps the server's order).
 */
public class ComparatorsTest {

	@Test
	public void latestPutsTheNewestFirst() {
		// Started at 300 for 2 and 4, 200 for 3 and 100 for 1; the two 300s keep their input
		// order.
		assertEquals(Arrays.asList(2, 4, 3, 1), sorted(StreamDataResponse.LATEST_COMPARATOR,
				stream(1, 100L, 0.0, 0), stream(2, 300L, 0.0, 0), stream(3, 200L, 0.0, 0), stream(4, 300L, 0.0, 0)));
	}

	@Test
	public void closestPutsTheNearestFirstAndNaNLast() {
		// Distances 0.5, 0.5, 2.0, then NaN, which sorts after every number.
		assertEquals(Arrays.asList(2, 4, 1, 3), sorted(StreamDataResponse.CLOSEST_COMPARATOR,
				stream(1, 0L, 2.0, 0), stream(2, 0L, 0.5, 0), stream(3, 0L, Double.NaN, 0), stream(4, 0L, 0.5, 0)));
	}

	@Test
	public void echoesPutsTheMostEchoedFirst() {
		// Echo counts 12, 12, 3, 0: stream 2 stays ahead of its tie, stream 4.
		assertEquals(Arrays.asList(2, 4, 1, 3), sorted(StreamDataResponse.ECHOES_COMPARATOR,
				stream(1, 0L, 0.0, 3), stream(2, 0L, 0.0, 12), stream(3, 0L, 0.0, 0), stream(4, 0L, 0.0, 12)));
	}

	@Test
	public void eventsCompareByTheirFirstStream() {
		// The first event has the newest stream, but its first one is the oldest and farthest.
		EventDataResponse first = event(1, stream(11, 100L, 9.0, 0), stream(12, 900L, 0.1, 0));
		EventDataResponse second = event(2, stream(21, 200L, 1.0, 0));
		List<EventDataResponse> events = new ArrayList<EventDataResponse>(Arrays.asList(first, second));
		// The first streams started at 100 and 200, so event 2 leads even though event 1 also
		// holds a stream started at 900.
		Collections.sort(events, EventDataResponse.LATEST_COMPARATOR);
		assertEquals(Arrays.asList(second, first), events);
		events = new ArrayList<EventDataResponse>(Arrays.asList(first, second));
		// The first streams lie 9.0 and 1.0 away, so event 2 leads again despite event 1's stream
		// at 0.1.
		Collections.sort(events, EventDataResponse.CLOSEST_COMPARATOR);
		assertEquals(Arrays.asList(second, first), events);
	}

	/**
	 * Sorts a copy of the arguments and returns their ids, so the asserts compare plain integer
	 * lists.
	 */
	private static List<Integer> sorted(Comparator<StreamDataResponse> order, StreamDataResponse... streams) {
		List<StreamDataResponse> list = new ArrayList<StreamDataResponse>(Arrays.asList(streams));
		Collections.sort(list, order);
		List<Integer> ids = new ArrayList<Integer>();
		for (StreamDataResponse s : list) {
			ids.add(s.id);
		}
		return ids;
	}

	private static StreamDataResponse stream(int id, Long startedAt, Double distance, Integer echoes) {
		StreamDataResponse s = new StreamDataResponse();
		s.id = id;
		s.startedAt = startedAt;
		s.distance = distance;
		s.echoes = echoes;
		return s;
	}

	private static EventDataResponse event(int id, StreamDataResponse... streams) {
		EventDataResponse e = new EventDataResponse();
		e.id = id;
		e.type = "event";
		e.streamList = Arrays.asList(streams);
		return e;
	}
}
