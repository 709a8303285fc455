/*
 * Three gender values, each bound to an Android string resource id that UI code can resolve to a
 * localized label.
 */
package com.cyraria.oneapp.entities;

import com.cyraria.oneapp.core.R;

public enum Gender {
	Male(R.string.gender_male),
	Female(R.string.gender_female),
	NotSet(R.string.gender_notset);

	final int messageTextResourceId;

	private Gender(int messageTextResourceId) {
		this.messageTextResourceId = messageTextResourceId;
	}

	public int getMessageTextResourceId() {
		return messageTextResourceId;
	}
}
