/*
 * Static keyboard actions that take the running ImeService. Most of them read or edit the focused
 * field through its InputConnection or extracted text, or start an activity, and then announce the
 * outcome through Speaker. Cloud and clip actions first call getUserDetailsOrPrompt and stop when
 * it returns null. Network replies arrive in RequestCallback methods, which re-query the current
 * input connection when they run.
 */
package com.baidu;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.InputConnection;

import com.baidu.input.ImeMainConfigActivity;
import com.baidu.input.ImeService;
import com.baidu.input.pub.ResourceStrings2;
import com.wellelor.clip.ClipActivity;
import com.wellelor.network.client.RequestCallback;
import com.wellelor.user.UserSettings;
import com.wellelor.user.bean.UserDetailsBean;

import solvavo.KeyboardTouchHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * 键盘操作
 */
public class ImeActions {
    /**
     * Returns the stored details only when they include a non-empty token. Otherwise it opens the
     * login activity (promptIfNone true) or speaks a login hint, and returns null.
     */
    public static UserDetailsBean getUserDetailsOrPrompt(ImeService service, boolean promptIfNone) {
        UserDetailsBean userDetails = UserSettings.getUserDetails(service);
        if (userDetails == null || TextUtils.isEmpty(userDetails.getToken())) {
            if (promptIfNone) {
                openLoginActivity(service);
            } else {
                Speaker.speakText(service, "请前往示例助手登录账号", 0);
            }
            return null;
        }

        return userDetails;
    }

    public static void closeIme(ImeService service) {
        service.imeController.finishComposing(8);
        Speaker.speakText(service, "输入法键盘已关闭", 0);
    }

    public static void closeFullScreen(ImeService service) {
        Speaker.speakText(service, "已关闭全屏窗口", 0);
        service.screenLayerManager.setShowing(false);
    }

    /**
     * Clears the static editing flag shared with KeyboardTouchHandler. The controller is notified
     * only when ImeService.rotorEnabled is set.
     */
    public static void disableEditState(ImeService service) {

        KeyboardTouchHandler.editing = false;
        if (ImeService.rotorEnabled) {
            service.sendSolvavoEditState(true);
        }
    }

    public static void openEmojiInput(ImeService service) {
        String str = "";
        // Opens the symbol panel only when isQQ or isWeChat is set. Otherwise it just speaks that
        // the action is unavailable here.
        if (!service.isQQ && !service.isWeChat) {
            str = "仅在QQ或者微信界面有效";
        } else {
            service.screenLayerManager.overlayState.showSymbolPanel();
            str = "表情输入";
        }

        Speaker.speakText(service, str, 0);
    }

    public static void pasteFromClipboard(ImeService service) {
        ClipboardManager cp = (ClipboardManager) service.getSystemService(service.CLIPBOARD_SERVICE);
        InputConnection inputConnection = service.getCurrentInputConnection();
        // Does nothing, not even speak, when there is no input connection or clipboard service.
        // newCursorPosition 1 leaves the cursor after the pasted text.
        if (inputConnection != null && cp != null) {
            if (cp.hasText()) {
                cp.getText();
                inputConnection.commitText(cp.getText(), 1);
                Speaker.speakText(service, "已粘贴", 0);
            } else {
                Speaker.speakText(service, "没有可粘贴的内容", 0);
            }
        }
    }

    /**
     * Fetches the latest cloud text for the logged-in user and commits it into whichever field is
     * focused when the reply arrives.
     */
    public static void pasteCloudText(ImeService service) {
        if (getUserDetailsOrPrompt(service, true) != null) {
            NetworkHelper.request(service,
                    ResourceStrings2.uriTable[42] + "GetCloudTxtTransmit",
                    new RequestCallback<String>(service) {
                        @Override
                        public void onSuccess(String response, int code, String message) {
                            // An empty reply means there is no record. Success is spoken only if
                            // commitText returns true, so a missing connection or a rejected
                            // commit stays silent.
                            if (TextUtils.isEmpty(response)) {
                                Speaker.speakText(service, "无云快传记录", 0);
                            } else if (service.getCurrentInputConnection() != null
                                    && service.getCurrentInputConnection().commitText(response, 1)) {
                                Speaker.speakText(service, "已粘贴", 0);
                            }
                        }

                        @Override
                        public void onFailure(Throwable e, int code, String message) {
                            Speaker.speakText(service, message, 0);
                        }
                    });
        }
    }

    public static void openClipActivity(ImeService service) {
        // Composition is finished before the login check, so it ends even when login is then
        // requested.
        service.imeController.finishComposing(8);
        if (getUserDetailsOrPrompt(service, true) != null) {
            Intent intent = new Intent();
            intent.setClass(service, ClipActivity.class);
            // NEW_TASK is needed to start an activity from a service context. The type extra of 1
            // is handed to ClipActivity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("type", 1);
            service.startActivity(intent);
        }
    }

