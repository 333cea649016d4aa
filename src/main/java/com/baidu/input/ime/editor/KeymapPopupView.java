/*
 * Popup surface for the keyboard that hosts itself inside a PopupWindow and passes drawing and
 * touches to one interchangeable handler. The caller picks a handler with setPopupHandler, which
 * must come before show, onDraw or onTouchEvent, since those use popupHandler without a null
 * check. show computes a vertical offset, sets IME state flag 6 and places the window over the
 * parent view. dismiss takes the window down, refreshes the controller, the layer manager and the
 * candidate view, may open a deferred handwriting popup, and clears flag 6. Most of the shared
 * state lives in ImeGlobals and the ImeService fields.
 */
package com.baidu.input.ime.editor;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.baidu.ArrowPopup;
import com.baidu.DashedArrowPopup;
import com.baidu.EditPanelPopup;
import com.baidu.SwipeGuidePanel;
import com.baidu.ConfirmDialogPanel;
import com.baidu.KeymapPopup;
import com.baidu.PopMenuPanel;
import com.baidu.MultiMediaPopup;
import com.baidu.KeymapBubblePopup;
import com.baidu.KeyHintBubble;
import com.baidu.VoiceInputPanel;
import com.baidu.PlusHintPanel;
import com.baidu.SessionHintPanel;
import com.baidu.input.ImeService;
import com.baidu.input.ime.ImeController;
import com.baidu.input.ime.ImeHelper;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.cand.CandidateDrawer;
import com.baidu.input.ime.cand.CandidateView;
import com.baidu.input.pub.ImeGlobals;

/**
 * View shown in a popup window; drawing and touch handling are delegated to
 * the current popup handler.
 */
public final class KeymapPopupView extends View {
    /**
     * Input IME service.
     */
    public ImeService imeService;
    /**
     * Taken from the service once in the constructor; dismiss null-checks it before finishing
     * composing or updating.
     */
    private ImeController imeState;

    private byte popupType;
    /**
     * Clipping is turned off so the window can be placed at the negative y offsets that show
     * computes, above the parent view.
     */
    private PopupWindow popupWindow;
    /**
     * Panel handlers.
     */
    public ArrowPopup popupHandler;

    private int offsetY;
    public boolean hwPopupPending;
    private Rect clipRect;

    /**
     * Constructor.
     * 
     * @param context
     */
    public KeymapPopupView(ImeService context) {
        super(context, null);
        imeService = context;
        imeState = imeService.imeController;
        clipRect = new Rect();

        popupWindow = new PopupWindow(this);
        popupWindow.setClippingEnabled(false);
    }

    /**
     * Dismiss popup.
     */
    public void dismiss() {
        // modeMask becomes 3 before any handler or window is closed.
        ImeHelper.modeMask = 3;
        // The handler is hidden before the window closes, and its onDismiss runs only at the end,
        // after the IME and candidate state have been reset.
        if (popupHandler != null) {
            popupHandler.hide();
        }

        if (popupWindow != null && popupWindow.isShowing()) {
            // The window is shrunk to zero size before it is dismissed.
            popupWindow.update(0, 0);
            popupWindow.dismiss();
        }

        if (imeState != null) {
            // An active selection mode is closed with a finishComposing call before the keyboard
            // is refreshed.
            if (imeState.selectMode) {
                imeState.finishComposing(61);
            }
            if (imeService.imeFlags.visible) {
                if (imeService.screenLayerManager != null) {
                    imeService.screenLayerManager.setShowing(false);
                }
                // The controller is refreshed only when ImeGlobals.popupWidth is positive.
                if (ImeGlobals.popupWidth > 0) {
                    imeState.update();
                }
            }
        }

        if (imeService != null && imeService.candidateView != null &&
                imeService.imeFlags.visible && imeService.candidateView.candHandler != null) {
            imeService.candidateView.candHandler.reset(false);
            CandidateDrawer.needsRedraw = true;
            ImeGlobals.lastState = 1;
            imeService.candidateView.update();
        }

        // A handwriting popup that was deferred while this popup was open is shown once here; the
        // flag is cleared first, and no popup opens when keyHandState is 2.
        if (hwPopupPending) {
            hwPopupPending = false;
            if (ImeSettings.keyHandState != 2 && imeService != null) {
                imeService.softKeyboard.showHWPopupWindow();
            }
        }

        if (popupHandler != null) {
            popupHandler.onDismiss();
        }

        if (imeService != null && imeService.imeFlags != null) {
            imeService.imeFlags.setState((byte) 6, false);
        }
    }

