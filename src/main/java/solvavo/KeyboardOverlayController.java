/*
 * Lays a full-screen transparent popup over the input method's soft keyboard and sends its touches
 * to a gesture recognizer, or to the rotor view on lift. When touch exploration is on, its hover
 * events go to a hover listener. setShowing decides from the accessibility mode, the landscape
 * flag and the current state whether to show or hide. The actual show is deferred through message
 * 5 on mHandler, so the popup is placed only once the keyboard view has a window token. A settings
 * observer adds or removes the hover listener while the overlay is visible. mHandler also speaks
 * pending text, shows the rotor and symbol popups, and broadcasts touch-exploration state.
 */
package solvavo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.gesture.GestureLibraries;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.ExtractedText;
import android.widget.PopupWindow;

import solvavo.views.SizedPopupWindow;
import solvavo.views.TopView;

import com.baidu.RelatedTextHelper;
import com.baidu.ScreenUtils;
import com.baidu.Speaker;
import com.baidu.input.ImeService;
import com.baidu.input.pub.ImeGlobals;
import com.wellelor.lib.utils.SPUtils;

import java.lang.ref.SoftReference;

public class KeyboardOverlayController {
    private ImeService service;
    private TopView topView;
    public GestureRecognizer gestureRecognizer;
    public ShakeDetector shakeDetector;
    public KeyboardTouchHandler overlayState;
    /**
     * Result of DeviceUtils.isAccessibilityServiceEnabled; setShowing does anything only when it
     * equals 1. It is re-read on every setShowing call and on every settings change.
     */
    private int touchMode;

    /**
     * True from popup creation until dismissal. It stops setShowing from building a second popup
     * or hiding twice, and the observer changes hover listeners only while it is set.
     */
    public boolean  showing;
    private SizedPopupWindow popupWindow;
    private GestureListener hoverListener;
    /**
     * Soft reference so the helper can be reclaimed under memory pressure; message 1 rebuilds it
     * when the reference is empty.
     */
    private SoftReference<RelatedTextHelper> cachedPinyinModel;

    /**
     * Whether hoverListener is currently attached to topView, so attach and detach each happen
     * once. dismissPopup resets it because the view that held the listener is dropped.
     */
    boolean hoverListenerSet;
    int mOffset = 20;
    boolean baoyiKeyboardShift = true;
    /**
     * Text read aloud when message 1 is handled; it must not be null because its length is taken.
     */
    String pendingText = "";

    /**
     * Delay in ms before message 5 shows the popup. restart sets it to 0 for an immediate show,
     * and setShowing puts it back to 100 right after scheduling.
     */
    private long longPressDelay = 100;
    /**
     * Selected rotor item; -1 means none. cycleRotor keeps it within 0..count-1, and resetRotor
     * returns it to -1.
     */
    int rotorIndex = -1;
    /**
     * overlayState is built before the gesture recognizer and the hover listener, because both
     * receive that same handler instance and share its state.
     */
    public KeyboardOverlayController(ImeService service) {
        this.service = service;
        this.shakeDetector = new ShakeDetector(service);
        shakeDetector.setOnShakeListener(new ShakeVoiceListener());
        this.overlayState = new KeyboardTouchHandler(service, this);
        this.gestureRecognizer = new GestureRecognizer(service, overlayState, false);
        showing = false;
        GestureLibraries.fromRawResource(service, R.raw.touchpad_gestures).load();
        hoverListener = new GestureListener(service, this.overlayState);
        touchMode = DeviceUtils.isAccessibilityServiceEnabled(service);

    }

    /**
     * Handler created with the default constructor, so onChange runs on the looper of the thread
     * that builds the controller. Changes that arrive while the overlay is hidden only refresh
     * touchMode; setShowing re-runs the same hover check on the next show.
     */
    private ContentObserver settingsObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            touchMode = DeviceUtils.isAccessibilityServiceEnabled(service);
            if (DeviceUtils.isTouchExplorationEnabled(service)) {
                if (showing && !hoverListenerSet) {
                    if (topView != null) {
                        topView.setOnHoverListener(hoverListener);
                    }

                    hoverListenerSet = true;
                }
            } else {
                if (showing && hoverListenerSet) {

                    if (topView != null) {
                        topView.setOnHoverListener(null);
                    }
                    hoverListenerSet = false;
                }
            }