    public static void uploadCloudText(ImeService service) {
        if (getUserDetailsOrPrompt(service, true) != null) {
            // Without extracted text there is nothing to upload, so it reports failure and skips
            // the request.
            if (service.getEText() == null) {
                Speaker.speakText(service, "云复制失败", 0);
                return;
            }
            Map<String, Object> params = new HashMap<>();
            params.put("Mode", 2);
            params.put("Content", service.getEText().text.toString());
            NetworkHelper.request(service,
                    ResourceStrings2.uriTable[42] + "SetCloudTxtTransmit",
                    params, new RequestCallback<Object>(service) {
                        @Override
                        public void onSuccess(Object response, int code, String message) {
                            Speaker.speakText(service, "云复制成功", 0);
                        }

                        @Override
                        public void onFailure(Throwable e, int code, String message) {
                            Speaker.speakText(service, message, 0);
                        }
                    });
        }
    }

    public static void moveCursorToEnd(ImeService service) {
        if (TextUtil.hasText(service)) {
            ExtractedText extractedText = service.getEText();
            if (extractedText == null) return;
            int end = extractedText.text.length();
            if (end == 0) return;
            // A trailing newline keeps the cursor on the last line. For "ab\n" (length 3) the
            // selection becomes 2,2 instead of 3,3.
            if (extractedText.text.charAt(end - 1) == '\n') {
                service.getCurrentInputConnection().setSelection(end - 1, end - 1);
            } else {
                service.getCurrentInputConnection().setSelection(end, end);
            }

            Speaker.speakText(service, "结尾", 0);
        }
    }

    public static void moveCursorToStart(ImeService service) {
        // Does nothing, silently, when the field has no extracted text.
        if (TextUtil.hasText(service)) {
            service.getCurrentInputConnection().setSelection(0, 0);
            Speaker.speakText(service, "开头", 0);
        }
    }

    public static void openImeConfig(ImeService service) {
        Intent intent = new Intent();
        intent.setClass(service, ImeMainConfigActivity.class);
        // NEW_TASK is needed because the service is not an activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
    }

    public static void clearAllText(ImeService service) {
        InputConnection inputConnection = service.getCurrentInputConnection();
        // First attempt: select all and send a single delete key inside one batch edit.
        inputConnection.beginBatchEdit();
        inputConnection.performContextMenuAction(android.R.id.selectAll);
        service.sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
        inputConnection.endBatchEdit();
        // Blocks the calling thread for 150 ms so the editor can apply the delete before the field
        // is read again.
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String str = "";
        if (service.getEText() != null) {
            if (service.getEText().text != null &&
                    !TextUtils.isEmpty(service.getEText().text)) {
                String text = service.getEText().text.toString();
                if (!TextUtils.isEmpty(text))
                    for (int i = 0; i < text.length(); i++) {
                        service.sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
                    }
            }
            // Reported as deleted whenever extracted text was available, whether or not characters
            // remained.
            str = "已删除";
        } else {
            str = "删除失败";
        }
        Speaker.speakText(service, str, 0);
    }

    public static void copyAllText(ImeService service) {
        boolean copySucess = false;
        InputConnection inputConnection = service.getCurrentInputConnection();
        inputConnection.beginBatchEdit();
        inputConnection.performContextMenuAction(android.R.id.selectAll);
        inputConnection.endBatchEdit();
        // Reads back the selection. If select-all produced none, the selection is set explicitly
        // from 0 to the extracted text length.
        CharSequence selectText = inputConnection.getSelectedText(0);
        inputConnection.beginBatchEdit();
        if (TextUtils.isEmpty(selectText)) {
            ExtractedText eText = service.getEText();
            if (eText != null && !TextUtils.isEmpty(eText.text)) {
                inputConnection.setSelection(0, eText.text.toString().length());
            }
        }
        // Only a successful copy is spoken. A failed copy stays silent.
        copySucess = inputConnection.performContextMenuAction(android.R.id.copy);
        inputConnection.endBatchEdit();
        if (copySucess) {
            Speaker.speakText(service, "已复制", 0);
        }
    }

    public static void speakCurrentCandidate(ImeService service) {
        // Speaks the parsed chat text when isQQ or isWeChat is set and chatSource has matches.
        // Otherwise it falls back to the cursor timer with argument 2.
        if ((service.isQQ || service.isWeChat) && service.chatSource != null && service.chatSource.matches.size() > 0) {
            Speaker.speakText(service, service.chatSource.parseText(), 0);
        } else {
            service.startCursorTimer(2);
        }

    }

    /**
     * Starts the login activity of an external package by explicit component. If the start throws,
     * for example because that activity is absent, the user hears an update hint instead.
     */
    private static void openLoginActivity(ImeService service) {
        final String PACKAGE_NAME = "com.wellelor.voiceback";
        final String ACTIVITY_NAME = "com.wellelor.voiceback.user.UserLoginActivity";
        final String ACTION = "android.intent.action.VIEW";
        Intent i = new Intent();
        i.setComponent(new ComponentName(PACKAGE_NAME,
                ACTIVITY_NAME));
        i.setAction(ACTION);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            service.startActivity(i);
        } catch (Exception e) {
            Speaker.speakText(service, "此功能需要最新版示例助手支持，请更新示例助手后重试。", 0);
        }
    }
}
