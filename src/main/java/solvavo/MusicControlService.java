package solvavo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;

/**
 * 语音输入时暂停音乐：运行期间占有音频焦点，停止时归还，其他播放器随之暂停和恢复
 */
public class MusicControlService extends Service {
    private AudioManager audioManager;

    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Another app took the focus for good: there is nothing left to hold.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Each start asks for the focus again; a request already held is granted without change.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        audioManager.abandonAudioFocus(focusListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
