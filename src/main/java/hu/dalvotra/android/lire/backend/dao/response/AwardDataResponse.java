package hu.dalvotra.android.lire.backend.dao.response;

import java.io.Serializable;

/**
 * One award of a user. Serializable, because TopScoredUserDataResponse lists them. No field is
 * read by the app yet.
 */
public class AwardDataResponse implements Serializable {

    private static final long serialVersionUID = -2716310962513316583L;
}
