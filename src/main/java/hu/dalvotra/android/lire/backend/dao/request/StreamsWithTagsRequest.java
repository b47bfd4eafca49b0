/*
 * Request body holding a list of integer tag ids for a stream query.
 */
package hu.dalvotra.android.lire.backend.dao.request;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.util.List;

public class StreamsWithTagsRequest {
	@Key
	public List<Integer> tags;
}
