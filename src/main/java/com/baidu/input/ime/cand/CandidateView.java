/*
 * Shows a paged strip of input candidates, with an optional list (`subList`) stacked with it, and
 * routes keys and touches to whichever area the static `mode` points at. `setStrings` resets
 * paging and must run before paging or `submit`. `pageOffsets` holds each page's start offset, and
 * `getStrs` fills `candHandler.items` from the current page's start and returns where the next
 * page begins. Key and touch handlers store action codes in `candHandler.actionCode`. `update`
 * carries those actions out through `handleAction` and then redraws. `init` sizes the view and
 * prebuilds the shared background bitmap, which `onPaint` draws beneath the list and the strip.
 */
package com.baidu.input.ime.cand;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.baidu.SkinTheme;
import com.baidu.KeyEntry;
import com.baidu.KeymapPopup;
import com.baidu.input.ImeService;
import com.baidu.input.ime.AbsSoftView;
import com.baidu.input.ime.CandidateList;
import com.baidu.input.ime.ImeHelper;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.KeyInfo;
import com.baidu.input.ime.editor.ContactPickerDialog;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeGlobals;

import java.util.ArrayList;

public final class CandidateView extends AbsSoftView {
    /**
     * Page start offsets into the full candidate list. Index pageIndex-1 is the current page's
     * start and index pageIndex is the next page's start. `setStrings` seeds it as [0, end of page
     * 1].
     */
    private ArrayList<Short> pageOffsets;
    /**
     * One-based page number. `getStrs` reads pageOffsets.get(pageIndex - 1), so a value of 0 would
     * make `ArrayList.get` throw.
     */
    private int pageIndex;
    /**
     * Focus area that key and touch handling switch on: 1 is the list, 2 is the candidate strip, 0
     * is none, and 3 is also handled by `onKeyDown`. It is static, so every instance shares it. It
     * is set by `setEditPos` and reset to 0 on each touch down.
     */
    public static byte mode = 0; // 模式标记
    /**
     * Static background shared by instances. `drawBackground` reuses it by erasing it when the
     * needed height is unchanged, and otherwise replaces it.
     */
    public static Bitmap candBitmap = null;
    public CandidateDrawer candHandler;
    private Paint bgPaint;
    /**
     * Timing for list flings. On touch up, the time since prevTime is passed to computeScroll.
     * Example: down at 1000 and moves at 1100 and 1150 leave prevTime 1100 and lastTime 1150, so
     * an up at 1200 gives 100 ms. With a single move, prevTime stays 0 and falls back to downTime,
     * giving 200 ms.
     */
    private long downTime;
    private long lastTime;
    private long prevTime;
    /**
     * The controller's key action state, passed to the list's handleSelection by `selectAndSend`.
     */
    private KeyInfo softState;

    /**
     * Passes type 2 to the base view, marks the dictionary as not loaded, and takes the shared
     * dialog instance as `editor`.
     */
    public CandidateView(ImeService service) {
        super(service, (byte) 2);
        setLongClickable(true);
        ImeGlobals.isDictLoaded = false;
        editor = ContactPickerDialog.getInstance(service);
        softState = service.imeController.keyAction;
    }

