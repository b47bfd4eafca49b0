/*
 * Request body for a comment by a user on a stream, with its sent time.
 */
package hu.dalvotra.android.lire.backend.dao.request;

import hu.dalvotra.android.lire.backend.rest.core.Key;

public class CommentRequest {
	@Key
	public Integer userId;
	
	@Key
	public Integer streamId;
	
	@Key
	public Long sent;
	
	@Key
	public String comment;
}
