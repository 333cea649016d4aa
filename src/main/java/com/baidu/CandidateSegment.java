/*
 * Plain holder for one span of tracked text: its candidates, start and length.
 */
package com.baidu;

import com.baidu.voicerecognition.android.Candidate;

import java.util.List;

class CandidateSegment {
	List<Candidate> candidates;
	int length, startPos;
}
