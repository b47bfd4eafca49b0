/*
 * Owns one scheduled pool shared by a broadcast provider and a request provider, and passes start,
 * stop, refresh and listener calls on to them, optionally filtered by ProviderType. Providers
 * schedule their polling and their map updates on this pool. After shutdown the pool rejects new
 * work, and the providers' refresh and update submissions then quietly do nothing.
 */
package hu.dalvotra.android.lire.ui.core.map;

import android.app.Activity;

import hu.dalvotra.android.lire.ui.adapter.BroadcastsPoiProvider;
import hu.dalvotra.android.lire.ui.adapter.RequestsPoiProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class LirePoiProviders {

  /**
   * Equals the number of providers added in the constructor.
   */
  private static final int PROVIDER_COUNT = 2;

  private ScheduledExecutorService executor = Executors.newScheduledThreadPool(PROVIDER_COUNT);

  private List<LirePoiProvider<?>> providers;

  public LirePoiProviders(Activity mainActivity) {
    providers = new ArrayList<LirePoiProvider<?>>();

		/* INIT PROVIDERS */
    providers.add(new BroadcastsPoiProvider(mainActivity, executor));
    providers.add(new RequestsPoiProvider(mainActivity, executor));
  }

  public void startProviders() {
    for (LirePoiProvider<?> provider : providers) {
      provider.start();
    }
  }

  public void stopProviders() {
    for (LirePoiProvider<?> provider : providers) {
      provider.stop();
    }
  }

  /**
   * Stops at the first provider with a matching type, unlike stopProvider and refreshProvider,
   * which act on every match. A provider whose type is null never matches.
   */
  public void startProvider(LirePoiProvider.ProviderType providerType) {
    for (LirePoiProvider<?> provider : providers) {
      if (provider.type == providerType) {
        provider.start();
        break;
      }
    }
  }

  public void stopProvider(LirePoiProvider.ProviderType providerType) {
    for (LirePoiProvider<?> provider : providers) {
      if (provider.type == providerType) {
        provider.stop();
      }
    }
  }

  /**
   * Cancels each periodic task first. executor.shutdown then lets tasks already submitted finish
   * but rejects new ones.
   */
  public void shutdown() {
    stopProviders();
    executor.shutdown();
  }

  public void refreshAllProvider() {
    for (LirePoiProvider<?> provider : providers) {
      provider.refresh();
    }
  }

  public void refreshProvider(LirePoiProvider.ProviderType providerType) {
    for (LirePoiProvider<?> provider : providers) {
      if (provider.type == providerType) {
        provider.refresh();
      }
    }
  }

  public void setOnPoiChangedListener(OnPoiChangedListener poiChangedListener) {
    for (LirePoiProvider<?> provider : providers) {
      provider.setOnPoiChangedListener(poiChangedListener);
    }
  }

  /**
   * Assumes only BroadcastsPoiProvider instances carry the BROADCAST_ALL type. Any other class
   * with that type would make the cast throw ClassCastException.
   */
  public void setOnStreamsCountChangeListener(BroadcastsPoiProvider.OnStreamsCountChangeListener listener) {
    for (LirePoiProvider<?> poiProvider : providers) {
      if (poiProvider.type == LirePoiProvider.ProviderType.BROADCAST_ALL) {
        ((BroadcastsPoiProvider) poiProvider).setOnStreamsCountChangeListener(listener);
      }
    }
  }


}
