/*
 * Source of items that hands its data to the callback given to getUpdate.
 */
package hu.dalvotra.android.lire.ui.adapter;

public interface DataSource<T> {
    public void getUpdate(DataSourceCallback<T> callback);
}
