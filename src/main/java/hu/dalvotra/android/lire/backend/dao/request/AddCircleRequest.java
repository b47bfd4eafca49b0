/*
 * Request body that adds one user, whose id is given at construction, to a circle through a
 * one-element `addUsers` list.
 */
package hu.dalvotra.android.lire.backend.dao.request;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.util.ArrayList;
import java.util.List;

public class AddCircleRequest {
	public AddCircleRequest(int userID) {
		addUsers.add(Integer.valueOf(userID));
	}
	
	@Key
	public List<Integer> addUsers = new ArrayList<Integer>(1);
}
