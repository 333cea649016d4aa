package com.wellelor.clip.beans;

/**
 * A clipboard record as the lists show it.
 */
public interface ClipRecordInterface {

	long getId();

	String getText();

	String getCreatedTime();
}
