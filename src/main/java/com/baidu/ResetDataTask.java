package com.baidu;

import android.content.Context;

import com.baidu.input.pub.Global;
import com.baidu.input.pub.PathConstants;

/**
 * Clears stored data selected by mode, then reopens the engine and helpers. The caller gets
 * toUI(0, 0) when it finishes.
 */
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
		// The lock on Global.core is held from close() to reinitEngine(), so nothing else using
		// this lock reaches the engine while its files are being deleted.
		synchronized (Global.core) {
			Global.core.close();
			switch(mode) {
			case 1:
				for (byte b=0;b<PathConstants.prefixTable.length;b++) {
					// entry 13 is kept
					if(b != 13)
					   context.deleteFile(PathConstants.prefixTable[b]);
				}
				context.deleteFile(PathConstants.pathTable[0]);
				context.deleteFile(PathConstants.pathTable[4]);
				break;
			// Only modes other than 1, 3 and 4 reach this. Its break keeps it from falling into
			// case 3.
			default:
				context.deleteFile(PathConstants.pathTable[2]);
				context.deleteFile(PathConstants.pathTable[3]);
				break;
			case 3:
				context.deleteFile(PathConstants.prefixTable[6]);
				context.deleteFile(PathConstants.prefixTable[7]);
				context.deleteFile(PathConstants.fileNames[49]);
				context.deleteFile(PathConstants.pathTable[4]);
				break;
			case 4:
				context.deleteFile(PathConstants.prefixTable[10]);
			}

			Global.reinitEngine(context);
			// Only a mode 1 reset also resets the sync helper.
			if (mode==1 && Global.syncHelper!=null) {
				Global.syncHelper.reset();
			}
			if (Global.lexiconHelper!=null) {
				Global.lexiconHelper.init(context);
			}
			Global.featureFlags.flush(true);
		}
		callback.toUI(0, 0);
	}

}
