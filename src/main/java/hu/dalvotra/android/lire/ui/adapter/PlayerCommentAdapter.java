/*
 * Binds comment responses to PlayerCommentItem rows, optionally in comparator order, and reuses
 * recycled row views.
 */
package hu.dalvotra.android.lire.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import hu.dalvotra.android.lire.backend.dao.response.CommentResponse;
import hu.dalvotra.android.lire.ui.core.LireFragment;
import hu.dalvotra.android.lire.ui.item.PlayerCommentItem;

import java.util.Comparator;

public class PlayerCommentAdapter extends BaseTypedAdapter<CommentResponse> {

    /**
     * @see BaseTypedAdapter
     * @param fragment
     */
    public PlayerCommentAdapter(LireFragment fragment) {
        super(fragment);
    }

    /**
     * @see BaseTypedAdapter
     * @param fragment
     * @param comparator
     */
    public PlayerCommentAdapter(LireFragment fragment, Comparator<CommentResponse> comparator) {
        super(fragment, comparator);
    }

    @Override
    public long getItemId(int position) {
        // The comment id is narrowed to int and widened back to long to serve as the row id.
        return getItem(position).id.intValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A view is created only when none is recycled; either way it is refilled with the
            // comment at this position.
            convertView = new PlayerCommentItem(getContext());
        }

        ((PlayerCommentItem) convertView).displayFromCommentData(getItem(position));

        return convertView;
    }
}
