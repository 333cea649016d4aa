package com.baidu.voicerecognition.android;

/**
 * Marks the classes of the public voice API whose names must survive code shrinking.
 */
public interface NoProGuard {
}