            super.onChange(selfChange);
        }
    };

    /**
     * Unregisters before registering, so repeated shows never leave the observer registered more
     * than once. Below API 16 it also watches the touch-exploration flag; from 16 up it watches
     * only the enabled-services list.
     */
    private void initView() {
        service.getContentResolver().unregisterContentObserver(settingsObserver);
        service.getContentResolver().registerContentObserver(

                Settings.Secure.getUriFor(
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
                true, settingsObserver);

        if (Build.VERSION.SDK_INT < 16) {
            service.getContentResolver().registerContentObserver(

                    Settings.Secure.getUriFor(
                            Settings.Secure.TOUCH_EXPLORATION_ENABLED),
                    true, settingsObserver);
        }

    }

    /**
     * Copies editing preferences into the shared touch handler, to be called when editing starts.
     */
    public void applySettings(ExtractedText editInfo) {
        // editing is a static field, so this value applies to every KeyboardTouchHandler instance.
        KeyboardTouchHandler.editing = this.overlayState.prefs
                .getBoolean("start_edit_model",
                        false);

        if(overlayState.rotorView != null)
            overlayState.rotorView.updateTitleArray();

        // Read through SPUtils with default 1; the result is cast to Integer.
        overlayState.moveMode = (Integer) SPUtils.get(overlayState.prefs,
                "up_down_move_way",1);

        this.overlayState.candidateScrollEnabled = this.overlayState.prefs.getBoolean("select_index", false);

        this.overlayState.sendDirect = this.overlayState.prefs.getBoolean("cand_explain", true);

        this.overlayState.charStep = this.overlayState.prefs.getInt("single_move_char_count", 10);

        // The word step is a multiple of the character step. With the defaults it is 2 * 10 = 20.
        this.overlayState.wordStep = (this.overlayState.prefs.getInt("double_move_char_count", 2)) * this.overlayState.charStep;

        // Each character of these preference strings becomes one segment boundary for the single
        // and double move modes.
        this.overlayState.segmentsA = this.overlayState.prefs.getString("single_move_symbol_list_2", "。.，, ").toCharArray();
        this.overlayState.segmentsB = this.overlayState.prefs.getString("double_move_symbol_list_2", "。.！!？?").toCharArray();

        // Only when one of the service's two host flags is set, the chat source has a positive
        // minMatchLength and editInfo is present. Then the selection start becomes the anchor, and
        // the search for a preceding match starts at the end of the text.
        if ((this.service.isQQ || this.service.isWeChat)  && this.service.chatSource != null && this.service.chatSource.minMatchLength > 0 && editInfo != null)
        {
            this.overlayState.selectionAnchor = editInfo.selectionStart;
            this.overlayState.prevToken = this.service.chatSource.findPrecedingMatch(editInfo.text.toString().length(), editInfo.text.toString(),
                    false);
        }

        // Cleared on every call, so any suppression from an earlier session does not carry over.
        this.overlayState.suppressDown = false;

    }

    /**
     * Sized to the full screen and not focusable, so the edited field keeps input focus while the
     * overlay still receives touches. Clipping is off so it can extend beyond the anchor's bounds.
     */
    public SizedPopupWindow createPopup(View view) {
        SizedPopupWindow popupWindow;

		popupWindow = new SizedPopupWindow(view, ScreenUtils.getWidth(service), ScreenUtils.getHeight(service));

        popupWindow.setFocusable(false);
        popupWindow.setTouchable(true);

        popupWindow.setClippingEnabled(false);
        popupWindow.setOutsideTouchable(false);

        // A transparent ColorDrawable(0) background is set.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A lift while the rotor is showing goes only to the rotor view and is consumed.
                // Every other event, including that gesture's down and move, goes to the gesture
                // recognizer.
                if (event.getAction() == MotionEvent.ACTION_UP &&
                        overlayState.rotorView != null && overlayState.rotorView.isShowRotor()) {

                    overlayState.rotorView.onTouchEvent(event);
                    return true;
                }

                return gestureRecognizer.onTouchEvent(event);
            }

        });

        popupWindow.setInputMethodMode(
                PopupWindow.INPUT_METHOD_NOT_NEEDED);
        return popupWindow;
    }

    /**
     * Acts only when the candidate view and its handler exist and the handler reports no items. It
     * plays the switch sound and vibrates once using the pattern in R.array.boy_btt. After 100 ms
     * it finishes composing and broadcasts that the voice input view is open.
     */
    public void vibrateAndInput(final boolean alternate) {
        if (this.service.candidateView == null)
            return;

        if(this.service.candidateView.getCandHandler() == null)
            return;

        if(this.service.candidateView.getCandHandler().itemCount <= 0)
            {

            this.overlayState.feedback.playSwitch();

            Vibrator vibrator = (Vibrator) this.service.getSystemService(Context.VIBRATOR_SERVICE);    //振动服务

            // The resource array holds ints, but Vibrator.vibrate needs a long[] pattern, so it is
            // widened element by element; repeat index -1 plays it once.
            int[] viblist = this.service.getResources().getIntArray(R.array.boy_btt);
            long[] vibdata = new long[viblist.length];
            for (int i = 0; i < viblist.length; i++) {
                vibdata[i] = viblist[i];
            }
            vibrator.vibrate(vibdata, -1);

            this.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The code passed to finishComposing depends on alternate: 78 when it is set,
                    // 72 otherwise.
                    if (alternate)
                        KeyboardOverlayController.this.service.imeController.finishComposing(78);
                    else
                        KeyboardOverlayController.this.service.imeController.finishComposing(72);
                    KeyboardOverlayController.this.sendVoiceInputViewState(KeyboardOverlayController.this.service, true);
                }
            }, 100L);
        }
    }

    /**
     * Does nothing unless touchMode is 1. With the showing argument true and not landscape, it
     * takes the show path; otherwise it takes the hide path.
     */
    public void setShowing(boolean showing) {
        touchMode = DeviceUtils.isAccessibilityServiceEnabled(service);
        if (touchMode != 1)
            return;

        SharedPreferences prefs = service.getSharedPreferences(
                service.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        boolean isPlayBlankKey = prefs.getBoolean("push_space_to_voice", true);
        this.overlayState.setSpeakOnLongPress(isPlayBlankKey);

        // On devices that DeviceUtils.isInBlacklistA reports, a show request forces the landscape
        // flag to false, so the show path is always taken there.
        if (DeviceUtils.isInBlacklistA() && showing) {
            ImeGlobals.isLandscape = false;
        }

        if (!ImeGlobals.isLandscape && showing) {

            // initView runs on every show request, even when already showing, so observer
            // registration is redone before the early return below.
            initView();
            if(topView == null)
                topView = new TopView(service);

			// Already showing: this returns before message 9 and the sound reload, so a repeated
			// show request has no further effect.
			if (this.showing)
				return;

            popupWindow = createPopup(topView);
            this.showing = true;

            // Any pending show is replaced, so only one message 5 is outstanding.
            if(mHandler.hasMessages(5))
                mHandler.removeMessages(5);

            // Normally this schedules after 100 ms; after restart it schedules after 0 ms, and the
            // next line restores 100 for later shows.
            mHandler.sendEmptyMessageDelayed(5,  this.longPressDelay);
            this.longPressDelay = 100;

            shakeDetector.start();

            if(gestureRecognizer != null)
                gestureRecognizer.setIsLongpressEnabled(true);

            // Aligns the hover listener with the current touch-exploration setting for the new
            // view.
            if (DeviceUtils.isTouchExplorationEnabled(this.service)) {
                if (!hoverListenerSet) {
                    topView.setOnHoverListener(
                            hoverListener);
                    hoverListenerSet = true;
                }
            } else {
                if (hoverListenerSet) {

                    topView.setOnHoverListener(null);
                    hoverListenerSet = false;
                }
            }
        }else
        {
            // Hiding when already hidden returns before message 9 is queued.
            if (!this.showing)
                return;

            dismissPopup();
            this.showing = false;
            this.shakeDetector.stop();
        }

        // Both the show and the hide path reach this point. After 100 ms, message 9 broadcasts the
        // touch-exploration state as the inverse of the resulting showing flag.
        Message msg = new Message();
        msg.what = 9;
        msg.obj = this.showing;

        this.mHandler.sendMessageDelayed(msg, 100);

        // This tests the argument, not the field. A show request that instead hid the overlay
        // because of landscape still reloads the sound and shift settings.
        if(showing)
        {
            this.overlayState.feedback.loadSoundSolution();

            this.baoyiKeyboardShift = service.getSharedPreferences(
                    service.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                    .getBoolean("baoyi_keyboard_shift", false);
        }

    }

    /**
     * FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in apps that are in the
     * stopped state.
     */
    public void sendTouchExplorationState(boolean flag) {
        Intent intent = new Intent("com.wellelor.action.TOUCH_EXPLORATION");
        intent.putExtra("exploration_state", flag);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        this.service.sendBroadcast(intent);
    }

    /**
     * Wraps in both directions; rotorView must not be null. With 4 items: from -1 to the right
     * gives 0, from 3 to the right gives 0, and from -1 or 0 to the left gives 3.
     */
    public void cycleRotor(boolean toRight) {
        rotorIndex = (toRight ? rotorIndex + 1 : rotorIndex - 1);

        if (rotorIndex > (overlayState.rotorView.getRotorCount() - 1)) {
            rotorIndex = 0;

        } else if (rotorIndex < 0) {
            rotorIndex = overlayState.rotorView.getRotorCount() - 1;

        }

        overlayState.rotorView.updateIndex(rotorIndex);
    }

    /**
     * Only the touch handler's screen height is recomputed; the popup keeps the size it was
     * created with.
     */
    public void onConfigurationChanged(Configuration configuration) {
        overlayState.updateScreenHeight();
    }


    /**
     * A field initializer, so it binds to the looper of the thread that constructs the controller.
     * Message codes: 0 starts the cursor timer, 1 speaks pendingText, 5 shows the overlay, 6 shows
     * the rotor popup, 7 shows the symbol popup, 9 broadcasts the touch-exploration state.
     */
    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0:
                    // The cursor timer starts only when arg2 is 0 or 1; other values are ignored.
                    if (msg.arg2 == 0 || msg.arg2 == 1) {
                        KeyboardOverlayController.this.service.startCursorTimer(5);
                    }
                    break;
                case 1:
                    // Text of up to 2 characters is spoken as-is with mode 1. Longer text is
                    // spoken with mode 0: the whole text, then for each character its related
                    // text, or the character itself if lookup returns empty.
                    if (KeyboardOverlayController.this.pendingText.length() <= 2)
                        Speaker.speakText(KeyboardOverlayController.this.service, KeyboardOverlayController.this.pendingText, 1);
                    else{
                        StringBuilder sb = new StringBuilder(KeyboardOverlayController.this.pendingText);

                        RelatedTextHelper instance = null;
                        // Builds the helper when it was never built or its soft reference has been
                        // cleared.
                        if (KeyboardOverlayController.this.cachedPinyinModel == null || KeyboardOverlayController.this.cachedPinyinModel.get() == null)
                        {
                            instance =  new RelatedTextHelper(KeyboardOverlayController.this.service.getApplicationContext());
                            cachedPinyinModel = new SoftReference<> (instance);
                        }


                        // Separators depend on whether the text is only ASCII letters. For "abc"
                        // the result is "abc，" followed by each letter's related text and a "，"
                        // after each one. Any other text uses "、".
                        boolean isEnglish = KeyboardOverlayController.this.pendingText.matches("[a-zA-Z]+");
                        instance = cachedPinyinModel.get();
                        sb.append(isEnglish ? "，" : "、");

                        // 逐字追加说明文字，查不到时追加原字符
                        for (int i = 0; i < KeyboardOverlayController.this.pendingText.length(); i ++)
                        {
                            CharSequence text = instance.getRelatedText(1, String.valueOf(KeyboardOverlayController.this.pendingText.charAt(i)));
                            if (TextUtils.isEmpty(text))
                                sb.append(KeyboardOverlayController.this.pendingText.charAt(i));
                            else
                                sb.append(text);

                            sb.append(isEnglish ? "，" : "、");
                        }

                        Speaker.speakText(KeyboardOverlayController.this.service, sb.toString(), 0);
                    }
                    break;
                case 5:
                    try {
                        if (popupWindow != null && !popupWindow.isShowing()) {

                            if (service.softKeyboard != null && service.softKeyboard.isShown()) {
                                if (service.softKeyboard.getWindowToken() != null) {
                                    // Placement varies by API level. Up to 22 it sits at the top,
                                    // shifted up by rowHeight + candidateCount. On 23 it sits at
                                    // the bottom. From 24 it drops down below the keyboard view.
                                    if (Build.VERSION.SDK_INT <= 22)
                                        popupWindow.showAtLocation(service.softKeyboard,
                                                Gravity.TOP, 0, -(ImeGlobals.rowHeight + ImeGlobals.candidateCount));
                                    else if (Build.VERSION.SDK_INT <= 23)
                                        popupWindow.showAtLocation(service.softKeyboard,
                                                Gravity.BOTTOM, 0, 0);
                                    else
                                        popupWindow.showAsDropDown(service.softKeyboard);
                                } else {
                                    // 键盘视图尚未附加到窗口时，等附加后再显示
                                    service.softKeyboard.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                                        @Override
                                        public void onViewAttachedToWindow(View v) {
                                            if (v.getWindowToken() != null) {
                                                if (Build.VERSION.SDK_INT <= 22)
                                                    popupWindow.showAtLocation(service.softKeyboard,
                                                            Gravity.TOP, 0, -(ImeGlobals.rowHeight + ImeGlobals.candidateCount));
                                                else if (Build.VERSION.SDK_INT <= 23)
                                                    popupWindow.showAtLocation(service.softKeyboard,
                                                            Gravity.BOTTOM, 0, 0);
                                            else
                                                popupWindow.showAsDropDown(service.softKeyboard);
                                                v.removeOnAttachStateChangeListener(this);
                                            }
                                        }

                                        @Override
                                        public void onViewDetachedFromWindow(View v) {

                                        }

                                    });
                                }

                            }

                        }
                    } catch (Exception e) {
                        // Any exception while placing the popup is printed and swallowed, so the
                        // handler keeps processing later messages.
                        e.printStackTrace();
                    }

                    break;
                case 6:
                    // Shown only if created and not already visible. Here the bottom placement
                    // covers API 23 through 28; from 29 it is a drop-down.
                    if (overlayState.rotorPopup != null && !overlayState.rotorPopup.isShowing()) {
                        if (Build.VERSION.SDK_INT <= 22)
                            overlayState.rotorPopup.showAtLocation(service.softKeyboard,
                                    Gravity.TOP, 0, -(ImeGlobals.rowHeight + ImeGlobals.candidateCount));
                        else if (Build.VERSION.SDK_INT <= 28)
                            overlayState.rotorPopup.showAtLocation(service.softKeyboard,
                                    Gravity.BOTTOM, 0, 0);
                        else
                            overlayState.rotorPopup.showAsDropDown(service.softKeyboard);
                    }
                    break;

                case 7:
                    if (overlayState.symbolPopup != null && !overlayState.symbolPopup.isShowing()) {
                        if (Build.VERSION.SDK_INT <= 22)
                            overlayState.symbolPopup.showAtLocation(service.softKeyboard,
                                    Gravity.TOP, 0, -(ImeGlobals.rowHeight + ImeGlobals.candidateCount));
                        else if (Build.VERSION.SDK_INT <= 28)
                            overlayState.symbolPopup.showAtLocation(service.softKeyboard,
                                    Gravity.BOTTOM, 0, 0);
                        else
                            overlayState.symbolPopup.showAsDropDown(service.softKeyboard);
                    }
                    break;

                case 9:
                    // The broadcast sends the inverse, true when the overlay is hidden. It is sent
                    // 100 ms after the state change.
                    boolean isOpen = (boolean) msg.obj;

                    sendTouchExplorationState(!isOpen);


                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Broadcast to any package, including stopped ones. vibrateAndInput sends true after its delay
     * and close sends false.
     */
    public void sendVoiceInputViewState(Context context, boolean isOpen) {
        Intent intent = new Intent("com.wellelor.action.KEY_VOICE_INPUT_VIEW_STATE");
        intent.putExtra("voice_input_view_is_open", isOpen);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }

    /**
     * On shake, if the shake_voice_switch preference is on (default true) and the soft keyboard is
     * shown, it starts the same path as vibrateAndInput(false).
     */
    class ShakeVoiceListener implements ShakeDetector.OnShakeListener {

        @Override
        public void onShake() {
            SharedPreferences mPref = KeyboardOverlayController.this.service
                    .getSharedPreferences(KeyboardOverlayController.this.service.getPackageName()
                                    + "_preferences",

                            Context.MODE_PRIVATE);

            boolean shake_switch = mPref.getBoolean("shake_voice_switch", true);
            if (shake_switch) {
                if (KeyboardOverlayController.this.service != null
                        && KeyboardOverlayController.this.service.softKeyboard != null) {
                    if (KeyboardOverlayController.this.service.softKeyboard.isShown())
                        vibrateAndInput(false);


                }
            }
        }

    }

    /**
     * Removes queued messages of the given code; it only affects messages not yet delivered.
     */
    public void removeMessagesOf(int action)
    {
        if (mHandler.hasMessages(action))
            mHandler.removeMessages(action);
    }

    /**
     * The action must run before resetRotor, which sets rotorIndex back to -1.
     */
    public void checkMenuFunction() {
        overlayState.runRotorAction(rotorIndex);
        resetRotor();
    }

    /**
     * Drops queued messages 1 and 2, so pending speech for this session is not played after close.
     */
    public void close() {
        sendVoiceInputViewState(this.service, false);
        removeMessagesOf(1);
        removeMessagesOf(2);
        this.overlayState.close();
    }

    public boolean isShowing() {
        return showing;
    }

    public void resetRotor() {
        overlayState.dismissRotor();
        rotorIndex = -1;
    }

    /**
     * Drops topView, so the next show builds a fresh TopView. hoverListenerSet is cleared because
     * the listener belonged to the old view.
     */
    public void dismissPopup() {
        topView = null;
        hoverListenerSet = false;
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
            this.popupWindow = null;
        }
    }

    /**
     * Clearing showing gets past setShowing's early return, and the zero delay makes the new popup
     * appear on the next handler pass. The show still needs touchMode 1 and a non-landscape state.
     */
    public void restart() {
        dismissPopup();
        this.showing = false;
        this.longPressDelay = 0;
        this.setShowing(true);
    }

    /**
     * Null when there is no hover listener; otherwise the listener's last down event, which may
     * itself be null.
     */
    public MotionEvent getLastHoverEvent() {
        return this.hoverListener != null ? hoverListener.lastDownEvent : null;
    }

    public View getRotorView() {
        return overlayState.rotorView;
    }

	/**
	 * Passes the event to the touch handler, which decides whether to show the rotor.
	 */
	public void dispatchTouch(MotionEvent me)
	{
		this.overlayState.showRotor(me);
	}

}
