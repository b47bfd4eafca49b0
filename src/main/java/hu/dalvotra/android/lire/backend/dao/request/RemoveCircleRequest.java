/*
 * Request body that removes one user, whose id is given at construction, from a circle through a
 * one-element `removeUsers` list.
 */
package hu.dalvotra.android.lire.backend.dao.request;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.util.ArrayList;
import java.util.List;

public class RemoveCircleRequest {
	public RemoveCircleRequest(int userID) {
		removeUsers.add(Integer.valueOf(userID));
	}
	
	@Key
	public List<Integer> removeUsers = new ArrayList<Integer>(1);
}
