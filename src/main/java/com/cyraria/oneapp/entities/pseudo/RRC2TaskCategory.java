/*
 * Defines three task filter choices, each holding the id of its label string resource.
 */
package com.cyraria.oneapp.entities.pseudo;

import com.cyraria.oneapp.core.R;

public enum RRC2TaskCategory {
	All(R.string.rrc2_task_status_filter_all), 
	NotVisited(R.string.rrc2_task_status_filter_not_visited), 
	Visited(R.string.rrc2_task_status_filter_visited);

	/**
	 * Set once per constant and read back through getMessageTextResourceId.
	 */
	private final int messageTextResourceId;
	
	private RRC2TaskCategory(final int messageTextResourceId) {
		this.messageTextResourceId = messageTextResourceId;
	}
	
	public int getMessageTextResourceId() {
		return this.messageTextResourceId;
	}
}
