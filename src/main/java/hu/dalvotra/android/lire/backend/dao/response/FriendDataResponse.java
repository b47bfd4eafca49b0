package hu.dalvotra.android.lire.backend.dao.response;

import java.util.Comparator;

/**
 * A Facebook friend. id is null when the friend does not use the app yet, who can then be
 * invited through facebookId.
 */
public class FriendDataResponse extends BasicUserDataResponse {

    private static final long serialVersionUID = 3310447632785905114L;

    /**
     * Friends using the app (non-null id) first, then the ones to invite. The order within each
     * group is kept.
     */
    public static final Comparator<FriendDataResponse> INVITED_COMPARATOR = new Comparator<FriendDataResponse>() {

        @Override
        public int compare(final FriendDataResponse lhs, final FriendDataResponse rhs) {
            return Boolean.compare(lhs.id == null, rhs.id == null);
        }
    };
}
