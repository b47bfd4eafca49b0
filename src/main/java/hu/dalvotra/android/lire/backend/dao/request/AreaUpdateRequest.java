/*
 * Request body that changes the radius of the area identified by `id`.
 */
package hu.dalvotra.android.lire.backend.dao.request;

import hu.dalvotra.android.lire.backend.rest.core.Key;

public class AreaUpdateRequest {
	@Key
	public Integer id;
	@Key
	public Integer radius;
}
