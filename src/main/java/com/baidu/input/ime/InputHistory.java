/*
 * Keeps a list of at most 32 recently entered words, each with frequency and rank counters, and
 * stores it in a file under the library directory. recordWord inserts a word or promotes it and
 * counts the change. fillCandidates copies a slice of the list into candidate strings. save writes
 * the list once enough changes build up or when forced. init reloads the list and picks the first
 * zero-frequency entry as the insertion slot that recordWord then uses and advances.
 */
package com.baidu.input.ime;

import android.content.Context;

import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class InputHistory {

    /**
     * Number of recordWord calls since the last write. save writes only when forced or when this
     * reaches 32, and resets it to zero before writing.
     */
    private int changeCount;
    /**
     * Slot where new words are inserted, moving forward by one after each insert; -1 means append
     * to the end.
     */
    private int insertPosition;
    private ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();

    private static final int MAX_HISTORY = 32;

	private static final class HistoryEntry {
		String word;
		short frequency;
		short rank;
	}

    /**
     * Pairs a found entry with its list index so recordWord can reach the entry just above it.
     */
    private static class EntryLookup {
		HistoryEntry entry;
        int index;
    }

    /**
     * Linear scan comparing words with equals; returns null when the word is absent.
     */
    private EntryLookup findEntry(String word) {
        int i = 0;
        for (HistoryEntry entry : entries) {
            if (entry.word.equals(word)) {
                EntryLookup result = new EntryLookup();
                result.entry = entry;
                result.index = i;
                return result;
            }
            i++;
        }
        return null;
    }

    public void recordWord(String word) {
        changeCount++;
        EntryLookup pair = findEntry(word);
        HistoryEntry entry, prev;
        int entryCount = entries.size();
        // A slot past the cap or past the current end cannot take an insert, so new words fall
        // back to being appended.
        if (insertPosition >= MAX_HISTORY || insertPosition >= entryCount) {
            insertPosition = -1;
        }
        if (pair == null) {
            entry = new HistoryEntry();
            entry.word = word;
            entry.frequency = 1;
            entry.rank = 1;
            // When the list is full, the entry at index 31 is dropped to make room before
            // inserting.
            if (entryCount >= MAX_HISTORY) {
				entries.remove(MAX_HISTORY - 1);
            }
            if (insertPosition < 0) {
                entries.add(entry);
            } else {
				entries.add(insertPosition, entry);
                insertPosition++;
            }
        } else {
            entry = pair.entry;
            entry.frequency++;
            if (pair.index == 0) { // if entry is top of list, just return
                return;
            }
            // The frequency was just incremented, so the else branch runs only for a word whose
            // stored frequency was 0 while an insertion slot is set; that word moves to the slot
            // like a new word.
            if (entry.frequency > 1 || insertPosition < 0) {
				prev = entries.get(pair.index - 1);
                // A word climbs one place only when it leads the word above it by at least 2. For
                // example, a predecessor at 3 and an entry going from 4 to 5 moves the entry up,
                // and it takes the predecessor's rank plus one.
                if (entry.frequency - prev.frequency >= 2) {
					entry.rank = (short) (prev.rank + 1);
					entries.remove(entry);
					entries.add(pair.index - 1, entry);
                }
            } else {
				entries.remove(entry);
				entries.add(insertPosition, entry);
                insertPosition++;
            }
        }
        // Trims any overflow so the list never ends a call above 32 entries.
        while ((entryCount = entries.size()) > MAX_HISTORY) {
			entries.remove(entryCount - 1);
        }
    }

    /**
     * Fills candidates from entries starting at startPos and sets slots past the remaining entries
     * to null; when startPos is at or past the end, the array is left untouched. Example: 5
     * entries, startPos 2 and 4 slots put entries 2 to 4 in slots 0 to 2 and null in slot 3.
     */
    public final void fillCandidates(CoreString[] candidates, int startPos) {
		if (startPos >= entries.size()) {
            return;
        }
        final int candSize = candidates.length;
        int validSize = entries.size() - startPos;
        int index;
        HistoryEntry entry;
        boolean isNum;
        int len;
        for (int i = 0; i < candSize; i++) {
            if (i < validSize) {
                candidates[i] = new CoreString();
                index = startPos + i;
				entry = entries.get(index);
                String word = entry.word;
                // A word known to the cloud helper gets that helper's index and flag 4. Otherwise
                // a non-empty word whose chars are all at most 127 gets index -16.
                index = ImeGlobals.cloudHelper != null ? ImeGlobals.cloudHelper.indexOf(word) : -1;
                if (index > -1) {
                    candidates[i].index = index;
                    candidates[i].setFlag((short) 4);
                } else {
                    isNum = true;
                    len = word.length();
                    for (index = 0; index < len; index++) {
                        char c = word.charAt(index);
                        if (c > 127 || c < 0) {
                            isNum = false;
                            break;
                        }
                    }
                    if (isNum && len > 0) {
                        candidates[i].index = -16;
                    }
                }
                candidates[i].value = entry.word;
            } else {
                candidates[i] = null;
            }
        }
    }

    /**
	 * @param forceSync	if true, save even when fewer than 32 changes are pending
	 **/
    public final void save(boolean forceSync) {
        if (forceSync || changeCount >= MAX_HISTORY) {
            // Even a forced save writes nothing when no change is pending.
            if (changeCount == 0) {
				return;
            }
            // Cleared before writing, so a failed write is not retried until 32 more changes
            // arrive or a save is forced.
            changeCount = 0;
            File file = new File(ImeGlobals.libDir, ResourceStrings2.pathTable[4]);
            try {
                file.createNewFile();
            } catch (Exception e1) {
            }
            DataOutputStream out = null;
            try {
				out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), 4 << 10));
				// Record layout: the entry count as an int, then for each entry the word in
				// modified UTF-8, followed by frequency and rank as shorts; init reads them in the
				// same order.
				out.writeInt(entries.size());
				for (HistoryEntry entry : entries) {
					out.writeUTF(entry.word);
					out.writeShort(entry.frequency);
					out.writeShort(entry.rank);
				}
            } catch (Exception e) {
                // do nothing
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the list from the file save writes. A read failure is caught and keeps only the
     * entries read before it, so a missing file leaves the list empty.
     */
    public final void init(Context context) {
        File file = new File(ImeGlobals.libDir, ResourceStrings2.pathTable[4]);
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
        } catch (Exception e) {
            // do nothing
        }
        DataInputStream input = new DataInputStream(new BufferedInputStream(in));
        try {
			entries.clear();
            insertPosition = -1;
            int total = input.readInt();
            // Counts above 32 are cut to 32, and the records after that are not read.
            if (total > MAX_HISTORY) {
                total = MAX_HISTORY;
            }
            HistoryEntry entry;
            for (int i = 0; i < total; i++) {
                entry = new HistoryEntry();
                entry.word = input.readUTF();
                entry.frequency = input.readShort();
                entry.rank = input.readShort();
				entries.add(entry);
                if (insertPosition < 0 && entry.frequency == 0) {
                    insertPosition = i;
                }
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Reports the list size, capped at 32.
     */
    public final int getEntryCount() {
		int count = entries.size();
        return count > MAX_HISTORY ? MAX_HISTORY : count;
    }
}
