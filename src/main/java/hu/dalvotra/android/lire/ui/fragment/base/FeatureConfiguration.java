package hu.dalvotra.android.lire.ui.fragment.base;

import android.os.Parcel;
import android.os.Parcelable;

import hu.dalvotra.android.lire.R;

/**
 * Immutable option set for a feature screen, created only through Builder and passed around as a
 * Parcelable. A configuration either has a ViewType or, when built from a CustomContentDescriptor,
 * a custom layout with a null view type.
 */
public class FeatureConfiguration implements Parcelable
{
    // --------------------- Public static final fields ---------------------

    public static final Creator<FeatureConfiguration> CREATOR = new Creator<FeatureConfiguration>()
    {
        @Override
        public FeatureConfiguration[] newArray(int size)
        {
            return new FeatureConfiguration[size];
        }

        @Override
        public FeatureConfiguration createFromParcel(Parcel source)
        {
            // Delegates to the private Parcel constructor, which must read fields in exactly the
            // order writeToParcel writes them.
            return new FeatureConfiguration(source);
        }
    };

    public static final String KEY_FEATURE_CONFIGURATION = "KEY_FEATURE_CONFIGURATION";

    // --------------------- Private final fields ---------------------

    private final ViewType viewType;
    private final SortType sortType;
    private final SelectionType selectionType;
    private final boolean hasMassDriver;
    private final int massDriverThreshold;
    private final boolean hasPullToRefresh;
    private final int emptyScreenStringRes;
    private final CustomContentDescriptor customContentDescriptor;
    private final boolean hasAutoRefresh;

    // --------------------- Constructors ---------------------

    private FeatureConfiguration(Parcel source)
    {
        // Reads must match writeToParcel one for one. Adding, removing or reordering a field on
        // one side only shifts every later read and corrupts the object. Null enums written by
        // writeSerializable come back as null, so hasSort() and hasSelection() keep their meaning
        // after a round trip.
        viewType = (ViewType) source.readSerializable();
        sortType = (SortType) source.readSerializable();
        selectionType = (SelectionType) source.readSerializable();
        // Booleans travel as ints. They are written as 1 or 0, and any non-zero value reads back
        // as true.
        hasMassDriver = source.readInt() != 0;
        massDriverThreshold = source.readInt();
        hasPullToRefresh = source.readInt() != 0;
        emptyScreenStringRes = source.readInt();
        // The descriptor's class loader is passed so the nested Parcelable class can be resolved.
        // A null descriptor written by writeParcelable reads back as null.
        customContentDescriptor = source.readParcelable(CustomContentDescriptor.class.getClassLoader());
        hasAutoRefresh = source.readInt() != 0;
    }

    /**
     * Only Builder calls this, so Builder's defaults (threshold 1, all flags false) apply to
     * anything not set explicitly.
     */
    private FeatureConfiguration(ViewType viewType, SortType sortType, SelectionType selectionType,
            boolean hasMassDriver, int massDriverThreshold, boolean hasPullToRefresh,
            int emptyScreenStringRes, CustomContentDescriptor customContentDescriptor, boolean hasAutoRefresh)
    {
        this.viewType = viewType;
        this.sortType = sortType;
        this.selectionType = selectionType;
        this.hasMassDriver = hasMassDriver;
        this.massDriverThreshold = massDriverThreshold;
        this.hasPullToRefresh = hasPullToRefresh;
        this.emptyScreenStringRes = emptyScreenStringRes;
        this.customContentDescriptor = customContentDescriptor;
        this.hasAutoRefresh = hasAutoRefresh;
    }

    // --------------------- Getters ---------------------

    /**
     * Returns a given type of viewtype
     *
     * @return the viewtype
     */
    public ViewType getViewType()
    {
        return viewType;
    }

    /**
     * True, if this feature has sortType mode
     *
     * @return
     */
    public boolean hasSort()
    {
        // A null sort type is the only marker for a feature without sort mode.
        return sortType != null;
    }

    /**
     * Returns the sortType mode. Only valid, if hasSort() returns true
     *
     * @return the sortType mode
     */
    public SortType getSortType()
    {
        return sortType;
    }

    /**
     * True, if this feature has selection mode
     *
     * @return
     */
    public boolean hasSelection()
    {
        // Same rule as hasSort(): a null selection type means no selection mode.
        return selectionType != null;
    }

    /**
     * Returns the selection mode. Only valid, if hasSelection() returns true
     *
     * @return the selection mode
     */
    public SelectionType getSelectionType()
    {
        return selectionType;
    }

    /**
     * Returns true, if this feature has a mass driver
     *
     * @return
     */
    public boolean hasMassDriver()
    {
        return hasMassDriver;
    }

    /**
     * Returns the amount scrolled offset, from which visibility the mass driver
     * must be displayed. Only valid, if hasMassDriver() returns true.
     *
     * @return
     */
    public int getMassDriverThreshold()
    {
        return massDriverThreshold;
    }

