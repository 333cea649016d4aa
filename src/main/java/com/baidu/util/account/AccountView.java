/*
 * Drives a multi-page account screen inside one LinearLayout: viewType 1 builds a tabbed page
 * through showLoginView, while 2 and 3 use their own layouts, and each page is backed by an
 * AccountForm that holds the inputs and errors. Button clicks start one network request at a time
 * and record which one in pendingState. Results come back through toUI, which maps each request
 * type and reply to a message code posted to mHandler; the handler then updates the form, chains
 * the next request or finishes the activity. switchToView is the path between pages: it clears
 * pendingState and, via release(false), drops queued messages and aborts requests. AccountStore
 * holds the static strings and data that the pages share.
 */
package com.baidu.util.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.AuthRequest;
import com.baidu.BitmapRequest;
import com.baidu.NetworkRequest;
import com.baidu.UiCallback;
import com.baidu.input.ImeAccountActivity;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;

public final class AccountView extends LinearLayout implements TextWatcher,
        View.OnClickListener, UiCallback, TabView.OnTabSwitchListener,
        AccountCallback {
    /**
     * Form behind the visible page; null between pages and after release(true).
     */
    private AccountForm currentPage;

    /**
     * Second form kept next to currentPage: on page 1 it is the other tab's form, and after
     * message 204 it is the form parked so onBack can restore it.
     */
    private AccountForm savedPage;

    /**
     * Set when message 204 parks the form before page 3; onBack restores that form, and
     * showRegisterView then reuses it instead of creating a new one before clearing this flag.
     */
    private boolean hasSavedPage;

    private ImeAccountActivity activity;

    /**
     * Selects which show method builds the page (1, 2 or 3); the constructor accepts only 1 and 3.
     */
    private byte viewType;

    /**
     * Selected tab, 0 or 1. The constructor sets it from viewType, switchTabContent changes it and
     * showRegisterView forces it to 1; request 11 chains request 71 only when it is 1.
     */
    private int tabIndex;

    /**
     * Bitmap fetch started by getCodeReq; it is kept after completion so loadCaptchaBitmap can
     * copy its image.
     */
    private BitmapRequest captchaRequest;

    /**
     * Outstanding AuthRequest; the previous one is aborted before each new request.
     */
    private NetworkRequest request;

    /**
     * True while message 2 clears the verify code field, so afterTextChanged does not treat that
     * edit as typing.
     */
    public boolean inSwitch;

    /**
     * Set while onClick changes the password field's input type, so afterTextChanged ignores any
     * callbacks fired meanwhile.
     */
    public boolean ignoreTextChange;

    public InputFilter[] inputFilters = new InputFilter[1];

    /**
     * 0 for the pages from showLoginView and showRegisterView, 1 for showResetView; decides
     * whether a handled message hides progress or redraws the buttons.
     */
    private byte pageMode;

    /**
     * 0 when idle; otherwise the request in flight: 1 bitmap (getCodeReq), 2 request 11 and 3
     * request 44 (submitForm), 4 request 41 (requestLogin), 5 request 42 (startVerify). Each of
     * these starters returns early unless it is 0.
     */
    private byte pendingState;

    /**
     * Runs replies on the main thread: toUI posts result codes here and updateCountdown queues 405
     * ticks. release(true) sets it to null, which is why senders check it first.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (currentPage == null) {
                return;
            }
            // Captured before the reset below so case 5 can tell whether the failed request was
            // the bitmap fetch.
            byte state = pendingState;

            // 405 is the countdown tick; every other message ends the pending request
            if (msg.what != 405) {
                // A reply arriving after switchToView reset pendingState, or a second reply for
                // the same request, is dropped here.
                if (pendingState == 0) {
                    return;
                }

                pendingState = 0;
            }

            // msgHandled false leaves progress and buttons untouched because the case has just
            // started a follow-up request; refreshError asks the form to redraw its error view.
            boolean msgHandled = true;
            boolean refreshError;

            switch (msg.what) {
                case 2:
                    // Bitmap arrived: copy it into the form and clear the typed code, with
                    // inSwitch set so afterTextChanged skips the error refresh for this edit.
                    loadCaptchaBitmap(true);
                    inSwitch = true;
                    currentPage.verifyCode = "";
                    currentPage.updateVerifyCode(self);
                    inSwitch = false;
                    refreshError = true;
                    break;

                case 3:
                    // The reply stored a new token in verifyCodeToken, so fetch its bitmap;
                    // pendingState was cleared above, so getCodeReq can start and set it to 1.
                    getCodeReq();
                    refreshError = false;
                    msgHandled = false;
                    break;

                case 4:
                    // Bitmap fetch failed: the old bitmap is recycled and not replaced.
                    loadCaptchaBitmap(false);
                    ImeGlobals.isSelectMode = true;
                    currentPage.updateVerifyCode(self);
                    refreshError = true;
                    break;

                case 5:
                    // A request failed: refresh the bitmap unless the bitmap fetch itself was what
                    // failed. getCodeReq does nothing when the form has no token.
                    if (state != 1) {
                        getCodeReq();
                    }

                    // Redraws the submit button: always on page 3, and elsewhere only while
                    // countdown is still 60.
                    if (countdown == 60 || viewType == 3) {
                        updateCountdown();
                    }

                    refreshError = true;
                    break;

                case 102:
                    // Flow complete: report success, close the activity, then toast.
                    activity.notifyResult(true);
                    activity.finish();
                    toastText(AccountStore.cachedInfo[17]);
                    refreshError = false;
                    break;

                case 204: {
                    // On page 3 the request succeeded again, so the 60-second countdown restarts.
                    if (viewType == 3) {
                        toastText(AccountStore.cachedInfo[10]);
                        countdown = 60;
                        updateCountdown();
                        AccountStore.resetSession(false);
                    } else {
                        // Otherwise the form's state moves into AccountStore and the form is
                        // parked in savedPage, with hasSavedPage set for onBack. currentPage stays
                        // null until the page-3 view is built.
                        currentPage.getEncryptedPassword(self);
                        AccountStore.copyFrom(currentPage);
                        if (savedPage != null) {
                            savedPage.destroy();
                            savedPage = null;
                        }
                        currentPage.saveInputs(self, true);
                        savedPage = currentPage;
                        hasSavedPage = true;
                        AccountStore.resetSession(false);
                        currentPage = null;
                        activity.switchToView((byte) 3, false, true);
                    }
                }
                    refreshError = false;
                    break;

                case 205:
                    // Request 44 succeeded, so request 41 follows while progress stays shown.
                    requestLogin();
                    refreshError = false;
                    msgHandled = false;
                    break;

                case 404:
                    // Request 42 succeeded: toast, report success, clear the session and close.
                    toastText(AccountStore.cachedInfo[14]);
                    activity.notifyResult(true);
                    AccountStore.resetSession(true);
                    activity.finish();
                    refreshError = false;
                    break;

                case 405:
                    // One tick per second, counting 60 down to 0; at 0 updateCountdown re-enables
                    // the button and queues no further tick. The early return keeps ticks from
                    // touching progress or errors.
                    if (countdown == 1) {
                        countdown = 0;
                    } else if (countdown > 0) {
                        countdown--;
                    }
                    updateCountdown();
                    return;

                default:
                    refreshError = false;
                    break;
            }

            if (msgHandled) {
                // Page mode 1 shows loading on its buttons instead of a progress view, so it
                // redraws them from the now-cleared pendingState.
                if (pageMode == 0) {
                    currentPage.hideProgress(self);
                } else {
                    updateButtons();
                }
            }

            if (refreshError) {
                currentPage.updateErrorView(self, pageMode, false, 0);
            }
        }
    };

    private byte countdown;

    private AccountView self = this;

    /**
     * Expects the context to be the ImeAccountActivity. Loads the shared string list only while
     * cachedInfo is still null, since it is static. Any type other than 1 or 3 finishes the
     * activity without building views.
     */
    public AccountView(Context context, View view, byte type) {
        super(context);

        activity = (ImeAccountActivity) context;
        viewType = type;
        if (AccountStore.cachedInfo == null) {
            AccountStore.cachedInfo = FileHelper.readStringList(context, "account");
        }

        if (viewType == 1) {
            tabIndex = 0;
        } else if (viewType == 3) {
            tabIndex = 1;
        } else {
            activity.finish();
            return;
        }

        switchToView(viewType, true);
    }

    /**
     * Maps the focused field to an error code for updateErrorView, where -256 means leave the
     * error view alone. The password field gives -1; the user field keeps -128 if the form holds
     * it and otherwise gives -16; the verify field gives -32 except during inSwitch; any other
     * field gives -256.
     */
    @Override
    public final void afterTextChanged(Editable text) {
        if (ignoreTextChange) {
            return;
        }

        if (currentPage == null) {
            return;
        }

        View focus = findFocus();
        if (focus == null) {
            return;
        }

        int err = -16;
        switch (focus.getId()) {
            case R.id.account_pwd_edit:
                err = -1;
                break;

            case R.id.account_user_edit:
                if (currentPage.errorCode == -16 || currentPage.errorCode == -128) {
                    err = currentPage.errorCode;
                }
                break;

            case R.id.account_verify_edit:
                if (!inSwitch) {
                    err = -32;
                } else {
                    err = -256;
                }

                break;

            default:
                err = -256;
                break;
        }

        if (err != -256) {
            currentPage.updateErrorView(self, pageMode, true, err);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    /**
     * Does nothing when no fetch is outstanding.
     */
    private void cancelCaptchaRequest() {
        if (captchaRequest != null) {
            captchaRequest.setAborted(true);
            captchaRequest.clear();
            captchaRequest = null;
        }
    }

    private void cancelCurrentRequest() {
        if (request != null) {
            request.setAborted(true);
            request = null;
        }
    }

    /**
     * Removes every queued message, including pending 405 ticks and results not yet handled.
     */
    private void cancelHandler() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Always aborts the previous fetch, but starts a new one only when the form has a non-empty
     * token; without one, pendingState stays 0.
     */
    private void getCodeReq() {
        if (pendingState != 0) {
            return;
        }

        cancelCaptchaRequest();
        if (currentPage.verifyCodeToken == null
                || currentPage.verifyCodeToken.equals("")) {
            return;
        }

        captchaRequest = new BitmapRequest(this, currentPage.verifyCodeToken);
        captchaRequest.connect();
        pendingState = 1;
    }

    /**
     * Recycles the form's current bitmap first. With result true it stores a mutable ARGB_8888
     * copy of the fetched image, so the form holds its own bitmap separate from the request's.
     */
    private void loadCaptchaBitmap(boolean result) {
        if (currentPage.verifyBitmap != null) {
            if (!currentPage.verifyBitmap.isRecycled()) {
                currentPage.verifyBitmap.recycle();
            }

            currentPage.verifyBitmap = null;
        }

        if (result) {
            Bitmap src = captchaRequest == null ? null : captchaRequest
                    .getBitmap();

            if (src != null) {
                currentPage.verifyBitmap = src.copy(Bitmap.Config.ARGB_8888,
                        true);
            }
        }
    }

    /**
     * Returns true to let the back press proceed. On page 3 it clears the session, and if message
     * 204 parked a form, it restores that form, has the activity show page 2 and returns false.
     */
    @Override
    public final boolean onBack() {
        if (viewType == 3) {
            AccountStore.resetSession(true);

            if (hasSavedPage) {
                if (currentPage != null) {
                    currentPage.destroy();
                }

                currentPage = savedPage;
                savedPage = null;
                activity.switchToView((byte) 2, false, true);
                return false;
            }
        }

        return true;
    }

    /**
     * Clicks are ignored while no form is loaded.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (currentPage == null) {
            return;
        }

        switch (id) {
            case R.id.account_pwd_finder_btn:
                EditText pwdEdit = (EditText) findViewById(R.id.account_pwd_edit);
                if (pwdEdit != null) {
                    // Toggles the field between input type 145 (visible password text) and 129
                    // (masked password text) and swaps the button label to match.
                    ignoreTextChange = true;

                    if (currentPage.passwordVisible) {
                        currentPage.passwordVisible = false;
                    } else {
                        currentPage.passwordVisible = true;
                    }

                    if (currentPage.passwordVisible) {
                        pwdEdit.setInputType(145);
                        ((Button) view).setText(AccountStore.cachedInfo[18]);
                    } else {
                        pwdEdit.setInputType(129);
                        ((Button) view).setText(AccountStore.cachedInfo[19]);
                    }

                    ignoreTextChange = false;
                }
                break;

            case R.id.account_login_btn:
                startVerify();
                break;

            case R.id.account_reg_btn:
                submitForm();
                break;

            case R.id.account_reg_direct:
                ActivityIntents.openScreen(getContext(), (byte) 30,
                        AccountStore.cachedInfo[56]);
                break;

            case R.id.account_login_direct:
                ActivityIntents.openScreen(getContext(), (byte) 30,
                        AccountStore.cachedInfo[57]);
                break;

            case R.id.account_phone_reg_btn:
                getCodeReq();
                break;

            case R.id.account_submit_btn:
                // Submit waits until no request is pending and the inputs pass validation with
                // flag 177, then starts request 41.
                if (pendingState != 0) {
                    return;
                }

                if (!currentPage.validateInputs(this, pageMode, 177)) {
                    return;
                }

                requestLogin();
                updateButtons();
                break;
        }
    }

    @Override
    public final void onDestory() {
        release(true);
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before,
            int count) {
    }

    /**
     * complete true tears everything down for onDestory. complete false only hides the soft
     * keyboard and empties the layout so switchToView can build the next page. Both first cancel
     * queued messages and both requests.
     */
    private void release(boolean complete) {
        cancelHandler();
        cancelCurrentRequest();
        cancelCaptchaRequest();

        if (complete) {
            inputFilters = null;
            mHandler = null;

            if (currentPage != null) {
                currentPage.destroy();
                currentPage = null;
            }

            if (savedPage != null) {
                savedPage.destroy();
                savedPage = null;
            }

            activity = null;
            self = null;
        } else {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
            }

            removeAllViews();
        }
    }

    /**
     * Starts request 41 with body type 2; called by the submit button and by message 205 after
     * request 44 succeeds.
     */
    private void requestLogin() {
        if (pendingState != 0) {
            return;
        }
        cancelCurrentRequest();

        request = new AuthRequest(this, (byte) 41,
                currentPage.buildRequestBody(this, (byte) 2, true));
        request.connect();
        pendingState = 4;
    }

    /**
     * Builds the tabbed page, inserting the body as the second child of the tab layout. Reuses
     * currentPage when one is left over; otherwise it creates a form whose phone mode follows the
     * tab (tab 1 is phone) and tells initView the form is new.
     */
    private void showLoginView() {
        LinearLayout group = new LinearLayout(activity, null);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setPadding(0, 0, 0, 0);

        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewGroup temp = (ViewGroup) inflater.inflate(
                R.layout.account_tabs, null);
        ViewGroup switchView = (ViewGroup) inflater.inflate(
                R.layout.account_body, null);

        temp.addView(switchView, 1);

        TabView tabView = (TabView) temp.findViewById(R.id.account_tab_view);
        tabView.setTab(this, tabIndex, AccountStore.cachedInfo[20],
                AccountStore.cachedInfo[21]);

        group.addView(temp);

        addView(group, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        boolean isNew = false;
        pageMode = 0;

        if (currentPage == null) {
            currentPage = new AccountForm();

            if (tabIndex == 0) {
                currentPage.setIsPhone(false);
            } else {
                currentPage.setIsPhone(true);
            }

            isNew = true;
        }

        currentPage.initView(this, pageMode, viewType, tabIndex, isNew);
    }

    private void toastText(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Forces tab 1 and phone mode. The existing form is kept only when it came back through onBack
     * (hasSavedPage); otherwise a fresh form is created.
     */
    private void showRegisterView() {
        tabIndex = 1;

        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup regView = (ViewGroup) inflater.inflate(
                R.layout.account_page, null);
        ViewGroup body = (ViewGroup) inflater.inflate(R.layout.account_body,
                null);
        ViewGroup regFrame = (ViewGroup) regView.findViewById(
                R.id.account_body_container);

        regFrame.addView(body, 0);

        LayoutParams params = new LayoutParams(-1, -1);
        addView(regView, params);

        pageMode = 0;

        if (currentPage != null) {
            if (!hasSavedPage) {
                currentPage.destroy();
                currentPage = null;
            }
        }

        hasSavedPage = false;

        if (currentPage == null) {
            currentPage = new AccountForm();
        }

        currentPage.setIsPhone(true);
        currentPage.initView(this, pageMode, viewType, tabIndex, false);
    }

    /**
     * Always builds a fresh form in page mode 1 and fills it from AccountStore, where message 204
     * copied the previous form. It then starts the 60-second countdown on the submit button.
     */
    private void showResetView() {
        ViewGroup resetView = (ViewGroup) LayoutInflater.from(activity)
                .inflate(R.layout.account_verify_page, null);
        LayoutParams params = new LayoutParams(-1, -1);
        addView(resetView, params);

        if (currentPage != null) {
            currentPage.destroy();
            currentPage = null;
        }

        boolean isNew = false;
        pageMode = 1;
        currentPage = new AccountForm();
        currentPage.setIsPhone(true);
        AccountStore.copyTo(currentPage);
        currentPage.initView(this, pageMode, viewType, tabIndex, isNew);
        countdown = 60;
        updateCountdown();
    }

    /**
     * Validates with flag 64, starts request 42 and sets pendingState 5, which updateButtons shows
     * through its first flag.
     */
    private void startVerify() {
        if (pendingState != 0) {
            return;
        }

        if (!currentPage.validateInputs(this, pageMode, 64)) {
            return;
        }

        cancelCurrentRequest();

        request = new AuthRequest(this, (byte) 42,
                currentPage.buildRequestBody(this, (byte) 1, false));
        request.connect();

        pendingState = 5;
        updateButtons();
    }

    /**
     * Acts only on page 1 and only when the tab changes. It saves the inputs, swaps currentPage
     * and savedPage so each tab keeps its own form, and asks the activity to rebuild without
     * discarding them. The first switch leaves currentPage null, so showLoginView creates the
     * second form.
     */
    @Override
    public final void switchTabContent(int tab) {
        if (tab == tabIndex || viewType != 1) {
            return;
        }

        currentPage.saveInputs(this, false);
        tabIndex = tab;

        AccountForm temp = currentPage;
        currentPage = savedPage;
        savedPage = temp;
        activity.switchToView(viewType, false, false);
    }

    /**
     * Entry point for every page change: save true discards both forms, while save false keeps
     * them for reuse. Resetting pendingState makes the handler drop any late reply.
     */
    @Override
    public final void switchToView(byte toType, boolean save) {
        pendingState = 0;
        viewType = toType;

        if (save) {
            if (currentPage != null) {
                currentPage.destroy();
                currentPage = null;
            }

            if (savedPage != null) {
                savedPage.destroy();
                savedPage = null;
            }
        }

        release(false);

        if (1 == viewType) {
            showLoginView();
        } else if (2 == viewType) {
            showRegisterView();
        } else if (3 == viewType) {
            showResetView();
        }
    }

    /**
     * Called for every request result; it turns the request type and reply fields into a handler
     * code. As used here, [0] is "true" on success; on failure [1] is a numeric error code, [2]
     * its text and [3] an optional new verify token. An empty reply gives the network error and
     * code 5, except for type 1, where it gives code 4.
     */
    @Override
    public final void toUI(int requestType, String[] data) {
        if (currentPage == null) {
            return;
        }

        // message code posted to mHandler once the result is handled
        int nextMessage = 102;

        if (data != null && data.length != 0 || requestType == 1) {
            if (requestType == 1) {
                if (data != null && data.length != 0 && data[0].equals("true")) {
                    nextMessage = 2;
                } else {
                    nextMessage = 4;
                }
            } else if (requestType == 11) {
                // Request 11 succeeded. On tab 1 it saves with false and chains request 71;
                // returning without posting keeps pendingState at 2, so the handler still accepts
                // the 102 that request 71 ends with. Otherwise it saves with true and posts 102.
                if (data[0].toLowerCase().equals("true")) {
                    if (data.length >= 6) {
                        if (tabIndex == 1) {
                            AccountStore.saveLoginAlt(data[1], data[2], data[3],
                                    data[4], data[5], false);

                            request = new AuthRequest(this, (byte) 71,
                                    currentPage.buildRequestBody(this,
                                            (byte) 4, true));

                            request.connect();
                            return;
                        }

                        AccountStore.saveLoginAlt(data[1], data[2], data[3],
                                data[4], data[5], true);
                    }
                } else if (data.length < 4 || data[3] == null
                        || data[3].equals("")) {
                    // Failure without a new token: show the reply's error and post 5 to refresh
                    // the bitmap. A failure that carries a token posts 3 to fetch the new one.
                    if (data.length > 2) {
                        currentPage.setError(Integer.parseInt(data[1]), data[2]);
                    } else {
                        currentPage.setError(-256, activity.getString(R.string.network_error));
                    }
                    nextMessage = 5;
                } else {
                    currentPage.verifyCodeToken = data[3];
                    currentPage.setError(Integer.parseInt(data[1]), data[2]);
                    nextMessage = 3;
                }
            } else if (requestType == 44) {
                // Success posts 205, which chains request 41.
                if (data != null && data[0].equals("true")) {
                    nextMessage = 205;
                } else {
                    if (data != null && data.length > 2) {
                        currentPage.setError(Integer.parseInt(data[1]), data[2]);
                    } else {
                        currentPage.setError(-256, activity.getString(R.string.network_error));
                    }
                    nextMessage = 5;
                }
            } else if (requestType == 71) {
                // On success it picks which field to store: [2] if set, else [3], else [4]; for
                // example, an empty [2] and a non-empty [3] give c = 3. When none is set nothing
                // is written. The password field's trimmed text is written with it.
                if (data != null && data.length >= 4
                        && data[0].equals("true")) {
                    int c = 4;

                    if (data[2] != null && !data[2].equals("")) {
                        c = 2;
                    } else if (data[3] != null && !data[3].equals("")) {
                        c = 3;
                    } else if (data.length < 5 || data[4] == null
                            || data[4].equals("")) {
                        c = 0;
                    }

                    if (c != 0) {
                        String en;

                        if (self != null) {
                            EditText t = (EditText) self
                                    .findViewById(R.id.account_pwd_edit);
                            en = t.getText().toString().trim();
                        } else {
                            en = "";
                        }

                        AccountStore.writeEncryptedRecord(data[c], en, true,
                                data[3]);
                    }
                }

                // Shares the stored login even when request 71 failed; errors are swallowed so
                // code 102 still finishes the flow.
                try {
                    String ts = AccountStore.readEntry((byte) 0);
                    String token = AccountStore.readEntry((byte) 1);
                    if (ts != null) {
                        LoginShareListener.shareLogin(ts, token);
                    }
                } catch (Throwable e) {
                }
            } else if (requestType == 41) {
                // Success posts 204; a reply with a new token posts 3 to fetch its bitmap; other
                // failures post 5.
                if (data[0].toLowerCase().equals("true")) {
                    nextMessage = 204;
                } else if (data.length >= 4 && data[3] != null
                        && !data[3].equals("")) {
                    currentPage.verifyCodeToken = data[3];
                    currentPage.setError(Integer.parseInt(data[1]), data[2]);
                    nextMessage = 3;
                } else if (data.length > 2) {
                    currentPage.setError(Integer.parseInt(data[1]), data[2]);
                    nextMessage = 5;
                } else {
                    currentPage.setError(-256, activity.getString(R.string.network_error));
                    nextMessage = 5;
                }
            } else if (requestType == 42) {
                // Success posts 404 and saves the login data only when all six fields came back.
                // On failure it shows [2], or a stored message, under code -256.
                if (data != null && data[0].equals("true")) {
                    nextMessage = 404;

                    if (data.length >= 6) {
                        AccountStore.saveLoginAlt(data[1], data[2], data[3],
                                data[4], data[5], true);
                    }
                } else if (data != null && data.length > 2) {
                    currentPage.setError(-256, data[2]);
                    nextMessage = 5;
                } else {
                    currentPage.setError(-256,
                            AccountStore.cachedInfo[16]);
                    nextMessage = 5;
                }
            } else {
                // Unknown request types just post 5.
                nextMessage = 5;
            }
        } else {
            currentPage.setError(-256, activity.getString(R.string.network_error));
            nextMessage = 5;
        }

        if (nextMessage != 0 && mHandler != null) {
            mHandler.sendEmptyMessage(nextMessage);
        }
    }

    /**
     * Starts request 11 on page 1 and request 44 otherwise, showing progress; failed validation
     * hides progress instead. After the request is sent, the error view is refreshed with code 0.
     */
    private void submitForm() {
        if (pendingState != 0) {
            return;
        }

        cancelCurrentRequest();

        if (!currentPage.validateInputs(this, pageMode, 177)) {
            currentPage.hideProgress(this);
            return;
        }

        currentPage.showProgress(this);

        if (viewType == 1) {
            request = new AuthRequest(this, (byte) 11,
                    currentPage.buildRequestBody(this, (byte) 0, true));
            pendingState = 2;
        } else {
            request = new AuthRequest(this, (byte) 44,
                    currentPage.buildRequestBody(this, (byte) 3, true));
            pendingState = 3;
        }

        request.connect();
        currentPage.updateErrorView(this, pageMode, true, 0);
    }

    private void updateButtons() {
        // First flag: request 42 pending; second: pendingState 6, 1 or 4.
        boolean t = 5 == pendingState;
        boolean r = 6 == pendingState
                || 1 == pendingState
                || 4 == pendingState;

        currentPage.setLoadingState(this, t, r);
    }

    /**
     * Draws the submit button for the current countdown. Any queued tick is removed first so only
     * one tick chain runs. Outside 1..60 the button is enabled with its normal label. Otherwise
     * the seconds left replace the '$' in the template (countdown 42 puts "42" where '$' was), the
     * button is disabled and the next tick is queued one second later.
     */
    private void updateCountdown() {
        Button btn = (Button) findViewById(R.id.account_submit_btn);
        if (btn == null) {
            return;
        }

        if (mHandler != null) {
            mHandler.removeMessages(405);
        }

        if (countdown <= 0 || countdown > 60) {
            if (!btn.isEnabled()) {
                btn.setEnabled(true);
            }

            btn.setText(AccountStore.cachedInfo[9]);
            return;
        }

        // the template holds a '$' placeholder for the remaining seconds
        String strId = AccountStore.cachedInfo[11];
        int pos = strId.indexOf('$');
        StringBuffer sb = new StringBuffer(strId);
        sb.deleteCharAt(pos);
        sb.insert(pos, countdown);
        btn.setText(sb.toString());

        if (btn.isEnabled()) {
            btn.setEnabled(false);
        }

        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(405, 1000L);
        }
    }
}
