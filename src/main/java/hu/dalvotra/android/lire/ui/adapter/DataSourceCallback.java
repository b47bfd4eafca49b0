/*
 * Receiver for the list of items a DataSource produces in getUpdate.
 */
package hu.dalvotra.android.lire.ui.adapter;

import java.util.List;

public interface DataSourceCallback<T> {
    public void onUpdate(List<T> update);
}