    /**
     * Runs one action code taken from candHandler.actionCode; `update` is its only caller. The
     * codes fall into groups: codes that send keys (1, 14, 16), codes that control the 800 ms
     * repeat runnable posted on this view (15, 17, 18), page back (2, 8, 11, 12), page forward (3,
     * 9, 10, 13) and codes that notify or end a hold (19, 20).
     */
    private void handleAction(byte action) {
        int keycode;
        switch (action) {
        case 1:
            // On the first page with no next page, or when keyGroup is 48, paging forward is not
            // sent.
            if ((pageIndex == 1 && candHandler.noNextPage)
                    || keyState.keyGroup == 48)
                return;
            keycode = 9;
            controller.finishComposing(keycode);
            return;

        case 14:
            keycode = 8;
            controller.finishComposing(keycode);
            return;

        // Removing the runnable first keeps only one post pending, and each action 15 restarts the
        // 800 ms delay. The selected item goes to the editor only for selectedIndex 0 through 16.
        case 15:
            removeCallbacks(this);
            sendPending = true;
            if (candHandler.selectedIndex >= 0
                    && candHandler.selectedIndex <= 16)
                editor.setItem(candHandler.items[candHandler.selectedIndex]);
            postDelayed(this, 800);
            return;

        case 17:
            removeCallbacks(this);
            // The repeat is armed only while the drawer reports a positive pressed key; otherwise
            // holdTicks is left at 0 or less and nothing is posted.
            holdTicks = getFocusIcon();
            if (holdTicks <= 0)
                return;
            postDelayed(this, 800);
            return;

        case 18:
            // Stops the repeat: clears the pending send and the tick count, and drops the posted
            // runnable.
            sendPending = false;
            holdTicks = 0;
            removeCallbacks(this);
            return;

        case 16:
            holdTicks = 0;
            // Activates the selected entry. When the entry has conditions and its condition value
            // lies in (0, textSize], the skin's sub key replaces the entry's key.
            KeyEntry entry = candHandler.getSelectedItem();
            if (entry == null)
                return;
            keycode = entry.key;
            if (entry.hasConditions) {
                short value = entry.getConditionValue();
                if (value > 0
                        && value <= candHandler.inputState.skin.getMetrics().textSize)
                    keycode = candHandler.inputState.skin.getSubKey(value).key;
            }
            // Three special codes are handled before the key is cut to its low 16 bits: 0x0f001f
            // sends 31 only when showHint returns true, 0x0f000e goes to `handleSelectKey`, and a
            // value of 0 or less is ignored.
            if (keycode == 0x0f001f) {
                if (!candHandler.showHint())
                    return;
                keycode = 31;
                controller.finishComposing(keycode);
                return;
            } else if (keycode == 0x0f000e) {
                handleSelectKey();
                return;
            } else if (keycode <= 0)
                return;
            candHandler.reset(false);
            // Mirrors case 1, so a forward key does nothing on a lone first page. Otherwise the
            // mask keeps the low 16 bits, for example 0x0f0009 becomes 9, the same code case 1
            // sends.
            if (keycode == 0x0f0009 && pageIndex == 1 && candHandler.noNextPage)
                return;
            keycode &= 0xffff;
            controller.finishComposing(keycode);
            return;

        // Page back. On the first page only the input status is checked: actions 8 and 11 set
        // swipeDirection to 1, and 2 and 12 mark the content dirty. Otherwise the page is refilled
        // with the cursor placed for backward moves, and only action 2 animates.
        case 2: // 滚动上一页
        case 8:
        case 11:
        case 12:
            if (pageIndex <= 1) {
                checkInputStatus();
                if (action == 8 || action == 11)
                    CandidateDrawer.swipeDirection = 1;
                else
                    CandidateDrawer.contentDirty = true;
                return;
            }
            pageIndex--;
            if (action == 2)
                candHandler.startAnimation(1);
            checkInputStatus();
            getStrs(true);
            // Action 12 goes back two pages when it can. From page 3 it refills page 2 and then
            // page 1. From page 2 it refills page 1 and sets swipeDirection to 1 instead of moving
            // again.
            if (action == 12) {
                if (pageIndex > 1) {
                    pageIndex--;
                    getStrs(true);
                } else {
                    CandidateDrawer.swipeDirection = 1;
                }
            }
            return;

        case 3: // 滚动下一页
        case 9:
        case 10:
        case 13:
            // The slot just past the shown items is occupied only when more candidates follow.
            // With no next page, actions 3 and 13 mark the content dirty, while 9 and 10 fall
            // through to set swipeDirection to 2.
            CoreString coreStr = candHandler.items[candHandler.itemCount];
            if (coreStr == null || !coreStr.isOccupted()) {
                checkInputStatus();
                if (action != 9 && action != 10) {
                    CandidateDrawer.contentDirty = true;
                    return;
                }
            } else {
                pageIndex++;
                if (action == 3)
                    candHandler.startAnimation(-1);
                checkInputStatus();
                int strs = getStrs(false);
                // The next page's start is appended only the first time a page is reached. After
                // `setStrings` the list is [0, e1]; moving to page 2 (size 2) appends e2, while
                // returning to page 2 from page 3 (size 3) appends nothing.
                if (pageIndex >= pageOffsets.size())
                    pageOffsets.add((short) strs);
                // Only action 13 tries a second page. If no second page exists, it falls through
                // to swipeDirection 2.
                if (action != 13)
                    return;
                coreStr = candHandler.items[candHandler.itemCount];
                if (coreStr != null && coreStr.isOccupted()) {
                    pageIndex++;
                    strs = getStrs(false);
                    if (pageIndex >= pageOffsets.size())
                        pageOffsets.add((short) strs);
                    return;
                }
            }
            CandidateDrawer.swipeDirection = 2;
            return;

        case 19:
            setNotiAni();
            return;

        case 20:
            endHold();
            ImeHelper.setPendingKey(-1);
            return;

        default:
            return;
        }
    }

    /**
     * Sends the list's current selection. inbound tells handleSelection whether the touch ended
     * inside the list; the key paths always pass true. The index is read before handleSelection
     * runs and is stored as the selection start.
     */
    private void selectAndSend(boolean inbound) {
        int index = subList.getSelectedIndex();
        // The selection is recorded and key 123 sent only when handleSelection returns 2.
        if (subList.handleSelection(index, inbound, softState, true) != 2)
            return;
        ImeGlobals.selectionStart = index;
        controller.finishComposing(123);
    }