    public ImeService getIMEService() {
        return imeService;
    }

    public byte getType() {
        return popupType;
    }

    public boolean isShowing() {
        return (popupWindow != null && popupWindow.isShowing());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.getClipBounds(clipRect);
        // The handler draws relative to the key row; for example, keyPosY 300 with a clip height
        // of 200 gives an offset of 100.
        offsetY = ImeGlobals.keyPosY - clipRect.height();
        if (imeService != null && imeService.imeFlags != null) {
            imeService.imeFlags.setState((byte) 6, false);
        }
        popupHandler.drawWithOffset(offsetY, canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        popupHandler.onTouchEvent(e);
        // Always returns true, so every touch on the popup is consumed whether or not the handler
        // acts on it.
        return true;
    }

    /**
     * Set current popup type.
     * 
     * @param type
     *            popup handler type (1-12); other values keep the current handler
     */
    public void setPopupHandler(byte type) {
        // The type is stored even when it is outside 1 to 12, so getType can report a value that
        // the current handler does not match.
        popupType = type;
        switch (type) {
            case 1:
                popupHandler = new KeymapPopup(this);
                break;
            case 2:
                popupHandler = new PopMenuPanel(this);
                break;
            case 3:
                popupHandler = new KeymapBubblePopup(this);
                break;
            case 4:
                popupHandler = new MultiMediaPopup(this);
                break;
            case 5:
                popupHandler = new KeyHintBubble(this);
                break;
            case 6:
                popupHandler = new VoiceInputPanel(this);
                break;
            case 7:
                popupHandler = new DashedArrowPopup(this);
                break;
            case 8:
                popupHandler = new ConfirmDialogPanel(this);
                break;
            case 9:
                popupHandler = new EditPanelPopup(this);
                break;
            case 10:
                popupHandler = new PlusHintPanel(this);
                break;
            case 11:
                popupHandler = new SessionHintPanel(this);
                break;
            case 12:
                popupHandler = new SwipeGuidePanel(this);
                break;
            default:
                break;
        }
    }

    public void show(View parent) {
        show(parent, false);
    }

    public void show(View parent, boolean bonus) {
        // When configFlags[4] is set and this is not a bonus show, the popup is skipped: the
        // candidate view is reset and redrawn, and the method returns before postInvalidate.
        if (ImeGlobals.configFlags[4] && !bonus) {
            imeService.candidateView.candHandler.reset(false);
            CandidateDrawer.needsRedraw = true;
            imeService.candidateView.update();
            return;
        } else {
            if (imeService != null && imeService.imeFlags != null) {
                imeService.imeFlags.setState((byte) 6, true);
            }
            int keyY;
            // Sets the window's vertical offset. Type 3 uses -popupWidth; every other type uses
            // -keyPosY, or popupWidth - keyPosY over a CandidateView with skinType 2. For example,
            // keyPosY 300 and popupWidth 80 give -300 or -220.
            if (popupType == 3) {
                keyY = -ImeGlobals.popupWidth;
            } else {
                keyY = -ImeGlobals.keyPosY;
                if (parent instanceof CandidateView && ImeGlobals.skinType == 2) {
                    keyY = ImeGlobals.popupWidth - ImeGlobals.keyPosY;
                }
            }
            // The handler is initialised before its screenWidth and screenHeight are read to size
            // the window.
            popupHandler.init();
            // The window only opens when the parent is attached and shown; otherwise flag 6 stays
            // set and the view is still invalidated.
            if (parent != null && parent.getWindowToken() != null && parent.isShown()) {
                popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, keyY);
                popupWindow.update(parent, 0, keyY, popupHandler.screenWidth,
                        popupHandler.screenHeight);

                if (imeService.imeController != null 
                        && imeService.imeController.inputSession != null) {
                    if (!imeService.imeController.inputSession.voiceActive) {
                        // The screen layer manager is restarted only when no voice input is active
                        // in the current session.
                        imeService.screenLayerManager.restart();
                    }
                }
            }
        }
        postInvalidate();
    }
}
