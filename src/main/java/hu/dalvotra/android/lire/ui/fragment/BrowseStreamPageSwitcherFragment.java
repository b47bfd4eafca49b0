package hu.dalvotra.android.lire.ui.fragment;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.dao.wrapped.StreamDataWithCountryCode;
import hu.dalvotra.android.lire.ui.activity.PlayerActivity;
import hu.dalvotra.android.lire.ui.adapter.BrowseStreamPageFooterGridAdapter;
import hu.dalvotra.android.lire.ui.fragment.base.BaseAdapterFragment;
import hu.dalvotra.android.lire.ui.fragment.base.FeatureConfiguration;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class BrowseStreamPageSwitcherFragment extends BaseAdapterFragment<StreamDataWithCountryCode> {

    /**
     * Both configurations differ only in sort type.
     */
    public static final FeatureConfiguration configurationClosest = new FeatureConfiguration.Builder(FeatureConfiguration.ViewType.GRID).setEmptyScreenStringRes(
            R.string.browse_no_current_streams).hasAutoRefresh(true).hasMassDriver(true).hasPullToRefresh(true).setMassDriverThreshold(7).setSortType(
            FeatureConfiguration.SortType.LATEST_CLOSEST).build();

    public static final FeatureConfiguration configurationEchoes = new FeatureConfiguration.Builder(FeatureConfiguration.ViewType.GRID).setEmptyScreenStringRes(
            R.string.browse_no_current_streams).hasAutoRefresh(true).hasMassDriver(true).hasPullToRefresh(true).setMassDriverThreshold(7).setSortType(
            FeatureConfiguration.SortType.LATEST_ECHOES).build();

    private boolean isFilterListActive = true;
    private boolean isLocationSet = false;

    private Handler handler = new Handler();

    /**
     * Retries every 2000 ms, while the fragment is started, until the activity is attached, a
     * location exists and geocoding yields an address. After the country code is set, it stops
     * rescheduling itself.
     */
    private Runnable locationChecker = new Runnable() {

        @Override
        public void run() {

            if (getLireActivity() == null) {
                handler.postDelayed(this, 2000);
            } else {
                Location location = getLireActivity().getLocation();

                if (location == null) {
                    handler.postDelayed(this, 2000);
                } else {

                    Address address = decodeLocation(location);
                    if (address == null) {
                        handler.postDelayed(this, 2000);
                    } else {
                        setAdapterCountryCode(address);
                    }
                }
            }
        }
    };

    private Address decodeLocation(Location location) {
        Geocoder geocoder = new Geocoder(getActivity());
        Address address = null;

        try {
            // Only one result is requested. An IOException leaves address null, which also
            // triggers a retry.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            // no match yields null, so the caller retries later
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return address;

    }

    private void setAdapterCountryCode(Address address) {

        // Lowercased with Locale.ENGLISH so the result doesn't depend on the device locale: "HU"
        // becomes "hu". An address without a country, e.g. at sea, gives "", the adapter's start.
        String countryCode = address.getCountryCode();
        getAdapter().setCountryCode(countryCode == null ? "" : countryCode.toLowerCase(Locale.ENGLISH));

        // Set once an address has supplied the country code.
        isLocationSet = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Posted on every start, so the country code is looked up again each time the fragment
        // becomes visible. onStop ends the loop.
        handler.post(locationChecker);
    }

    @Override
    public void onStop() {
        handler.removeCallbacks(locationChecker);
        super.onStop();
    }

    @Override
    public void onItemClicked(StreamDataWithCountryCode item) {

        // A null item animates the dataset change instead of opening the player.
        if (item != null) {
            startActivity(new Intent(getActivity(), PlayerActivity.class).putExtra(PlayerActivity.STREAM_DATA, item).setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } else {
            animateDatasetChange();
        }
    }

    @Override
    public BrowseStreamPageFooterGridAdapter getAdapter() {
        // Only works if the base class created a BrowseStreamPageFooterGridAdapter. Any other
        // adapter throws ClassCastException.
        return (BrowseStreamPageFooterGridAdapter) super.getAdapter();
    }
}
