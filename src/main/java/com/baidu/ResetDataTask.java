/*
 * Resets keyboard engine data on a worker thread. It closes the engine while holding the
 * ImeGlobals.core lock, deletes a mode-dependent set of files from the app's private storage,
 * rebuilds the engine and its helpers, flushes feature flags, and then reports completion through
 * the callback.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

public final class ResetDataTask extends BaseWorkerTask {
	private int mode;
	private Context context;

	public ResetDataTask(UiCallback2 callback_, Context c, int mode) {
		super(callback_,0);
		context = c;
		this.mode = mode;
	}

	@Override
	protected final void execute() {
		// The lock on ImeGlobals.core is held from close() to reinitEngine(), so nothing else using
		// this lock reaches the engine while its files are being deleted.
		synchronized (ImeGlobals.core) {
			ImeGlobals.core.close();
			// Mode 1 deletes every prefixTable file except index 13, plus pathTable entries 0 and
			// 4. Modes 3 and 4 each delete their own set. Mode 2 and any unlisted value fall to
			// default, which deletes pathTable entries 2 and 3.
			switch(mode) {
			case 1:
				for (byte b=0;b<ResourceStrings2.prefixTable.length;b++) {
					// entry 13 is kept
					if(b != 13)
					   context.deleteFile(ResourceStrings2.prefixTable[b]);
				}
				context.deleteFile(ResourceStrings2.pathTable[0]);
				context.deleteFile(ResourceStrings2.pathTable[4]);
				break;
			default:
				context.deleteFile(ResourceStrings2.pathTable[2]);
				context.deleteFile(ResourceStrings2.pathTable[3]);
				break;
			case 3:
				context.deleteFile(ResourceStrings2.prefixTable[6]);
				context.deleteFile(ResourceStrings2.prefixTable[7]);
				context.deleteFile(ResourceStrings2.fileNames[49]);
				context.deleteFile(ResourceStrings2.pathTable[4]);
				break;
			case 4:
				context.deleteFile(ResourceStrings2.prefixTable[10]);
			}

			// This runs after the deletions and still under the lock, so the engine is rebuilt
			// only once the chosen files are gone. Emoji groups are reinstalled only in mode 1.
			ImeGlobals.reinitEngine(context);
			if (mode==1 && ImeGlobals.syncHelper!=null) {
				ImeGlobals.syncHelper.reinstallEmojiGroups();
			}
			if (ImeGlobals.lexiconHelper!=null) {
				ImeGlobals.lexiconHelper.init(context);
			}
			ImeGlobals.featureFlags.flush(true);
		}
		callback.toUI(0, 0);
	}

}
