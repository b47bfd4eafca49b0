/*
 * Generic list adapter that keeps two lists: a display list that getCount and getItem read and a
 * comparator may sort, and a copy of the last setData input in its received order. setData, remove
 * and setComparator keep both lists in step and call notifyDataSetChanged so attached views
 * refresh. Subclasses supply getItemId and getView, and many override getCount to cap how many
 * rows are shown.
 */
package hu.dalvotra.android.lire.ui.adapter;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import hu.dalvotra.android.lire.ui.core.LireFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BaseTypedAdapter<T> extends BaseAdapter implements Filterable {
    private List<T> data = Collections.emptyList();
    /**
     * Unsorted copy of the last input, used to re-sort from scratch when the comparator changes.
     */
    private List<T> rawData = Collections.emptyList();
    private Comparator<? super T> comparator;
    private Context context;

    public BaseTypedAdapter(LireFragment fragment) {
        data = new ArrayList<>();
        context = fragment.getActivity();
    }

    public BaseTypedAdapter(LireFragment fragment, Comparator<? super T> comparator) {
        this(fragment);
        this.comparator = comparator;
    }

    private List<T> preventNull(List<T> data) {
        if(data == null) {
            data = Collections.emptyList();
        }
        return data;
    }

    /**
     * The caller's list itself becomes the display list and is sorted in place, so the caller sees
     * the new order; rawData is copied before sorting and keeps input order. A null update becomes
     * an empty list.
     */
    public void setData(List<T> update) {
        data = preventNull(update);
        rawData = new ArrayList<>(data);
        if(comparator != null) {
            Collections.sort(data, comparator);
        }
        notifyDataSetChanged();
    }

    public void proceedWithChanges() {

    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Removes the first equal element from both lists and returns whether the display list held
     * it.
     */
    public boolean remove(T data) {
        boolean toReturn = this.data.remove(data);
        rawData.remove(data);
        notifyDataSetChanged();
        return toReturn;
    }

    /**
     * A non-null comparator re-sorts a fresh copy of rawData through setData; null keeps the
     * current order as it is.
     */
    public void setComparator(Comparator<? super T> comparator) {
        this.comparator = comparator;
        if(comparator != null) {
            setData(new ArrayList<>(rawData));
        }
    }

    @Override
    public Filter getFilter() {
        return null;
    }
}
