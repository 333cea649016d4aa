package com.baidu.voicerecognition.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the recognized alternatives of a session by sn (one sn per sentence): each sn holds
 * its segments in order, each segment the alternatives the server gave for it, best first. A
 * newer reply for an sn replaces what that sn held.
 */
final class CandidateStore {

	private final LinkedHashMap<String, List<List<Candidate>>> segmentsBySn =
			new LinkedHashMap<String, List<List<Candidate>>>();

	/**
	 * Registers a new sentence, so its results keep their place after the earlier ones.
	 */
	synchronized void startSession(String sn) {
		if (!segmentsBySn.containsKey(sn)) {
			segmentsBySn.put(sn, new ArrayList<List<Candidate>>());
		}
	}

	/**
	 * A reply {"result": {"err_no": ..}, "content": {"item": [..]}}: on success its items become
	 * the one segment of the sn. Returns the reply's error number.
	 */
	synchronized int putResult(String sn, JSONObject reply) throws JSONException {
		JSONObject result = reply.optJSONObject("result");
		int errorCode = result == null ? 0 : result.optInt("err_no");
		JSONObject content = reply.optJSONObject("content");
		if (errorCode == 0 && content != null) {
			JSONArray items = content.optJSONArray("item");
			if (items != null) {
				List<List<Candidate>> segments = new ArrayList<List<Candidate>>();
				segments.add(toCandidates(items));
				segmentsBySn.put(sn, segments);
			}
		}
		return errorCode;
	}

	/**
	 * The entries of a multi-index reply, each shaped as for putResult, in order. Returns the
	 * first non-zero error number, or 0.
	 */
	synchronized int putIndexResults(String sn, JSONArray entries) throws JSONException {
		int firstError = 0;
		List<List<Candidate>> segments = new ArrayList<List<Candidate>>();
		for (int i = 0; i < entries.length(); i++) {
			List<List<Candidate>> before = segmentsBySn.get(sn);
			int errorCode = putResult(sn, entries.getJSONObject(i));
			List<List<Candidate>> after = segmentsBySn.get(sn);
			if (after != before) {
				segments.addAll(after);
			}
			if (firstError == 0) {
				firstError = errorCode;
			}
		}
		if (!segments.isEmpty()) {
			segmentsBySn.put(sn, segments);
		}
		return firstError;
	}

	/**
	 * A confusion network: one entry per segment, either an array of alternatives or a single
	 * word. It replaces the sn's segments.
	 */
	synchronized void putConfusionNetwork(String sn, JSONArray network) throws JSONException {
		List<List<Candidate>> segments = new ArrayList<List<Candidate>>();
		for (int i = 0; i < network.length(); i++) {
			JSONArray alternatives = network.optJSONArray(i);
			if (alternatives != null) {
				segments.add(toCandidates(alternatives));
			} else {
				List<Candidate> single = new ArrayList<Candidate>();
				single.add(new Candidate(network.getString(i)));
				segments.add(single);
			}
		}
		segmentsBySn.put(sn, segments);
	}

	/**
	 * Every segment of every sn, in the order the sns were registered or first answered.
	 */
	synchronized List<List<Candidate>> getCandidates() {
		List<List<Candidate>> all = new ArrayList<List<Candidate>>();
		for (Map.Entry<String, List<List<Candidate>>> entry : segmentsBySn.entrySet()) {
			all.addAll(entry.getValue());
		}
		return all;
	}

	private static List<Candidate> toCandidates(JSONArray words) throws JSONException {
		List<Candidate> candidates = new ArrayList<Candidate>();
		for (int i = 0; i < words.length(); i++) {
			candidates.add(new Candidate(words.getString(i)));
		}
		return candidates;
	}
}