    private void handleSelectKey() {
        // -2 hides the soft keyboard and opens screen 33. Any other negative index means nothing
        // is pressed and returns without clearing anything.
        int index = candHandler.getPressedIndex();
        // 为 false 时结束后清除当前启动项
        boolean launched = true;
        if (index < 0) {
            if (index == -2) {
                controller.ime.hideSoft(true);
                ActivityIntents.openScreen(getContext(), (byte) 33, null);
            }
            return;
        }
        // Branches on the pressed item's phrase source value. Cases that call markLaunched leave
        // `launched` true, so the item stays pressed. All other cases clear the pressed state at
        // the end.
        switch (ImeGlobals.phraseSource.getValue(index)) {
        case 3841:
        case 3842:
            // The third byte works out to index + 1, so index 0 reports 1.
            ImeGlobals.notifyEvent3((byte) 4, (byte) 1, (byte) (2 + index - 1));
            CandidateDrawer.arrowFlipped = false;
            // resultCode 0 does nothing more. For 1, the item is marked launched, the keymap popup
            // is filled from buildKeyList and shown, and resultCode is reset to 0. Any other value
            // counts feature 112, handles the key press and sends resultCode.
            switch (ImeHelper.resultCode) {
            case 0:
                break;
            case 1:
                candHandler.markLaunched(index);
                CandidateDrawer.arrowFlipped = true;
                candHandler.updateGestureRect(index);
                ImeGlobals.keymapPopup.setPopupHandler((byte) 1);
                ((KeymapPopup) ImeGlobals.keymapPopup.popupHandler).setKeyData(ImeHelper.buildKeyList(index));
                ImeGlobals.keymapPopup.show(controller.ime.softKeyboard);
                ImeHelper.resultCode = 0;
                break;
            default:
                ImeGlobals.featureFlags.incrementSecondaryShort((short) 112);
                ImeHelper.handleKeyPress(index);
                controller.finishComposing(ImeHelper.resultCode);
                CandidateDrawer.needsRedraw = true;
                break;
            }
            ImeHelper.setPendingKey(-1);
            launched = false;
            break;

        case 3843:
            candHandler.markLaunched(index);
            candHandler.updateGestureRect(index);
            controller.finishComposing(72);
            break;

        case 3844:
            // 3844 launches only when keyboardType is 0; otherwise the pressed state is cleared
            // with nothing sent.
            if (ImeGlobals.keyboardType == 0) {
                candHandler.markLaunched(index);
                candHandler.updateGestureRect(index);
                controller.finishComposing(73);
                break;
            }
            launched = false;
            break;

        case 3845:
            candHandler.markLaunched(index);
            candHandler.updateGestureRect(index);
            controller.finishComposing(112);
            break;

        case 3846:
            controller.finishComposing(7);
            launched = false;
            break;

        case 3847:
            controller.finishComposing(113);
            launched = false;
            break;

        default:
            launched = false;
            break;
        }
        if (!launched)
            candHandler.clearPressed();
    }

    /**
     * Called before every page change. When option 44 is on or the strip is in cursor mode 1, and
     * the shared candidate string is unavailable, the association is dismissed, the string index
     * is set to -12 and cursorMode returns to 0.
     */
    private void checkInputStatus() {
        if ((ImeGlobals.configFlags[44] || candHandler.cursorMode == 1)
                && !ImeGlobals.candidateString.isAvailable()) {
            controller.dismissAssociation(true);
            ImeGlobals.candidateString.index = -12;
            candHandler.cursorMode = 0;
        }
    }

