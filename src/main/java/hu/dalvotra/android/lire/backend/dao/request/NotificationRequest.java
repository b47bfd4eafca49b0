/*
 * Request body turning notifications on or off with one flag.
 */
package hu.dalvotra.android.lire.backend.dao.request;

import hu.dalvotra.android.lire.backend.rest.core.Key;

public class NotificationRequest {
	@Key
	public Boolean notifications;
}