    /**
     * Returns true, if this feature contains a pull to refresh feature.
     *
     * @return
     */
    public boolean hasPullToRefresh()
    {
        return hasPullToRefresh;
    }

    /**
     * Return the empty screen string resource identifier
     *
     * @return
     */
    public int getEmptyScreenStringRes()
    {
        return emptyScreenStringRes;
    }

    /**
     * Returns true, if this feature has no view type but a custom content
     * descriptor.
     *
     * @return
     */
    public boolean hasCustomLayout()
    {
        // Both checks matter, because a descriptor stored alongside a view type is ignored here.
        // Builder never produces that mix. The descriptor constructor forces viewType to null, and
        // the ViewType constructor leaves the descriptor null. A descriptor Builder given null
        // yields neither a view type nor a custom layout.
        return viewType == null && customContentDescriptor != null;
    }

    /**
     * Returns the custom content descriptor. Only valid if hasCustomLayout()
     * resturn true
     *
     * @return the custom layout descriptor
     */
    public CustomContentDescriptor getCustomContentDescriptor()
    {
        return customContentDescriptor;
    }

    /**
     * Returns true, if this fragment had auto data refresh
     *
     * @return
     */
    public boolean hasAutoRefresh()
    {
        return hasAutoRefresh;
    }

    // --------------------- Interface Parcelable ---------------------

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This write order is the format the Parcel constructor reads back, so keep both in step.
        dest.writeSerializable(viewType);
        dest.writeSerializable(sortType);
        dest.writeSerializable(selectionType);
        // Booleans are written as 1/0 ints to match the != 0 reads.
        dest.writeInt(hasMassDriver ? 1 : 0);
        dest.writeInt(massDriverThreshold);
        dest.writeInt(hasPullToRefresh ? 1 : 0);
        dest.writeInt(emptyScreenStringRes);
        // Flags are forwarded so the nested descriptor is written in the same context.
        dest.writeParcelable(customContentDescriptor, flags);
        dest.writeInt(hasAutoRefresh ? 1 : 0);
    }

    // --------------------- Internal types ---------------------

    /**
     * Type of the view type
     *
     */
    public enum ViewType
    {
        LIST, GRID;
    }

    /**
     * Type of ordering for this feature set
     *
     */
    public enum SortType
    {
        /**
         * Each sort type offers two choices, each with a string and a drawable resource, read
         * through the first/second getters.
         */
        LATEST_CLOSEST(R.string.browse_latest, R.drawable.browse_latest_filter_picto,
                R.string.browse_closest, R.drawable.browse_closest_filter_picto),
        LATEST_ECHOES(R.string.browse_latest, R.drawable.browse_latest_filter_picto,
                R.string.browse_echoes, R.drawable.browse_closest_filter_picto);

        private final int firstStringResId;
        private final int firstDrawableResId;
        private final int secondStringResId;
        private final int secondDrawableResId;

        private SortType(int firstStringResId, int firstDrawableResId,
                int secondStringResId, int secondDrawableResId)
        {
            this.firstStringResId = firstStringResId;
            this.firstDrawableResId = firstDrawableResId;
            this.secondStringResId = secondStringResId;
            this.secondDrawableResId = secondDrawableResId;
        }

        /**
         * Returns the string resource identifier of the 1st sortType
         *
         * @return the 1st string resource identifier
         */
        public int getFirstStringResId()
        {
            return firstStringResId;
        }

        /**
         * Returns the drawable resource identifier of the 1st sortType
         *
         * @return the 1st image drawable resource identifier
         */
        public int getFirstDrawableResId()
        {
            return firstDrawableResId;
        }

        /**
         * Returns the string resource identifier of the 2nd sortType
         *
         * @return the 2nd string resource identifier
         */
        public int getSecondStringResId()
        {
            return secondStringResId;
        }

        /**
         * Returns the drawable resource identifier of the 2nd sortType
         *
         * @return the 2nd image drawable resource identifier
         */
        public int getSecondDrawableResId()
        {
            return secondDrawableResId;
        }
    }

    /**
     * Type of the selectable behavior for the data set of this feature
     *
     */
    public enum SelectionType
    {
        SINGLE, MULTI;
    }

    /**
     * Helper class to hold data for a given custom layout.
     *
     */
    public static class CustomContentDescriptor implements Parcelable
    {
        // --------------------- Public static final fields ---------------------

        public static final Creator<CustomContentDescriptor> CREATOR = new Creator<CustomContentDescriptor>()
        {
            @Override
            public CustomContentDescriptor[] newArray(int size)
            {
                return new CustomContentDescriptor[size];
            }

            @Override
            public CustomContentDescriptor createFromParcel(Parcel source)
            {
                return new CustomContentDescriptor(source);
            }
        };

        // --------------------- Private final fields ---------------------

        private final int layoutResId;
        private final int listId;

        // --------------------- Constructors ---------------------

        /**
         * Constructor of the class
         *
         * @param layoutResId layout resource identifier to inflate
         * @param listId view identifier to fill the layout with
         */
        public CustomContentDescriptor(int layoutResId, int listId)
        {
            this.layoutResId = layoutResId;
            this.listId = listId;
        }

        private CustomContentDescriptor(Parcel source)
        {
            layoutResId = source.readInt();
            listId = source.readInt();
        }

        // --------------------- Getters ---------------------

        /**
         * Returns the associated layout resource identifier
         *
         * @return the associated layout resource identifier
         */
        public int getLayoutResId()
        {
            return layoutResId;
        }

        /**
         * Returns the associated view identifier for the generic component
         * @return the associated view identifier
         */
        public int getListId()
        {
            return listId;
        }

        // --------------------- Interface Parcelable ---------------------

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(layoutResId);
            dest.writeInt(listId);
        }
    }

    /**
     * Class used to build the complex parameter set of a feature configuration
     * instance in a well describing fluent interface
     *
     */
    public static class Builder
    {
        // --------------------- Private fields ---------------------

        private final ViewType viewType;
        /**
         * Left null unless set, which leaves the built configuration without sort mode.
         */
        private SortType sortType;
        private SelectionType selectionType;
        private boolean hasMassDriver = false;
        /**
         * The threshold of 1 applies whenever setMassDriverThreshold() is not called. It is stored
         * even if hasMassDriver stays false.
         */
        private int massDriverThreshold = 1;
        private boolean hasPullToRefresh = false;
        /**
         * Left at 0 unless setEmptyScreenStringRes() is called.
         */
        private int emptyScreenStringRes;
        private boolean hasAutoRefresh = false;
        private CustomContentDescriptor customContentDescriptor;

        // --------------------- Constructors ---------------------

        /**
         * Constructor of the class.
         *
         * @param customContentDescriptor the custom content descriptor to use with this configuration
         */
        public Builder(CustomContentDescriptor customContentDescriptor)
        {
            // Custom layout variant. viewType is fixed to null so hasCustomLayout() can report
            // true for a non-null descriptor.
            this.customContentDescriptor = customContentDescriptor;
            this.viewType = null;
        }

        /**
         * Constructor of the class
         *
         * @param viewType the view type to use with this configuration
         */
        public Builder(ViewType viewType)
        {
            // View type variant. The descriptor stays null, so hasCustomLayout() is false.
            this.viewType = viewType;
        }

        // --------------------- Public methods ---------------------

        /**
         * Sets the intended sortType type
         *
         * @param sortType the sortType type
         * @return this object
         */
        public Builder setSortType(SortType sortType)
        {
            this.sortType = sortType;
            return this;
        }

        /**
         * Sets the intended selection type
         *
         * @param selectionType the selection type
         * @return this object
         */
        public Builder setSelectionType(SelectionType selectionType)
        {
            this.selectionType = selectionType;
            return this;
        }

        /**
         * Sets, if this feature has mass driver associeted with it
         *
         * @param hasMassDriver true, if this feature has mass driver
         * @return this object
         */
        public Builder hasMassDriver(boolean hasMassDriver)
        {
            this.hasMassDriver = hasMassDriver;
            return this;
        }

        /**
         * Only valid if hasMassDriver() return true. Sets the treshold that
         * should be the activator of the mass driver
         *
         * @param massDriverThreshold the treshold to activate
         * @return this object
         */
        public Builder setMassDriverThreshold(int massDriverThreshold)
        {
            this.massDriverThreshold = massDriverThreshold;
            return this;
        }

        /**
         * True, if this feature supports pull to refresh
         *
         * @param hasPullToRefresh
         * @return this object
         */
        public Builder hasPullToRefresh(boolean hasPullToRefresh)
        {
            this.hasPullToRefresh = hasPullToRefresh;
            return this;
        }

        /**
         * Sets the screen string resource to display in case, theres are no
         * data in this object.
         *
         * @param emptyScreenStringRes the screen string resource
         * @return this object
         */
        public Builder setEmptyScreenStringRes(int emptyScreenStringRes)
        {
            this.emptyScreenStringRes = emptyScreenStringRes;
            return this;
        }

        /**
         * True, if this fragment had auto data refresh
         *
         * @param hasAutoRefresh
         * @return this object
         */
        public Builder hasAutoRefresh(boolean hasAutoRefresh)
        {
            this.hasAutoRefresh = hasAutoRefresh;
            return this;
        }

        /**
         * Finalizes the building of the feature configuration parameter
         *
         * @return the prepared feature configuration
         */
        public FeatureConfiguration build()
        {
            // Each call returns a new configuration from the current values, so the builder can
            // still be changed and reused afterwards.
            return new FeatureConfiguration(viewType, sortType, selectionType,
                    hasMassDriver, massDriverThreshold, hasPullToRefresh, emptyScreenStringRes,
                    customContentDescriptor, hasAutoRefresh);
        }
    }
}
