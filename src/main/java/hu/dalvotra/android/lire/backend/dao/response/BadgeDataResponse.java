package hu.dalvotra.android.lire.backend.dao.response;

/**
 * One badge of a user. No field is read by the app yet.
 */
public class BadgeDataResponse {
}
