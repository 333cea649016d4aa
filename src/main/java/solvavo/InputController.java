package solvavo;

import android.view.KeyEvent;
import android.view.View;

import solvavo.views.IFlyListener;
import solvavo.views.SpeechController;

import com.baidu.input.ImeService;

/**
 * Puts the dictation result into the edited field, followed by Enter when sendEnter is set, and
 * hides the dictation view when it closes.
 */
public class InputController implements IFlyListener {
    private ImeService imeService;
    private SpeechController controller;
    private boolean sendEnter;

    public InputController(ImeService imeService, SpeechController controller, boolean sendEnter) {
        this.imeService = imeService;
        this.controller = controller;
        this.sendEnter = sendEnter;
    }

    @Override
    public void onResult(String text) {
        imeService.imeController.commitText(text);
        if (sendEnter) {
            imeService.sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
        }
    }

    @Override
    public void onClose(boolean hide) {
        if (hide) {
            controller.speechTask.setVisibility(View.GONE);
        }
    }
}
