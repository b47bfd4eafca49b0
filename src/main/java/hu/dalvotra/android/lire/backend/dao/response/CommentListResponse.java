package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.util.List;

/**
 * Wrapper holding a list of comments in its elements field.
 */
public class CommentListResponse {

    @Key
    public List<CommentResponse> elements;
}
