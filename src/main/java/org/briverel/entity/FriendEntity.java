/*
 * Holds one friend's clientId; the no-arg constructor lets a JSON reader build it and fill it
 * through setClientId.
 */
package org.briverel.entity;

public class FriendEntity {

	private String clientId;

	public FriendEntity() {
	}

	public FriendEntity(String clientId) {
		this.clientId = clientId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
}
