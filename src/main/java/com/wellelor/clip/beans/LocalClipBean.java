/*
 * Holds one clip's id, text and creation time in milliseconds, with NO_ID marking a record not yet
 * stored. Equality uses text and timestamp only, so a stored record and its unstored twin compare
 * equal.
 */
package com.wellelor.clip.beans;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocalClipBean implements ClipRecordInterface {

	public static final long NO_ID = -1;
	private static final String DEBUG_FORMAT_STRING = "%s[id=%d, text=%s, timestamp=%d]";
	private long mId, mTimestampMillis;
	private String mText;

	public LocalClipBean(long id, String text, long timestampMillis) {
		this.mId = id;
		this.mText = text;
		this.mTimestampMillis = timestampMillis;
	}

	public LocalClipBean(String text, long timestampMillis) {
		this(LocalClipBean.NO_ID, text, timestampMillis);
	}

	/**
	 * Gives an unstored record its new id; a source that already carries an id is rejected.
	 */
	public LocalClipBean(LocalClipBean otherRecord, long newRecordId) {
		if (otherRecord.getId() != NO_ID) {
			throw new IllegalArgumentException("Record to copy cannot have an ID already assigned.");
		}

		this.mId = newRecordId;
		this.mText = otherRecord.mText;
		this.mTimestampMillis = otherRecord.mTimestampMillis;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		LocalClipBean other = (LocalClipBean) obj;
		if (mText == null) {
			if (other.mText != null)
				return false;
		} else if (!mText.equals(other.mText))
			return false;

		return (this.mTimestampMillis == other.mTimestampMillis);
	}

	@Override
	public String getCreatedTime() {
		// SimpleDateFormat is not thread-safe, so creating one per call keeps concurrent callers
		// apart; output uses the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateString = sdf.format(new Date(getTimestamp()));
		return dateString;
	}

	@Override
	public long getId() {
		return this.mId;
	}

	@Override
	public String getText() {
		return this.mText;
	}

	public long getTimestamp() {
		return this.mTimestampMillis;
	}

	public void setText(String text) {
		this.mText = text;
	}

	public void setTimestamp(long timestamp) {
		this.mTimestampMillis = timestamp;
	}

	@Override
	public String toString() {
		// Example output: LocalClipBean[id=5, text=hi, timestamp=1000].
		return String.format(DEBUG_FORMAT_STRING, getClass().getSimpleName(), mId, mText, mTimestampMillis);
	}

}