    /**
     * The bitmap height is the list height when a list exists, plus the strip height when a strip
     * is laid out. Example: list 40 and strip 60 give a 100 px bitmap with the strip in rows 40 to
     * 100. A height of 0 returns early and leaves the old bitmap in place.
     */
    private void drawBackground() {
        int themed = 0;
        int height;
        int listHeight;
        if (hasSubList) {
            height = subList.height + 0;
            listHeight = subList.height + 0;
        } else {
            height = 0;
            listHeight = 0;
        }
        if (subListFlag)
            height += candHandler.viewRect.height();
        if (height == 0)
            return;
        // Height is nonzero here, so a null bitmap compares against 0, fails, and is created
        // rather than erased.
        if (height == (candBitmap != null ? candBitmap.getHeight() : 0))
            candBitmap.eraseColor(0);
        else
            candBitmap = Bitmap.createBitmap(ImeGlobals.colWidth, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(candBitmap);
        // themed becomes 1 only when a skin style is set and the panel bitmap exists and is not
        // recycled.
        int styled = SkinTheme.skinStyle > 0 ? 1 : 0;
        if (SkinTheme.panelBitmap != null && !SkinTheme.panelBitmap.isRecycled())
            themed = styled;
        if (ImeGlobals.backgroundStyle > 0)
            canvas.drawBitmap(SkinTheme.panelBitmap, 0.0F, 0.0F, null);
        if (themed != 0) {
            if (SkinTheme.skinStyle != 3)
                canvas.drawBitmap(SkinTheme.panelBitmap, 0.0F, 0.0F, null);
            else if (SkinTheme.settings.hasFlag(2))
                SkinTheme.drawPanel(canvas, listHeight, height);
            // In themed mode, skin flag 2 means the panel alone is the background and the layers
            // below are skipped.
            if (SkinTheme.settings.hasFlag(2))
                return;
        }
        // Each area's layer is drawn in up to two passes: a plain pass (false, 0) only when not
        // themed, then a pass with the themed value. The list occupies rows 0 to list height,
        // since top stays 0.
        Rect rect = new Rect();
        rect.left = ImeGlobals.keyMarginX;
        rect.right = ImeGlobals.keyMarginY;
        Paint paint = new Paint();
        if (hasSubList && subList.backgroundLayer != null) {
            rect.bottom = subList.height;
            if (themed == 0 && subList.backgroundLayer != null)
                subList.backgroundLayer.drawWithState(canvas, paint, rect, false, (byte) 0);
            if (subList.backgroundLayer != null)
                subList.backgroundLayer.drawWithState(canvas, paint, rect, true, (byte) themed);
        }
        if (subListFlag && candHandler.backgroundStyle != null) {
            rect.bottom = height;
            // The strip occupies the bottom rows. In the 40 plus 60 example the rect spans 40 to
            // 100, and the clip keeps strip drawing out of the list area.
            rect.top = height - candHandler.viewRect.height();
            canvas.clipRect(rect);
            if (themed == 0 && candHandler.backgroundStyle != null)
                candHandler.backgroundStyle.drawWithState(canvas, paint, rect, false, (byte) 0);
            if (candHandler.backgroundStyle != null)
                candHandler.backgroundStyle.drawWithState(canvas, paint, rect, true, (byte) themed);
        }
    }

    public final void copyFirstWord() {
        if (candHandler == null)
            return;
        // The first item of the current page becomes the shared candidate string.
        ImeGlobals.candidateString.copy(candHandler.items[0]);
    }

    public CandidateDrawer getCandHandler() {
        return candHandler;
    }

    public final Rect getFLaunchRect() {
        Rect rect;
        if (candHandler == null)
            return null;
        // Returns a copy, so the offset never moves the drawer's own rect. For skinType below 2 it
        // is shifted down by viewWidth. An empty result gives null, and so does a missing scroll
        // rect.
        rect = candHandler.getScrollRect();
        if (rect != null) {
            rect = new Rect(rect);
            if (ImeGlobals.skinType < 2)
                rect.offset(0, ImeGlobals.viewWidth);
            if (rect.width() <= 0 || rect.height() <= 0)
                return null;
        }
        return rect;
    }

    @Override
    public final short getFocusIcon() {
        if (candHandler == null)
            return 0;
        // Drives the repeat in action 17: a positive pressed key arms it.
        return candHandler.pressedKey;
    }

    /**
     * @param flag
     *            true时是向PrevPage使用
     */
    public final int getStrs(boolean flag) {
        // Fills the drawer from the current page's start. updateCandidates returns how many items
        // fit, so targetOffset is the next page's start. Example: start 10 with 6 shown gives 16.
        short pageOffset = pageOffsets.get(pageIndex - 1);
        candidateState.fillCandidates(
                candHandler.items,
                ImeGlobals.inputMode,
                        pageOffset);
        if (candidateState.candidateCount > 0)
            editor.setItem(ImeGlobals.candidateString);
        int targetOffset = pageOffset + candHandler.updateCandidates();
        candHandler.cursorMode = 0;
        // Cursor mode 1 is allowed only on the first page.
        if (pageOffset == 0) {
            if (ImeGlobals.cursorMode == 1)
                candHandler.cursorMode = 1;
        }
        candHandler.noPrevPage = (pageOffset == 0);
        // Here noNextPage is only ever switched on, never cleared, and it turns on once the next
        // start reaches the total count.
        if (!candHandler.noNextPage)
            candHandler.noNextPage = (targetOffset >= candidateState.candidateCount);
        CandidateDrawer.swipeDirection = 0;
        // When dictType is 2 and the strip has focus, backward moves put the cursor on the last
        // item (6 items gives index 5) and forward moves put it on item 0. targetOffset equals the
        // count only when the page starts at 0.
        if (ImeGlobals.dictType == 2
                && mode == 2) {
            if (flag) {
                candHandler.selectedIndex = (short) (candHandler
                        .updateCandidates() - 1);
                if (targetOffset == candHandler.updateCandidates()) {
                    candHandler.noPrevPage = true;
                }
            } else {
                candHandler.selectedIndex = 0;
            }
        }

        return targetOffset;
    }

    public CandidateList getSubList() {
        return subList;
    }

    /**
     * 十键数字键入
     */
    public final boolean handlerNumInput(int keycode) {
        // Maps the key to a slot on the current page: 48 gives 9, and other values take the low
        // four bits minus one. Example: 49 (0x31) gives 0 and 57 (0x39) gives 8. `submit` ignores
        // slots beyond the page.
        int numKey = keycode == 48 ? 9 : (keycode & 0xF) - 1;
        switch (mode) {
        case 2:
            if (candidateState.candidateCount > 0 || ImeGlobals.isPredictEnabled) {
                submit(numKey);
                return true;
            }
            return false;
        default:
            return false;
        }
    }

    /** 初始化各项UI */
    public final void init() {
        // Does nothing unless sortMode is 0. viewWidth is used here as a running height: list
        // height, then strip height when skinType is 2. The total becomes candidateCount, which
        // `onMeasure` reports as the view height.
        if (ImeGlobals.sortMode != 0)
            return;
        ImeGlobals.candidateCount = 0;
        ImeGlobals.viewWidth = 0;
        ImeGlobals.viewHeight = 0;
        if (hasSubList) {
            // The list's layout mode 0 to 3 selects align mode 1 or 2 and whether to align at the
            // top. Any other mode leaves holdState unchanged.
            switch (subList.layoutSpec.mode) {
            case 0:
                holdState.alignMode = 1;
                holdState.alignTop = true;
                break;

            case 1:
                holdState.alignMode = 1;
                holdState.alignTop = false;
                break;

            case 2:
                holdState.alignMode = 2;
                holdState.alignTop = true;
                break;

            case 3:
                holdState.alignMode = 2;
                holdState.alignTop = false;
                break;
            }
            if (subList.isModeAccepted((byte) 2))
                ImeGlobals.viewWidth += subList.height;
        }
        subListFlag = false;
        if (candHandler != null && holdState.hasCandidates) {
            // subListFlag becomes true only if the drawer's window layout fits the space below the
            // list; `onPaint` and `setEditPos` depend on it.
            subListFlag = candHandler.layoutWindow(ImeGlobals.viewWidth);
            candHandler.init();
            if (ImeGlobals.skinType == 2) {
                ImeGlobals.viewHeight = candHandler.viewRect.height();
                ImeGlobals.viewWidth += ImeGlobals.viewHeight;
            }
        }
        drawBackground();

        if (subListFlag)
            candHandler.updateColors();

        ImeGlobals.candidateCount = ImeGlobals.viewWidth;

        // The skin's extra offset is added to the height unless the icon pops out separately. It
        // is dropped in fullscreen when option 42 is off. Example: 100 plus 20 gives
        // candidateCount 120.
        if (!ImeSettings.popIcon && SkinTheme.skinStyle == 3) {
            int extra = SkinTheme.settings.computeOffset(true);
            if (extra > 0) {
                if (!ImeGlobals.configFlags[42]) {
                    if (controller.ime.onEvaluateFullscreenMode())
                        extra = 0;
                }

                if (extra > 0) {
                    ImeGlobals.candidateCount += extra;
                    if (candHandler != null)
                        candHandler.setOffset(extra);
                    if (hasSubList && holdState.alignMode == 2)
                        subList.setOffset(extra);
                }
            }
        }

        if (!ImeGlobals.isTablet)
            holdState.setState((byte) 1, false);
        // `update` does nothing until this point. candShown and candPending are set again by the
        // next `onPaint`.
        active = true;
        candShown = false;
        candPending = false;

        if (!ImeGlobals.configFlags[42])
            requestLayout();
    }

    public void inputHandlerUpdate() {
        controller.update();
    }

    @Override
    public final boolean onKeyDown(int keycode, KeyEvent event) {
        boolean updated = false;
        // With prediction on, Shift moves the list selection forward and sends it at once,
        // skipping the focus-based routing. The method returns true in every case, so it consumes
        // every key.
        if (ImeGlobals.isPredictEnabled
                && (keycode == KeyEvent.KEYCODE_SHIFT_LEFT
                        || keycode == KeyEvent.KEYCODE_SHIFT_RIGHT)) {
            if (subList.moveSelection(1)) {
                updated = true;
                selectAndSend(true);
            }
        }
        if (!updated) {
            switch (mode) {
            case 1:
                switch (keycode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // The first Up with nothing selected selects item 0; later Ups page the list.
                    // A changed selection is sent at once with prediction on; otherwise it is
                    // committed only when keyGroup is not 16.
                    if (subList.getSelectedIndex() >= 0) {
                        updated = subList.nextPage();
                    } else {
                        subList.setSelectedIndex(0);
                        updated = true;
                    }
                    if (updated) {
                        if (ImeGlobals.isPredictEnabled) {
                            subList.commitPressed();
                            selectAndSend(true);
                        } else if (keyState.keyGroup != 16)
                            subList.commitPressed();
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Down moves focus to the strip with the cursor on item 0. It drops the list
                    // selection when keyGroup is 16, except in list mode 5.
                    if (subList.listMode != 5 && keyState.keyGroup == 16)
                        subList.setSelectedIndex(-1);
                    setEditPos((byte) 2, true);
                    updated = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                case 117:
                    updated = subList.moveSelection(-1);
                    if (updated) {
                        if (ImeGlobals.isPredictEnabled) {
                            subList.commitPressed();
                            selectAndSend(true);
                        } else if (keyState.keyGroup != 16)
                            subList.commitPressed();
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case 118:
                    updated = subList.moveSelection(1);
                    if (updated) {
                        if (ImeGlobals.isPredictEnabled) {
                            subList.commitPressed();
                            selectAndSend(true);
                        } else if (keyState.keyGroup != 16)
                            subList.commitPressed();
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (subList.getSelectedIndex() >= 0) {
                        subList.commitPressed();
                        subList.getSelectedIndex();
                        selectAndSend(true);
                        updated = true;
                    }
                    break;
                }
                break;

            case 2:
                // Up (19) on the first page moves focus from the strip to a shown list. Any other
                // key is turned into an action code, which `update` later runs through
                // `handleAction`.
                if (candShown && keycode == 19 && pageIndex <= 1) { // 向上键
                    setEditPos((byte) 1, true);
                    if (subList.listMode != 5) {
                        subList.setSelectedIndex(0);
                        if (keyState.keyGroup != 16)
                            subList.commitPressed();
                    }
                    updated = true;
                }
                if (updated)
                    break;

                byte action = candHandler.getTouchAction(keycode);
                if (action > 0) {
                    candHandler.actionCode = action;
                    if (editor != null)
                        editor.setItem(ImeGlobals.candidateString);
                    updated = true;
                }
                break;

            case 3:
                switch (keycode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (candShown) {
                        setEditPos((byte) 1, true);
                        subList.setSelectedIndex(0);
                        updated = true;
                        if (ImeGlobals.isPredictEnabled) {
                            subList.commitPressed();
                            selectAndSend(true);
                        } else if (keyState.keyGroup != 16)
                            subList.commitPressed();
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case 117:
                case 118:
                    // Arrow keys move focus to the strip only while the strip was drawn in the
                    // last paint.
                    if (candPending) {
                        updated = true;
                        setEditPos((byte) 2, true);
                    }
                    break;

                case 23:
                    if (updated)
                        break;

                    action = candHandler.getTouchAction(23);
                    if (action > 0) {
                        candHandler.actionCode = action;
                        updated = true;
                    }
                    break;
                }
                break;
            }
        }
        // lastState 1 makes `update` invalidate the view.
        if (updated) {
            ImeGlobals.lastState = 1;
            controller.update();
        }

        return true;
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the height computed in `init`. With prediction on, measuring also resets paging and
        // refills page 1.
        setMeasuredDimension(ImeGlobals.colWidth, ImeGlobals.candidateCount);
        if (holdState.hasCandidates
                && candHandler != null
                && ImeGlobals.isPredictEnabled) {
            setStrings();
        }
    }

    @Override
    protected final void onPaint(Canvas canvas) {
        // While paused, nothing is drawn and candShown and candPending keep their last values.
        if (holdState.paused)
            return;
        candShown = false;
        if (hasSubList) {
            if (subList.isModeAccepted((byte) 2))
                candShown = true;
        }
        if (candBitmap != null) {
            canvas.clipRect(0, 0,
                    ImeGlobals.colWidth, ImeGlobals.candidateCount,
                    Region.Op.REPLACE);
            // Drawn bottom-aligned, so the skin offset stays on top: 120 minus 100 starts the
            // bitmap at row 20.
            canvas.drawBitmap(candBitmap,
                    0,
                    ImeGlobals.candidateCount - candBitmap.getHeight(),
                    null);
        }

        if (SkinTheme.skinStyle == 3) {
            int extra = SkinTheme.settings.computeOffset(true);
            if (extra > 0) {
                if (ImeSettings.popIcon) {
                    if (ImeGlobals.dictType == 2
                            || controller.ime.isInputViewShown()) {
                        if (controller.themeOrnView == null)
                            controller.themeOrnView = new ThemeOrnView(this, extra);
                        controller.themeOrnView.update(this, extra);
                    }
                } else {
                    // Clips to candidateCount minus viewWidth, which is the skin offset rows when
                    // both keep their `init` values (120 minus 100 leaves 20).
                    canvas.clipRect(0, 0, ImeGlobals.colWidth,
                            ImeGlobals.candidateCount + -ImeGlobals.viewWidth, Region.Op.REPLACE);
                    if (bgPaint == null)
                        bgPaint = new Paint();
                    SkinTheme.drawCachedBuffers(canvas, bgPaint);
                }
            } else if (controller.themeOrnView != null) {
                controller.themeOrnView.dismiss();
            }
        }

        if (candShown) {
            // A sticky scroll bar is shown and scheduled for reset 1500 ms later.
            if (isListNeedStick()) {
                setFirstLoad(false);
                setNeedStickScrollBar(true);
                postDelayed(stickScrollResetTask,
                            1500L);
            }
            subList.draw(canvas, 0);
        }

        candPending = false;
        if (subListFlag && ImeGlobals.skinType == 2) {
            candPending = true;
            canvas.clipRect(0, 0, ImeGlobals.colWidth, ImeGlobals.candidateCount,
                    Region.Op.REPLACE);
            candHandler.draw(canvas);
            // While the strip animation runs, it asks for another frame; otherwise it sets hold
            // state 1.
            if (candHandler.tickAnimation()) {
                CandidateDrawer.needsRedraw = true;
                postInvalidate();
            } else {
                holdState.setState((byte) 1, false);
            }
        }

        if (candShown) {
            // A running list scroll repaints every 15 ms and returns before setting state 3.
            if (needScroll() || needScrollBack()) {
                postInvalidateDelayed(15);
                return;
            } else if (needStickScrollBar()) {
                setFirstLoad(false);
                removeCallbacks(stickScrollResetTask);
                postDelayed(stickScrollResetTask,
                            1500L);
            }
            holdState.setState((byte) 3, false);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // x and y come from the start point and ptStartX and ptStartY from the end point of the
        // current pointer. Action 0 is down, 1 is up, and any other value is a move. The method
        // always returns true.
        int x = pointerHandler.getStartPoint(pointerHandler.pointerCount).x;
        int y = pointerHandler.getStartPoint(pointerHandler.pointerCount).y;
        int ptStartX = pointerHandler.getEndPoint(pointerHandler.pointerCount).x;
        int ptStartY = pointerHandler.getEndPoint(pointerHandler.pointerCount).y;
        int action = pointerHandler.action;
        CandidateDrawer.needsRedraw = true;
        switch (action) {
        case 0:
            ImeGlobals.isSymbolMode = false;
            // The focus is reset on down. handleTouchDown and setEditPos set it again, and the
            // candidate strip wins over the list.
            mode = 0;
            boolean handled;
            // The strip gets the down first, while it was drawn and has candidates. The list gets
            // it only if the strip did not take it and the list was shown and contains the point.
            if (candPending && holdState.hasCandidates) {
                handled = candHandler.handleTouchDown(x, y);
                if (handled)
                    setEditPos((byte) 2, false);
            } else {
                handled = false;
            }
            if (!handled && candShown && subList.containsPoint(x, y)) {
                subList.onTouchDown(x, y);
                setEditPos((byte) 1, false);
            }
            switch (mode) {
            case 1:
                startMedia(-1);
                break;

            case 2:
                // Media index: -1 for the list, the cursor item plus 1 for the strip when its
                // cursor is active, or else the pressed key.
                if (candHandler.cursorActive)
                    startMedia(candHandler.selectedIndex + 1);
                else
                    startMedia(candHandler.pressedKey);
                break;
            }
            downTime = System.currentTimeMillis();
            prevTime = 0L;
            lastTime = 0L;
            break;

        case 1:
            if (ImeGlobals.isSymbolMode) {
                candHandler.clearState(false, false);
                break;
            }

            endHold();
            switch (mode) {
            case 0:
                if (candHandler == null)
                    break;
                candHandler.clearState(false, false);
                break;

            case 1:
                // A release that never moved sends the selection. A drag clears the pressed state
                // and restores the selection held at release time.
                if (prevTime == 0L)
                    prevTime = downTime;
                int oldIndex = subList.getSelectedIndex();
                subList.onTouchUp(x, y);
                subList.computeScroll(System.currentTimeMillis() - prevTime);
                boolean inbound = subList.containsPoint(x, y);
                if (subList.isScrolling()) {
                    holdState.setState((byte) 3, true);
                }
                if (!subList.isTouchMoved())
                    selectAndSend(inbound);
                else {
                    subList.clearPressed();
                    subList.setSelectionFromMode(oldIndex);
                }
                break;

            case 2:
                if (candHandler == null)
                    break;
                candHandler.handleTouchMove(x, y);
                break;
            }
            break;

        default:
            switch (mode) {
            case 1:
                subList.onScroll(ptStartX, ptStartY, x, y);
                prevTime = lastTime;
                lastTime = System.currentTimeMillis();
                break;

            case 2:
                if (!ImeGlobals.isSymbolMode && candHandler != null)
                    candHandler.handleTouch(x, y, ptStartX);
                break;
            }
            break;
        }

        ImeGlobals.lastState = 1;
        controller.update();

        return true;
    }

    public final void resetCandAlign() {
        if (pageOffsets == null)
            return;
        if (candidateState == null)
            return;
        // Rebuilds the current page. The display limit is 0 when everything fits on one line, or
        // else the next page's start. The entry at pageIndex is removed and the recomputed end
        // appended, so it returns to the same slot only when pageIndex was the last index.
        if (candHandler.fitsInLine())
            candidateState.displayLimit = 0;
        else
            candidateState.displayLimit = pageOffsets.get(pageIndex);

        candidateState.buildDisplayOrder();
        pageOffsets.remove(pageIndex);
        int strs = getStrs(false);
        pageOffsets.add((short) strs);
    }

    public final void setCandler(CandidateDrawer dc) {
        candHandler = dc;
        // Focus on the strip is allowed only while a drawer is set. `update` stays off until
        // `init` runs.
        subListFlag = dc != null;
        active = false;
    }

    /**
     * 设置编辑焦点所在区域（1: 列表, 2: 候选, 3）
     */
    public final void setEditPos(byte flag, boolean cursor) {
        mode = flag;
        // Without a strip, focus 2 becomes 0. Focus 1 or 3 hides the strip's index numbers, and
        // with cursor set it clears the strip selection. Focus 2 shows the numbers only for
        // dictType 2 and, with cursor set, selects item 0.
        if (!subListFlag) {
            if (mode == 2)
                mode = 0;
            return;
        }
        switch (mode) {
        case 1:
        case 3:
            candHandler.showIndex = false;
            if (cursor) {
                CandidateDrawer.contentDirty = true;
                candHandler.selectedIndex = -1;
            }
            return;
        case 2:
            if (ImeGlobals.dictType == 2)
                candHandler.showIndex = true;
            else
                candHandler.showIndex = false;
            if (cursor)
                candHandler.selectedIndex = 0;
            CandidateDrawer.contentDirty = true;
            return;
        }
        return;
    }

    public final void setListItems(String as[]) {
        if (subList == null)
            return;

        // null clears the labels, resets the list and sets list mode 0. Otherwise the list
        // rebuilds from keyState and the strings.
        if (as == null) {
            subList.setLabels(null, holdState.keyCode < 14);
            subList.listMode = 0;
            subList.reset();
        } else {
            subList.updateMode(keyState, as);
        }
    }

    public final void setNotiAni() {
        // Needs a scroll rect to animate; otherwise it returns without posting.
        if (candHandler == null || candHandler.getScrollRect() == null)
            return;
        holdState.setState((byte) 1, true);
        candHandler.setNotiAni();
        postInvalidate();
    }

    public final void setStrings() {
        // Restarts at page 1 with offsets [0, end of page 1]. Without a drawer the list becomes
        // [0, 0], so paging and `getStrs` still find two entries.
        pageIndex = 1;
        pageOffsets = new ArrayList<Short>();
        pageOffsets.add((short) 0);
        if (candHandler == null) {
            pageOffsets.add((short) 0);
            return;
        }
        candHandler.reset(true);
        int strs = getStrs(false);
        pageOffsets.add((short) strs);
        if (!holdState.paused) {
            postInvalidate();
            ImeGlobals.lastState = 2;
        }
    }

    /**
     * 提交当前页中指定位置的候选词
     */
    public final void submit(int index) {
        // index is a slot on the current page. The reported code is 33 for items with index -18.
        // For the others it uses the absolute position (page start plus slot). Index -13 gives 49
        // plus the position, capped at 64. Other items give the position plus 1, or 17 beyond 16.
        // Example: page start 6 and slot 2 give 57 or 9.
        if (index < 0 || index >= candHandler.itemCount)
            return;

        CoreString c = candHandler.items[index];
        if (!c.isAvailable())
            return;
        int keycode = 17;
        if (c.index == -18) {
            keycode = 33;
        } else {
            index += pageIndex > 0 ? pageOffsets.get(pageIndex - 1) : 0;
            if (c.index == -13) {
                if (index >= 0) {
                    index += 49;
                    if (index > 64) {
                        index = 64;
                    }
                } else {
                    index = 64;
                }
                keycode = index;
            } else {
                if (index >= 0 && (index += 1) <= 16) {
                    keycode = index;
                } else {
                    keycode = 17;
                }
            }
        }
        ImeGlobals.notifyEvent3((byte) 3, (byte) 1, (byte) keycode);
        // With prediction on, the text is committed and recorded unless flag 8 is set, and
        // composing finishes with 4 unless the key state at the selection start is true. Otherwise
        // the controller commits the candidate itself.
        if (ImeGlobals.isPredictEnabled) {
            controller.commitText(c.value);
            if (!c.hasFlag((short) 8)) {
                ImeGlobals.lexiconHelper.recordWord(c.value);
            }
            if (!ImeGlobals.keyStates[ImeGlobals.selectionStart])
            {
                controller.finishComposing(4);
            }
        } else {
            controller.commitCandidateString(c);
        }
    }

    public final void submitForce(int index) {
        if (index < 0 || index >= candHandler.itemCount)
            return;
        CoreString c = candHandler.items[index];
        if (!c.isAvailable())
            return;
        // Commits the composed text, then the candidate, then ends input. No code is reported and
        // no page offset is applied.
        controller.commitText(candidateState.getCommittedText());
        controller.commitText(c.value);
        controller.finishInput();
    }

    public final void update() {
        if (!active)
            return;

        // Action 15 keeps the pending repeat, since it restarts it itself, while other actions
        // cancel it. The code is cleared after running so that it runs once.
        if (candHandler != null && candHandler.actionCode > 0) {
            if (candHandler.actionCode != 15)
                controller.cancelPending();
            handleAction(candHandler.actionCode);
            if (candHandler != null)
                candHandler.actionCode = 0;
        }

        // moreFlag stops the repeat and submits the current cursor item.
        if (candHandler != null && candHandler.moreFlag) {
            sendPending = false;
            removeCallbacks(this);
            candHandler.moreFlag = false;
            submit(candHandler.selectedIndex);
        }

        if (!holdState.paused) {
            // Redraws only when a key or touch handler set lastState to 1, then resets it.
            // `playMedia` runs even while paused.
            if (ImeGlobals.lastState == 1)
                invalidate();
            ImeGlobals.lastState = 0;
        }
        playMedia();
    }
}
