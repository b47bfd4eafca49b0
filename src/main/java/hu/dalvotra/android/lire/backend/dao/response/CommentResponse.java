package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

/**
 * One comment on a stream: its text, its author and when it was sent (epoch milliseconds).
 */
public class CommentResponse {

    @Key
    public String comment;
    @Key
    public Integer id;
    @Key
    public Long sent;
    @Key
    public BasicUserDataResponse user;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (comment == null ? 0 : comment.hashCode());
        result = prime * result + (id == null ? 0 : id.hashCode());
        result = prime * result + (sent == null ? 0 : sent.hashCode());
        return result;
    }

    /**
     * The same comment fetched twice is equal: id, sent and comment match, two nulls counting as
     * equal. CommentStore relies on this to show each comment once.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CommentResponse)) {
            return false;
        }
        final CommentResponse o = (CommentResponse) obj;
        return same(comment, o.comment) && same(id, o.id) && same(sent, o.sent);
    }

    private static boolean same(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
