package hu.dalvotra.android.lire.ui.core.map;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Polls on the shared executor, diffs the new list against the previous one, and reports added and
 * removed POIs to the listener and to its own container.
 */
public abstract class LirePoiProvider<T> implements Runnable {
	
	private final static long AUTOMATED_REFRESH_TIME_SECONDS = 10;
	
	protected Context context;
	
	/**
	 * The diff is computed against currentData before it is replaced, so this order must stay.
	 * Synchronized, so a refresh and a scheduled poll of one provider never diff at once, and
	 * each run reads updateData once.
	 */
	private Runnable mapPoiModifier = new Runnable() {
		
		@Override
		public synchronized void run() {
			List<T> data = updateData;
			// generate add
			toAdd = generateToAddList(data);		
			// generate del
			toRemove = generateToRemoveList(data);
			// swap data
			currentData = data;
			// add to MAP
			for (LirePoi<T> poi : toAdd) {
				// Without a listener nothing reaches the container, yet currentData is already
				// swapped. These items are then not reported again on later updates.
				if(callback != null) {
					callback.onPOIReleased(poi);
					poiContainer.addPoi(poi);
				}
			}
			//remove from MAP
			for (LirePoi<?> poi : toRemove) {
				if(callback != null) {
					callback.onPOIDisappeared(poi);
					poiContainer.removePoi(poi);
				}
			}
			
		}
	};
	
	
	protected LirePoiContainer poiContainer;
	
	private List<LirePoi<T>> toAdd;
	private List<LirePoi<?>> toRemove;
	
	private List<T> currentData;
	private List<T> updateData;
	
	public static enum ProviderType {
		BROADCAST_ALL, MY_REQUEST_AREAS, STREAMS_RECOMMENDED,
		STREAMS_FROM_FOLLOWED_PEOPLE, STREAMS_ECHOED,
		STREAMS_MOST_WATCHED
	}
	
	protected ProviderType type;
	
	private OnPoiChangedListener callback;
	
	private ScheduledExecutorService executor;
	private ScheduledFuture<?> future;
	
	protected LirePoiProvider(Context context, ScheduledExecutorService executor) {
		this.context = context;
		this.executor = executor;
		this.poiContainer = new LirePoiContainer();
		this.currentData = new ArrayList<T>();
	}
	
	public void setOnPoiChangedListener(OnPoiChangedListener callback) {
		this.callback = callback;
	}
	
	public void start() {
		if (future == null) {
			// Initial delay 0 runs the first fetch at once, then every 10 seconds. A second call
			// to start() does not schedule twice.
			future = executor.scheduleAtFixedRate(this, 0, AUTOMATED_REFRESH_TIME_SECONDS, TimeUnit.SECONDS);
		}
	}
	
	public void stop() {
		if (future != null) {
			// cancel(true) interrupts a fetch that is currently running.
			future.cancel(true);
			future = null;
		}
	}

	public void refresh(){
		try {
			executor.submit(this);
		} catch (RejectedExecutionException r) {
			// the executor is already shut down
		}
		
	}
	
	@Override
	public void run() {
		getUpdateFromServer();
	}

	/**
	 * Fetches the current data and hands it to {@link #processUpdate(List)}.
	 */
	protected abstract void getUpdateFromServer();
	
	/**
	 * Called from {@link #generateToAddList(List)} method to validate the data in the list.
	 * @param data
	 * @return
	 */
	protected abstract boolean isGood(T data);
	
	/**
	 * Called from {@link #getUpdateFromServer} to process the input list.
	 * @param updatedData
	 */
	protected void processUpdate(List<T> updatedData) {
		this.updateData = updatedData;
		try {
			executor.submit(mapPoiModifier);
		} catch (RejectedExecutionException r) {
			// the executor is already shut down
		}
	}
	
	/**
	 * Called from {@link #generateToAddList(List)} method to convert the data objects to
	 * {@link LirePoi} objects.
	 * @param data
	 */
	protected abstract LirePoi<T> createPoiFromResponseData(T data);


	private List<LirePoi<T>> generateToAddList(List<T> updatedData) {
		List<LirePoi<T>> toAdd = new ArrayList<LirePoi<T>>();
		for (T data : updatedData) {
			if (isGood(data)) {
				// Relies on T's equals. Duplicate entries within updatedData each produce their
				// own POI.
				if (!currentData.contains(data)) {
					LirePoi<T> poi = createPoiFromResponseData(data);
					toAdd.add(poi);
				}
			}
		}
		
		return toAdd;
	}
	
	
	private List<LirePoi<?>> generateToRemoveList(List<T> updatedData) {
		List<LirePoi<?>> toRemove = new ArrayList<LirePoi<?>>();
		for (T data : currentData) {
			if(!updatedData.contains(data)) {
				// getPoiByData returns null for data that never made it into the container, and
				// such data has nothing to remove.
				LirePoi<?> poi = poiContainer.getPoiByData(data);
				if (poi != null) {
					toRemove.add(poi);
				}
			}
		}
		
		return toRemove;
	}
	
	
	
	
	
}
