/*
 * Base class giving each model an UpdateStatus, which stays null until set.
 */
package com.fenvovel.onboard.db.model;

public abstract class TgModel {

	protected UpdateStatus status;
	
	public UpdateStatus getStatus() {
		return status;
	}

	public void setStatus(UpdateStatus status) {
		this.status = status;
	}
}
