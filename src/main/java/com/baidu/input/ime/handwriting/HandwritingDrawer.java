/*
 * Draws and drives a handwriting editing strip that a DrawerHost embeds. Outside editing it shows
 * only a mode button, whose rectangle and look come from the current keymap. While editing it
 * shows the text in at most three lines, with ellipses for hidden parts, a blinking cursor and a
 * confirm button. The text is kept in three strings (before the cursor, the composing or selected
 * part, and after the cursor), and compositionState says which kind the middle part is. Key, touch
 * and editor selection callbacks rewrite those strings, push the joined text to the input
 * connection as composing text, and call invalidate, which reruns updateLayout and tells the host
 * when the size changes. The shared flags ImeGlobals.configFlags[38] and [39] are raised by show
 * and startComposition and lowered by reset (both) and dismiss ([38]); show must attach a host
 * first, because invalidate does nothing without one.
 */
package com.baidu.input.ime.handwriting;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.CharStyle;
import com.baidu.SkinTheme;
import com.baidu.input.R;
import com.baidu.input.ime.ImeController;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.ImeGlobals;

/**
 * 手写输入绘制器
 * <p>
 * 绘制手写输入的候选栏，包括“输入模式切换”按钮、
 * 编辑状态下的输入文字、光标和“确定”按钮。
 */
public class HandwritingDrawer {
    /**
     * Multipliers of baseTextSize that updateLayout tries in this order; it keeps the first one at
     * which the whole text fits on one line, and otherwise falls back to the last. With
     * baseTextSize 24 the candidates are 36, 28.8 and 24.
     */
    static final private float[] textScales = {1.5f, 1.2f, 1.0f};
    // 持有本绘制器的宿主
    private DrawerHost host;

    /**
     * The host supplies the View that is repainted, is told through updateSize to re-read
     * getContentSize, and is asked to drop this drawer when show moves it to another host or
     * dismiss closes it.
     */
    public interface DrawerHost {
        View getView();

        void updateSize(HandwritingDrawer drawer);

        void removeDrawer(HandwritingDrawer drawer);
    }

    // 本绘制器所在的ImeController对象
    private ImeController imeService;

    // 编辑面板的背景皮肤，为null时用纯色绘制背景
    CharStyle backgroundSkin;

    /**
     * boundsRect is a copy of the bounds given to draw, and innerBoundsRect is that rectangle
     * inset by one pixel on each side, so the stroked border is drawn inside the filled
     * background.
     */
    private Rect boundsRect = new Rect();
    private Rect innerBoundsRect = new Rect();
    // 输入模式按钮的显示范围
    private Rect modeButtonRect = new Rect();
    // 按钮的宽、高
    private int modeButtonWidth;
    /**
     * Set in show from the keymap's hit rectangle; updateLayout reuses the stored left and top as
     * margins, so the non-editing width is modeButtonWidth + 2 * modeButtonLeft.
     */
    private int modeButtonHeight;
    // 按钮相对于绘制区域的偏移（left、top）
    private int modeButtonLeft;
    private int modeButtonTop;
    // 候选栏上的“确定”按钮范围
    private Rect confirmButtonRect = new Rect();
    // “确定”按钮的宽高
    private int confirmButtonWidth;
    /**
     * Confirm button size, scaled in show; the button width plus two contentPadding gaps is
     * removed from the strip width to get the width available for text.
     */
    private int confirmButtonHeight;
    // 按钮与内容区域、边框间的间隔
    private int contentPadding;
    // 基准字号
    private float baseTextSize;
    // 可容纳正在输入的字符串的区域
    private Rect textRect = new Rect();
    // 候选栏光标宽度
    private int cursorWidth;
    // 文字区域的点击范围
    private Rect textTouchRect = new Rect();
    // 各画笔
    private Paint backgroundPaint = new Paint();
    private Paint borderPaint = new Paint();
    private Paint debugOverlayPaint = new Paint();
    private Paint modeButtonTextPaint = new Paint();
    private Paint confirmTextPaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint cursorPaint = new Paint();
    // 按钮点击状态
    private boolean confirmPressed = false;
    private boolean modePressed = false;
    // 候选栏上的输入文字尺寸索引
    private int textSizeIndex;
    // 绘制范围相关
    private int contentWidth;
    /**
     * Size from the last updateLayout run, compared with the new size to decide whether the host
     * must be told; it is 0 x 0 whenever configFlags[38] is false.
     */
    private int contentHeight;
    /**
     * Visible lines are the indices firstLineIndex to lineCount - 1 of lineRects, lineTexts and
     * lineStarts. Forward layout uses indices from 0 upward, while backward layout fills from
     * MAX_LINE - 1 downward and leaves lineCount at MAX_LINE.
     */
    private int lineCount;
    private int firstLineIndex;
    /**
     * Character range of the full text that is laid out on screen; updateLayout clamps it to the
     * text and shifts it so the cursor stays inside.
     */
    private int visibleStart;
    private int visibleEnd;
    // 文字部分的输入状态：无、半手写、在候选栏编辑
    final private static int STATE_NOTHING = 0;
    final private static int STATE_HALF_HW = 1;
    final private static int STATE_EDITING = 2;
    /**
     * STATE_EDITING marks currentText as a selection made through applySelection, and
     * STATE_HALF_HW marks it as composing input. This decides how the old cursor range is read in
     * applySelection and what deleteBackward removes.
     */
    private int compositionState;

    private NinePatch normalNinePatch;
    private NinePatch pressedNinePatch;

    /**
     * The per-line arrays are sized by MAX_LINE up front, and no other code reallocates them. Both
     * nine-patch backgrounds are decoded once here and reused on every draw.
     */
    public HandwritingDrawer(ImeController imeService) {
        this.imeService = imeService;

        lineRects = new Rect[MAX_LINE];
        for (int i = 0; i < MAX_LINE; i++)
            lineRects[i] = new Rect();
        lineTexts = new String[MAX_LINE];
        // lineStarts has one entry more than there are lines, because line i spans lineStarts[i]
        // up to lineStarts[i + 1].
        lineStarts = new int[MAX_LINE + 1];
        textSizeIndex = 0;
        lineCount = 1;
        visibleStart = 0;
        visibleEnd = 0;
        textBeforeCursor = "";
        textAfterCursor = "";
        currentText = "";
        compositionState = STATE_NOTHING;

        // 设置未出现编辑框
        ImeGlobals.configFlags[38] = false;
        ImeGlobals.configFlags[39] = false;

        // 配置按钮文字
        modeButtonTextPaint.setAntiAlias(true);
        modeButtonTextPaint.setTextAlign(Paint.Align.CENTER);
        modeButtonTextPaint.setColor(Color.WHITE);

        confirmTextPaint.setAntiAlias(true);
        confirmTextPaint.setTextAlign(Paint.Align.CENTER);
        confirmTextPaint.setColor(Color.WHITE);

        // 配置候选栏的输入文字
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(Color.WHITE);

        // 配置候选栏的光标
        cursorPaint.setColor(Color.WHITE);
        cursorPaint.setAntiAlias(false);

        // 配置其它
        debugOverlayPaint.setColor(0x7F000000);
        debugOverlayPaint.setStyle(Paint.Style.FILL);

        borderPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStyle(Paint.Style.FILL);

        // “确定”按钮的背景
        Bitmap normalBitmap = BitmapFactory.decodeResource(imeService.ime
                .getResources(), R.drawable.hw_button_normal);
        // The NinePatch is built from the chunk embedded in the decoded resource, so drawing it
        // into confirmButtonRect stretches only the patch's stretchable areas.
        normalNinePatch = new NinePatch(normalBitmap, normalBitmap
                .getNinePatchChunk(), null);

        // “确定”按钮按下时的背景
        Bitmap pressedBitmap = BitmapFactory.decodeResource(imeService.ime
                .getResources(), R.drawable.hw_button_pressed);
        pressedNinePatch = new NinePatch(pressedBitmap,
                pressedBitmap.getNinePatchChunk(), null);
    }

    /**
     * 响应手写绘制器区域（候选栏）
     * 当在候选栏出现点击时，根据点击决定进入的状态
     *
     * @param pointerX 候选栏的相对X轴坐标
     * @param pointerY 候选栏的相对Y轴坐标
     */
    private void handleTap(int pointerX, int pointerY) {
        // Which regions can be hit depends on the editing flag (see hitTestRegion). A mode-button
        // tap with a current word opens editing over the whole word: start 0 and end length give
        // an empty textBeforeCursor and textAfterCursor and the entire word as currentText.
        // Without a current word the tap closes the drawer and returns at once.
        int target = hitTestRegion(pointerX, pointerY);
        switch (target) {
            case REGION_MODE_BUTTON:
                if (ImeGlobals.currentWord != null) {
                    startComposition(ImeGlobals.currentWord, 0,
                            ImeGlobals.currentWord.length());
                    ImeGlobals.featureFlags.incrementSecondaryShort((short) 166); // 启动编辑
                } else {
                    dismiss();
                    return;
                }
                break;
            case REGION_CONFIRM:
                reset();
                ImeGlobals.featureFlags.incrementSecondaryShort((short) 168); // 确定编辑
                break;
            case REGION_TEXT:
                selectCharAt(pointerX, pointerY);
                return;
            default:
                return;
        }
    }

    /**
     * 指定所选区域
     *
     * @param start 起点
     * @param end   终点
     */
    private void applySelection(int start, int end) {
        // Reads the old range before anything changes: when a selection is being edited it is the
        // selected span, otherwise it is a collapsed cursor just after currentText. Example:
        // before "ab", current "cd" in STATE_EDITING gives oldStart 2 and oldEnd 4.
        String oldText = getFullText();
        int oldStart;
        int oldEnd;
        if (compositionState == 2) {
            oldStart = textBeforeCursor.length();
            oldEnd = oldStart + currentText.length();
        } else {
            oldStart = textBeforeCursor.length() + currentText.length();
            oldEnd = oldStart;
        }
        // An unchanged range returns early, so a selection callback that reports the current
        // position does not rerun refreshInput or the layout.
        if (oldStart == start && oldEnd == end)
            return;

        // oldText was captured above, so the re-split below uses the text as it stood before
        // refreshInput. start and end must satisfy 0 <= start <= end <= oldText.length(), or
        // substring throws. Example: "abcdef" with 2 and 4 gives "ab", "cd" and "ef".
        refreshInput();
        textBeforeCursor = oldText.substring(0, start);
        currentText = oldText.substring(start, end);
        textAfterCursor = oldText.substring(end);

        // A collapsed range leaves currentText empty and drops back to STATE_NOTHING; a non-empty
        // range becomes an edited selection.
        if (currentText.length() == 0)
            compositionState = STATE_NOTHING;
        else compositionState = STATE_EDITING;

        invalidate();
    }

    /**
     * 判断坐标所在的响应区域
     *
     * @param pointerX 窗口的X轴坐标
     * @param pointerY 窗口的Y轴坐标
     */
    private int hitTestRegion(int pointerX, int pointerY) {
        // configFlags[39] is raised by startComposition and lowered by reset. Outside editing only
        // the mode button can be hit; during editing the text area is tested before the confirm
        // button, so an overlap counts as text.
        if (!ImeGlobals.configFlags[39]) {
            if (modeButtonRect.contains(pointerX, pointerY)) {
                return REGION_MODE_BUTTON;
            }
        } else {
            if (textTouchRect.contains(pointerX, pointerY)) {
                return REGION_TEXT;
            } else if (confirmButtonRect.contains(pointerX, pointerY)) {
                return REGION_CONFIRM;
            }
        }
        return REGION_NOTHING;
    }

    /**
     * 手指选择某个字符在输入框的坐标位置
     *
     * @param x 窗口的X轴坐标
     * @param y 窗口的Y轴坐标
     */
    private void selectCharAt(int x, int y) {
        // Searches only the visible lines, using the rectangles drawText stored during the last
        // paint. A tap outside all of them does nothing.
        int targetLine = -1;
        for (int i = firstLineIndex; i < lineCount; i++) {
            if (lineRects[i].contains(x, y)) {
                targetLine = i;
                break;
            }
        }
        if (targetLine < 0)
            return;

        // 找左右点
        String lineText = lineTexts[targetLine];
        float[] widths = new float[lineText.length()];
        textPaint.getTextWidths(lineText, widths);
        int[] points = new int[lineText.length() + 1];
        // points[k] is the x position of the caret slot before character k of the displayed line.
        // It starts at the same left inset that drawText adds to textLeft, and each later slot
        // adds one character width truncated to int.
        points[0] = lineRects[targetLine].left + ImeGlobals.layoutType;
        for (int i = 1; i < points.length; i++)
            points[i] = points[i - 1] + (int) widths[i - 1];
        int minIndex = 0;
        // Moves right while the next slot is at least as close to x, so the nearest slot wins.
        // Example: points 10, 30, 50 and x = 42 compares 32 against 12, then 12 against 8, and
        // ends at index 2.
        while (minIndex < points.length - 1) {
            if (Math.abs(points[minIndex] - x) < Math
                    .abs(points[minIndex + 1] - x))
                break;
            minIndex++;
        }
        // The displayed line can begin with ELLIPSIS, which is not part of the text, so its length
        // is subtracted. A tap on one of those dots therefore yields a value below the line start.
        int newSelection = lineStarts[targetLine] + minIndex;
        if (lineText.startsWith(ELLIPSIS))
            newSelection -= ELLIPSIS.length();

        // 光标位置未变则不处理
        if (newSelection == textBeforeCursor.length() + currentText.length())
            return;
        // saveOldText is taken before currentText is emptied, so any composing or selected text
        // stays in the text and is only re-split around the new cursor.
        String saveOldText = getFullText();

        currentText = "";
        compositionState = STATE_NOTHING;

        refreshInput();
        // A result before the line start can only come from a leading ellipsis and jumps to the
        // start of the whole text. A result past the next line start can only come from a trailing
        // ellipsis and jumps to the end.
        if (newSelection < lineStarts[targetLine]) {
            newSelection = 0;
            textBeforeCursor = "";
            textAfterCursor = saveOldText;
        } else if (newSelection > lineStarts[targetLine + 1]) {
            newSelection = saveOldText.length();
            textBeforeCursor = saveOldText;
            textAfterCursor = "";
        } else {
            textBeforeCursor = saveOldText.substring(0, newSelection);
            textAfterCursor = saveOldText.substring(newSelection);
        }
        invalidate();

        // Any queued position is dropped so the next onUpdateSelection does not move the caret
        // back. The editor caret is placed at offset plus the relative position, where offset is
        // the composing-region start recorded in onUpdateSelection.
        pendingSelection = -1;
        imeService.inputConnection.setSelection(offset + newSelection, newSelection
                + offset);
    }

    /**
     * 用方向键移动光标
     *
     * @param keyCode 49上、50下、51左、52右
     * @return 总是返回true
     */
    private boolean moveCursor(int keyCode) {
        // Half-handwriting text is first merged into textBeforeCursor, so the cursor is simply the
        // length of that string. An edited selection is not merged here, so in that state the
        // cursor is the start of the selection.
        finalizeComposing();
        int selection = textBeforeCursor.length();
        int newSelection = selection;

        String saveOldText = getFullText();
        // The widths array is filled for the whole text first; the up and down branches then
        // overwrite it with the widths of the neighbouring displayed line.
        float[] widths = new float[saveOldText.length()];
        textPaint.getTextWidths(saveOldText, widths);

        switch (keyCode) {
            // Finds the line holding the cursor by the same rule drawText uses: a cursor exactly
            // on a line start belongs to the line above, except on the first visible line.
            case 49: {
                float accumulatedPosition = 0.0f;
                for (int i = firstLineIndex; i < lineCount; i++) {
                    if (!(lineStarts[i] < selection || (lineStarts[i] == selection && i == firstLineIndex)))
                        continue;
                    if (selection > lineStarts[i + 1])
                        continue;
                    // When the cursor line starts with an ellipsis there is hidden text above, and
                    // moving up goes to the start of the whole text. On the first visible line
                    // without an ellipsis the cursor stays.
                    if (lineTexts[i].startsWith(ELLIPSIS)) {
                        // 完全显示同时有省略号的行
                        newSelection = 0;
                        break;
                    }
                    if (i == firstLineIndex)
                        break;
                    // 求：当前的横坐标
                    float relativePosition = textPaint
                            .measureText(lineTexts[i].substring(0, selection
                                    - lineStarts[i]));
                    // 求：上一行
                    textPaint.getTextWidths(lineTexts[i - 1], widths);
                    // 求：上下改变一行时选择的位置
                    int previousBoundBegin = lineStarts[i - 1];
                    // The bounds are widened by the ellipsis length so that indices into widths,
                    // which were measured on the displayed line including its dots, line up with
                    // positions in the text.
                    int previousBoundEnd = lineStarts[i];
                    if (lineTexts[i - 1].startsWith(ELLIPSIS))
                        previousBoundBegin -= ELLIPSIS.length();
                    if (lineTexts[i - 1].endsWith(ELLIPSIS))
                        previousBoundEnd += ELLIPSIS.length();
                    // 在上一行找横坐标最接近的位置
                    newSelection = previousBoundBegin;
                    // Walks the line above until the accumulated width passes the cursor's x, then
                    // rounds to the nearer edge of that character. Example: widths of 20 and x =
                    // 35 overshoot by 5 on the second character, and 20 > 10, so the cursor lands
                    // after it; with x = 25 the overshoot is 15 and it lands before it.
                    while (newSelection < previousBoundEnd) {
                        int widthIndex = newSelection - previousBoundBegin;
                        accumulatedPosition += widths[widthIndex];
                        if (accumulatedPosition > relativePosition) {
                            if (widths[widthIndex] > (accumulatedPosition - relativePosition) * 2)
                                newSelection++;
                            break;
                        }
                        newSelection++;
                    }
                    break;
                }
                break;
            }

            // Mirror of the up case. A trailing ellipsis means hidden text below, so the cursor
            // goes to the end of the whole text; on the last visible line the cursor stays.
            case 50: {
                float accumulatedPosition = 0.0f;
                for (int i = firstLineIndex; i < lineCount; i++) {
                    if (!(lineStarts[i] < selection || (lineStarts[i] == selection && i == firstLineIndex)))
                        continue;
                    if (selection > lineStarts[i + 1])
                        continue;
                    if (lineTexts[i].endsWith(ELLIPSIS)) {
                        // 完全显示同时有省略号的行
                        newSelection = saveOldText.length();
                        break;
                    }
                    if (i == lineCount - 1)
                        break;

                    // 求：当前的横坐标
                    if (lineTexts[i].startsWith(ELLIPSIS))
                        selection += ELLIPSIS.length();
                    // selection was shifted by the ellipsis length just above when this line
                    // starts with dots, so the substring measures the dots as they appear on
                    // screen.
                    float relativePosition = textPaint
                            .measureText(lineTexts[i].substring(0, selection
                                    - lineStarts[i]));
                    // 求：下一行
                    textPaint.getTextWidths(lineTexts[i + 1], widths);
                    // 选择的起始位置
                    int nextBoundBegin = lineStarts[i + 1];
                    int nextBoundEnd = lineStarts[i + 2];
                    if (lineTexts[i + 1].startsWith(ELLIPSIS))
                        nextBoundBegin -= ELLIPSIS.length();
                    if (lineTexts[i + 1].endsWith(ELLIPSIS))
                        nextBoundEnd += ELLIPSIS.length();
                    // 在下一行找横坐标最接近的位置
                    newSelection = nextBoundBegin;
                    while (newSelection < nextBoundEnd) {
                        int widthIndex = newSelection - nextBoundBegin;
                        accumulatedPosition += widths[widthIndex];
                        if (accumulatedPosition > relativePosition) {
                            if (widths[widthIndex] > (accumulatedPosition - relativePosition) * 2)
                                newSelection++;
                            break;
                        }
                        newSelection++;
                    }
                }
                break;
            }

            // Left and right move one character, clamped to 0 and to the full text length.
            case 51:
                if (newSelection > 0)
                    newSelection--;
                break;

            case 52:
                if (newSelection < saveOldText.length())
                    newSelection++;
                break;

            default:
                break;
        }
        // Only a real move re-splits the text, updates the editor caret at offset + newSelection
        // and repaints. The method returns true in every case, so direction keys are always
        // consumed.
        if (newSelection != selection) {
            textBeforeCursor = saveOldText.substring(0, newSelection);
            textAfterCursor = saveOldText.substring(newSelection);

            pendingSelection = -1;
            imeService.inputConnection.setSelection(offset + newSelection,
                    offset + newSelection);
            invalidate();
        }
        // handleKeyDown passes this result on, so each of the four direction codes ends as
        // handled.
        return true;
    }

    // 有待设置的选择，-1表示不设置
    private int pendingSelection = -1;

    // 同步正在输入的字符串
    private void syncComposingText() {
        // Replaces the editor's composing region with the whole joined text. newCursorPosition 1
        // puts the editor caret after that text, so the logical caret is queued in
        // pendingSelection for onUpdateSelection to restore. Example: "ab" + "c" + "de" sends
        // "abcde" and queues 3. Without an input connection nothing is queued or sent.
        if (imeService.inputConnection != null) {
            pendingSelection = textBeforeCursor.length() + currentText.length();
            imeService.inputConnection.setComposingText(getFullText(), 1);
        }
    }

    // 清除输入并重新更新候选栏
    private void refreshInput() {
        // Calls the controller's finishInput, and calls update as well only when keyAction.code is
        // 0.
        imeService.finishInput();
        if (imeService.keyAction.code == 0) { // release按键
            imeService.update();
        }
    }

    /**
     * 更新手写区域编辑器布局
     *
     * @return 尺寸是否改变
     */
    private boolean updateLayout() {
        // Both sizes start at 0, so the result is 0 x 0 when configFlags[38] is false. Outside
        // editing, the button size applies only under the keymap condition checked below.
        int newWidth = 0;
        int newHeight = 0;
        if (ImeGlobals.configFlags[38]) {
            if (!ImeGlobals.configFlags[39]) {
                // 手写非编辑状态，仅在手写键盘下显示切换按钮
                if (ImeSettings.defaultEnabled
                        && imeService.keymapState.keyCode == 0x24) {
                    // The stored button offsets count twice, giving equal margins on both sides of
                    // the button.
                    newWidth = modeButtonWidth + modeButtonLeft * 2;
                    newHeight = modeButtonHeight + modeButtonTop * 2;
                }
            } else {
                // 手写编辑状态
                newWidth = ImeGlobals.popupOffset - ImeGlobals.popupY;
                // 扣掉“确定”按钮的宽度
                int maxWidth = newWidth - confirmButtonWidth - 2 * contentPadding;

                // The text width comes from ImeGlobals.popupOffset - ImeGlobals.popupY, minus the
                // confirm button and its padding; lines must also fit inside a layoutType inset on
                // each side (maxLine). Example: maxLine 300 with the text measuring 320 at 36px
                // and 256 at 28.8px picks index 1.
                String saveOldText = getFullText();
                // 寻找适用的字号
                int maxLine = maxWidth - 2 * ImeGlobals.layoutType;
                for (textSizeIndex = 0; textSizeIndex < textScales.length; textSizeIndex++) {
                    textPaint.setTextSize(baseTextSize * textScales[textSizeIndex]);
                    if (textPaint.measureText(saveOldText) < maxLine)
                        break;
                }
                // When no scale fits, the loop leaves the index past the end, and it is pulled
                // back to the smallest scale.
                if (textSizeIndex >= textScales.length) {
                    textSizeIndex = textScales.length - 1;
                }
                // The cursor offset used for scrolling is the end of currentText.
                int newSelection = textBeforeCursor.length() + currentText.length();
                int newText = saveOldText.length();
                float ellipsisLen = textPaint.measureText(ELLIPSIS);
                float[] widths = new float[newText];
                textPaint.getTextWidths(saveOldText, widths);
                // Clamps the old window so 0 <= visibleStart <= visibleEnd <= text length, since
                // the text may have shrunk since the last layout.
                visibleStart = (visibleStart < 0) ? 0 : visibleStart;
                visibleEnd = (visibleEnd < newText) ? visibleEnd : newText;
                visibleStart = (visibleStart < visibleEnd) ? visibleStart
                        : visibleEnd;
                boolean backWard;
                // backWard true means lines are laid out from visibleStart, and false means they
                // are laid out to end at visibleEnd. A cursor at or before the window start opens
                // the window at the cursor if the text up to visibleEnd fits on one line;
                // otherwise it keeps one character before the cursor and lays out from there.
                if (visibleStart >= newSelection) {
                    if (textPaint.measureText(saveOldText.substring(
                            newSelection, visibleEnd)) < maxLine) {
                        visibleStart = newSelection;
                        backWard = false;
                    } else { // 向左滚动
                        visibleStart = (newSelection > 0) ? newSelection - 1
                                : 0;
                        backWard = true;
                    }
                } else {
                    backWard = true;
                }
                // A cursor at or past the window end is handled the same way from the right. If
                // the text from visibleStart to the cursor fits, the window ends at the cursor;
                // otherwise it ends one character after it, capped at the text length, and lines
                // are laid out backwards.
                if (visibleEnd <= newSelection) {
                    if (textPaint
                            .measureText(saveOldText.substring(visibleStart,
                                    newSelection)) < maxLine) {
                        visibleEnd = newSelection;
                        backWard = true;
                    } else { // 向右滚动
                        visibleEnd = (newSelection < newText) ? newSelection + 1
                                : newText;
                        backWard = false;
                    }
                }
                boolean jobDone = false;
                // The loop may lay out twice: it switches direction and repeats when the window
                // reaches one end of the text but the line at that end could still take one more
                // character.
                do {
                    if (backWard) { // 从visibleStart向后排列
                        float accumulatedPosition = 0f;
                        // When the window does not start at the text start, the first line
                        // reserves room for its leading ellipsis.
                        if (visibleStart != 0)
                            accumulatedPosition += ellipsisLen;
                        firstLineIndex = 0;
                        lineCount = 1;
                        int lineBegin = visibleStart;
                        int lineEnd;
                        // Greedy line filling: a character that overflows starts a new line with
                        // its own width. Example: maxLine 100 and widths of 30 put three
                        // characters on each line.
                        for (lineEnd = visibleStart; lineEnd < newText; lineEnd++) {
                            accumulatedPosition += widths[lineEnd];
                            if (accumulatedPosition > maxLine) {
                                // 行数达到最大，回退字符以容纳省略号
                                if (lineCount >= MAX_LINE) {
                                    // On the last allowed line, room for the trailing ellipsis is
                                    // added and characters are dropped from the end until it fits.
                                    // Continuing the example with an ellipsis width of 10, line
                                    // three holds characters 6 to 8 and ends at 9 with dots.
                                    accumulatedPosition += ellipsisLen;
                                    for (int j = lineEnd; j > lineBegin; j--) {
                                        accumulatedPosition -= widths[j];
                                        if (accumulatedPosition <= maxLine) {
                                            lineEnd = j;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                lineStarts[lineCount - 1] = lineBegin;
                                lineBegin = lineEnd;
                                accumulatedPosition = widths[lineEnd];
                                lineCount++;
                            }
                        }
                        // Closes the last line; visibleEnd becomes wherever the filling stopped.
                        lineStarts[lineCount - 1] = lineBegin;
                        lineStarts[lineCount] = lineEnd;
                        visibleEnd = lineStarts[lineCount];
                    } else { // 从visibleEnd向前排列
                        float accumulatedPosition = 0f;
                        // When the window does not reach the text end, the last line reserves room
                        // for its trailing ellipsis.
                        if (visibleEnd != newText)
                            accumulatedPosition += ellipsisLen;
                        // 逆序排列
                        lineCount = MAX_LINE;
                        // Lines are built bottom-up from index MAX_LINE - 1, so firstLineIndex
                        // ends at the topmost line used.
                        firstLineIndex = MAX_LINE - 1;
                        int lineBegin = visibleEnd;
                        int lineEnd;
                        // Same greedy rule as the forward pass, walking leftwards and reading the
                        // width of the character just before lineEnd.
                        for (lineEnd = visibleEnd; lineEnd > 0; lineEnd--) {
                            accumulatedPosition += widths[lineEnd - 1];
                            if (accumulatedPosition > maxLine) {
                                // Once the top line is full, room for the leading ellipsis is
                                // added and characters are dropped from the line's start until it
                                // fits.
                                if (firstLineIndex <= 0) {
                                    accumulatedPosition += ellipsisLen;
                                    for (int j = lineEnd; j < lineBegin; j++) {
                                        accumulatedPosition -= widths[j - 1];
                                        if (accumulatedPosition <= maxLine) {
                                            lineEnd = j;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                lineStarts[firstLineIndex + 1] = lineBegin;
                                lineBegin = lineEnd;
                                accumulatedPosition = widths[lineEnd - 1];
                                firstLineIndex--;
                            }
                        }
                        // visibleStart becomes the start of the topmost line that was filled.
                        lineStarts[firstLineIndex + 1] = lineBegin;
                        lineStarts[firstLineIndex] = lineEnd;
                        visibleStart = lineStarts[firstLineIndex];
                    }
                    // 确定每行内容
                    for (int i = firstLineIndex; i < lineCount; i++) {
                        // Line texts are taken from the full text here only so the check below can
                        // measure them; ellipses are added after the loop ends.
                        lineTexts[i] = saveOldText.substring(lineStarts[i],
                                lineStarts[i + 1]);
                    }
                    // 尝试添加一个字符，并判断是否超出。前提是字符未全部显示
                    if (lineCount - firstLineIndex > 1) {
                        // With several lines and the window at the text start, the layout is
                        // redone from the start if the first line could also take the next line's
                        // first character; otherwise the layout is accepted.
                        if (visibleStart == 0) {
                            // 判断下一行的首字符能否加到首行
                            String lastLine = lineTexts[firstLineIndex]
                                    + saveOldText.substring(
                                    lineStarts[firstLineIndex + 1],
                                    lineStarts[firstLineIndex + 1] + 1);
                            if (textPaint.measureText(lastLine) < maxLine) {
                                jobDone = false;
                                backWard = true;
                            } else {
                                jobDone = true;
                            }
                            continue;
                        }
                        // The same check at the text end: if the last line could take one more
                        // character from before it, the layout is redone backwards from
                        // visibleEnd.
                        if (visibleEnd == newText) {
                            String frontLine = saveOldText.substring(
                                    lineStarts[lineCount - 1] - 1,
                                    lineStarts[lineCount - 1])
                                    + lineTexts[lineCount - 1];
                            if (textPaint.measureText(frontLine) < maxLine) {
                                jobDone = false;
                                backWard = false;
                            } else {
                                jobDone = true;
                            }
                            continue;
                        }
                    }
                    // A single visible line, or a window touching neither end, is accepted as laid
                    // out.
                    jobDone = true;
                } while (!jobDone);
                // 确定每行内容
                for (int i = firstLineIndex; i < lineCount; i++) {
                    lineTexts[i] = saveOldText.substring(lineStarts[i],
                            lineStarts[i + 1]);
                }
                // 添加省略号
                if (visibleStart != 0)
                    lineTexts[firstLineIndex] = ELLIPSIS + lineTexts[firstLineIndex];
                // The dots are added only to lineTexts and never to lineStarts. That is why the
                // cursor and touch code add or subtract ELLIPSIS.length() when converting between
                // the two.
                if (visibleEnd != newText)
                    lineTexts[lineCount - 1] += ELLIPSIS;
                // 更新大小
                int lineNumber = lineCount - firstLineIndex;
                // Height is the rounded text size per line plus a layoutType gap above each line
                // and below the last. Example: size 24, three lines and layoutType 4 give 72 + 16
                // = 88.
                textRect.set(0, 0, maxWidth, (int) (baseTextSize
                        * textScales[textSizeIndex])
                        * lineNumber
                        + ImeGlobals.layoutType * (lineNumber + 1));
                // 高度取“确定”按钮与文字区域中较大者
                newHeight = confirmButtonHeight + 2 * contentPadding;
                // The strip is never shorter than the confirm button with its padding above and
                // below.
                if (textRect.height() > newHeight)
                    newHeight = textRect.height();
            }
        }

        // The new size is stored even when unchanged; only the boolean tells invalidate whether to
        // call host.updateSize.
        boolean changed = (newWidth != contentWidth)
                || (newHeight != contentHeight);
        contentWidth = newWidth;
        contentHeight = newHeight;
        return changed;
    }

    /**
     * 更新按钮的按下状态
     *
     * @param event 触摸事件
     */
    private void updatePressState(MotionEvent event) {
        // A button counts as pressed while the pointer is inside it and the action is not
        // ACTION_UP, so lifting the finger or sliding out releases it.
        int pointerX = (int) event.getX();
        int pointerY = (int) event.getY();
        int action = event.getAction();

        // Only the button's own rectangle is repainted, and only when its pressed state flips, so
        // moves inside a button cause no redraw.
        boolean newConfirm = confirmButtonRect.contains(pointerX, pointerY)
                && action != MotionEvent.ACTION_UP;
        if (confirmPressed != newConfirm) {
            confirmPressed = newConfirm;
            host.getView().postInvalidate(confirmButtonRect.left,
                    confirmButtonRect.top, confirmButtonRect.right,
                    confirmButtonRect.bottom);
        }

        // The mode button is tracked in every state, even though hitTestRegion and draw use it
        // only outside editing.
        boolean newModePressed = modeButtonRect.contains(pointerX, pointerY)
                && action != MotionEvent.ACTION_UP;
        if (modePressed != newModePressed) {
            modePressed = newModePressed;
            host.getView().postInvalidate(modeButtonRect.left,
                    modeButtonRect.top, modeButtonRect.right,
                    modeButtonRect.bottom);
        }
    }

    /**
     * 绘制“输入模式切换”按钮
     *
     * @param canvas 候选栏或键盘面板界面
     */
    private void drawModeButton(Canvas canvas) {
        // The keymap draws the button into modeButtonRect and returns the label colour; a return
        // of 0 leaves the label undrawn.
        int textColor = imeService.ime.softKeyboard.currentKeymap.drawOverlay(canvas,
                modeButtonTextPaint, modeButtonRect, modePressed);
        // 不为0时按返回的颜色绘制按钮文字
        if (textColor != 0) {
            modeButtonTextPaint.setColor(textColor);
            // The baseline is centerY plus a third of the text size, which roughly centres the
            // label vertically. Example: centre 40 and size 16 give a baseline of about 45.3.
            canvas.drawText(imeService.ime.getString(R.string.hw_button_mode),
                    modeButtonRect.centerX(),
                    modeButtonRect.centerY() + modeButtonTextPaint.getTextSize()
                            * 1f / 3f, modeButtonTextPaint);
        }
    }

    /**
     * 绘制“确定”按钮
     */
    private void drawConfirmButton(Canvas canvas) {
        // The pressed flag kept by updatePressState picks which nine-patch fills the button.
        NinePatch bg = confirmPressed ? pressedNinePatch : normalNinePatch;
        bg.draw(canvas, confirmButtonRect);
        canvas.drawText(imeService.ime.getString(R.string.hw_button_confirm),
                confirmButtonRect.centerX(),
                confirmButtonRect.centerY() + confirmTextPaint.getTextSize()
                        * 1f / 3f, confirmTextPaint);
        // With ImeSettings.hasFlag32 set, the button is also filled with debugOverlayPaint, which
        // the constructor set up as a fill.
        if (ImeSettings.hasFlag32)
            canvas.drawRect(confirmButtonRect, debugOverlayPaint);
    }

    // 上一次的光标闪烁时间点
    private long lastBlinkTime = System.currentTimeMillis();
    // 是否隐藏光标
    private boolean cursorHidden = false;
    // 候选栏光标矩形
    private Rect cursorRect = new Rect();
    /**
     * Screen rectangles of the displayed lines, written during drawText and read by selectCharAt;
     * the first one is extended upwards by ImeGlobals.keyStyle.
     */
    private Rect[] lineRects;

    /**
     * 描绘候选栏上的输入文字
     *
     * @param canvas 候选栏或键盘面板界面
     */
    private void drawText(Canvas canvas) {
        // The blink state flips only when a paint happens more than 400 ms after the last flip.
        // The delayed repaint at the end keeps paints coming, so the cursor keeps blinking while
        // editing.
        long now = System.currentTimeMillis();
        final int BLINK_PERIOD = 400;
        if (now - lastBlinkTime > BLINK_PERIOD) {
            cursorHidden = !cursorHidden;
            lastBlinkTime = now;
        }
        // 行间距及坐标起点
        float lineSpacing = textPaint.getTextSize() + ImeGlobals.layoutType;
        // Lines start one layoutType inset from the text rectangle and are spaced by the text size
        // plus that same inset.
        int textLeft = textRect.left + ImeGlobals.layoutType;
        int textTop = textRect.top + ImeGlobals.layoutType;
        // The baseline sits five sixths of the text size below the line top. Example: size 24
        // gives a baseline 20 pixels down.
        int textBaseline = (int) (textTop + textPaint.getTextSize() * 5f / 6f);
        // The cursor is placed after currentText, the same position updateLayout scrolled into
        // view.
        int selection = textBeforeCursor.length() + currentText.length();
        // 光标的范围，与字符同高
        cursorRect.set(0, 0, cursorWidth, (int) textPaint.getTextSize());
        // 逐行绘制
        for (int i = firstLineIndex; i < lineCount; i++, textTop += lineSpacing, textBaseline += lineSpacing) {
            // 获取每一行的跨度
            lineRects[i].set(textRect.left, textTop, textRect.right,
                    (int) (textTop + textPaint.getTextSize()));
            if ((lineStarts[i] < selection || (lineStarts[i] == selection
                    && i == firstLineIndex))
                    && selection <= lineStarts[i + 1]) {
                // 寻找该行的光标位置
                int realSelection = selection;
                // realSelection is moved past a leading ellipsis so the split point matches the
                // dots shown on screen.
                if (lineTexts[i].startsWith(ELLIPSIS))
                    realSelection += ELLIPSIS.length();
                String beforeTextView = lineTexts[i].substring(0, realSelection
                        - lineStarts[i]);
                String afterTextView = lineTexts[i].substring(realSelection
                        - lineStarts[i]);

                // 描绘字符
                canvas.drawText(beforeTextView, textLeft, textBaseline,
                        textPaint);
                // 描绘光标
                cursorRect.offsetTo(textLeft
                        + (int) textPaint.measureText(beforeTextView), textTop);
                // Whether hidden or not, cursorRect is positioned, so the text after the cursor
                // always starts at cursorRect.right, which is cursorWidth past the cursor.
                if (!cursorHidden) {
                    canvas.drawLine(cursorRect.centerX(), cursorRect.top,
                            cursorRect.centerX(), cursorRect.bottom, cursorPaint);
                }
                // 描绘字符
                canvas.drawText(afterTextView, cursorRect.right, textBaseline,
                        textPaint);
            } else {
                canvas.drawText(lineTexts[i], textLeft, textBaseline,
                        textPaint);
            }
        }
        // Lets taps slightly above the first line reach it in selectCharAt; it matches the
        // textTouchRect extension done in draw.
        lineRects[firstLineIndex].top -= ImeGlobals.keyStyle;
        // Repaints only the cursor area, widened by the stroke width on both sides, 100 ms later,
        // so the blink check runs again.
        host.getView().postInvalidateDelayed(100, // 延迟十分之一秒
                cursorRect.left - (int) cursorPaint.getStrokeWidth(),
                cursorRect.top, cursorRect.right
                        + (int) cursorPaint.getStrokeWidth(), cursorRect.bottom);
    }

    /**
     * 显示手写输入绘制器
     *
     * @param host 要显示的宿主
     */
    public void show(DrawerHost host) {
        // Without ImeGlobals.imeHelper the drawer is neither styled nor attached. When no style
        // entry is found, the colours stay 0 and the text size stays 24 * scaleX.
        if (ImeGlobals.imeHelper == null)
            return;

        // 设置默认参数
        baseTextSize = 24 * ImeGlobals.scaleX;
        // The custom-colour branch needs both a skin style above 1 and the settings flag 256; in
        // that branch colours come from the settings, dimmed when hasFlag32 is set.
        boolean customColor = SkinTheme.skinStyle > 1
                && SkinTheme.settings.hasFlag(256);

        int textColor = 0;
        int bkgColor = 0;
        int boderColor = 0;

        // 获取字号及配色
        CharStyle styleKey = SkinTheme.skinManager
                .getEntry(ImeGlobals.imeHelper.marginTop);
        if (styleKey != null) {
            baseTextSize = styleKey.textSize;
            if (customColor) {
                // 用户自定义配色
                textColor = SkinTheme.settings.offsetY;
                bkgColor = SkinTheme.settings.offsetX;
                boderColor = SkinTheme.settings.angle;
                if (ImeSettings.hasFlag32) {
                    textColor = CharStyle.dimColor(textColor);
                    bkgColor = CharStyle.dimColor(bkgColor);
                    boderColor = CharStyle.dimColor(boderColor);
                }
            } else {
                // skin配色
                textColor = styleKey.textColor;
                // With skin colours, the background style entry is drawn as a skin only when its
                // own colour is 0; a nonzero colour clears backgroundSkin and is painted as a
                // solid fill instead.
                backgroundSkin = SkinTheme.skinManager
                        .getEntry(ImeGlobals.imeHelper.marginLeft);
                if (backgroundSkin != null) {
                    // 使用风格子颜色
                    bkgColor = backgroundSkin.textColor;
                    boderColor = backgroundSkin.shadowColor;
                    if (bkgColor != 0) // 背景色为0时才用皮肤绘制背景
                        backgroundSkin = null;
                }
            }
        }

        // 自定义颜色
        textPaint.setColor(textColor);
        cursorPaint.setColor(textColor);
        borderPaint.setColor(boderColor);
        backgroundPaint.setColor(bkgColor);

        // 参数矫正
        cursorWidth = (int) (0 * ImeGlobals.scaleX);

        // The mode button copies the keymap's hit rectangle, or becomes empty without one. Its
        // left and top are saved, because draw moves the rectangle on every paint.
        Rect r = imeService.ime.softKeyboard.currentKeymap.getHitRect();
        if (r == null)
            modeButtonRect.set(0, 0, 0, 0);
        else
            modeButtonRect.set(r);

        modeButtonWidth = modeButtonRect.width();
        modeButtonHeight = modeButtonRect.height();
        modeButtonLeft = modeButtonRect.left;
        modeButtonTop = modeButtonRect.top;

        // Fixed sizes scaled by ImeGlobals.scaleX. Example: scaleX 1.5 gives a 63 x 45 confirm
        // button and 9 pixels of padding.
        confirmButtonWidth = (int) (42 * ImeGlobals.scaleX);
        confirmButtonHeight = (int) (30 * ImeGlobals.scaleX);
        contentPadding = (int) (6 * ImeGlobals.scaleX);

        cursorPaint.setStrokeWidth((int) (2 * ImeGlobals.scaleX));
        modeButtonTextPaint.setTextSize(16 * ImeGlobals.scaleY);
        confirmTextPaint.setTextSize(16 * ImeGlobals.scaleX);

        confirmButtonRect.set(0, 0, confirmButtonWidth, confirmButtonHeight);

        // Pressed states are cleared so a button held on the previous host is not drawn pressed.
        confirmPressed = false;
        modePressed = false;
        ImeGlobals.configFlags[38] = true;

        // The previous host, which may be the same one, is asked to drop this drawer before the
        // new one is stored. invalidate then lays out and reports the size to the new host.
        if (this.host != null)
            this.host.removeDrawer(this);
        this.host = host;
        invalidate();
    }

    /**
     * 按键响应，手写输入首先响应该消息<br>
     *
     * @param keyCode 按键代码
     * @return {@code true}表示已响应并拦截此按键，{@code false}表示未拦截此按键
     */
    public boolean handleKeyDown(int keyCode) {
        switch (keyCode) {
            // 结束编辑，不拦截
            case 1:
            case 7:
            case 8:
            case 15:
            case 16:
            case 31:
            case 72:
            case 73:
            case 118:
                // These codes end editing through reset but return false, so the key still reaches
                // the other handlers.
                reset();
                return false;
            // 响应方向键
            case 49:
            case 50:
            case 51:
            case 52:
                // refreshInput runs before the cursor moves, and moveCursor always returns true,
                // so direction keys are consumed.
                refreshInput();
                return moveCursor(keyCode);
            default:
                return false;
        }
    }

    /**
     * 特殊按键响应，手写输入首先响应该消息<br>
     *
     * @param primaryCode 按键代码
     * @return {@code true}表示已响应并拦截此按键，{@code false}表示未拦截此按键
     */
    public boolean handleSpecialKey(int primaryCode) {
        switch (primaryCode) {
            case 36: // 退格
                refreshInput();
                deleteBackward();
                return true;
            case 38:
                // When the dictionary is loaded and either dictType is 2 or spaceToLx is set, this
                // key is passed on untouched; otherwise editing ends and the key is consumed.
                if (ImeGlobals.isDictLoaded
                        && (ImeGlobals.dictType == 2 || ImeSettings.spaceToLx))
                    return false;
                reset();
                return true;
            case 39:
                reset();
                return true;
            case 40:
                clearInput();
                return true;
            default:
                return false;
        }
    }

    /**
     * 供关闭手写候选栏使用的入口
     */
    public void dismiss() {
        // The flag is lowered before invalidate, so updateLayout reports a 0 x 0 size to the host
        // while it is still attached; the host is then detached.
        ImeGlobals.configFlags[38] = false;
        invalidate();
        if (host != null) {
            host.removeDrawer(this);
            host = null;
        }
    }

    /**
     * 绘制本手写绘制器到canvas上
     *
     * @param canvas 被绘制的canvas背景（一般是候选栏或键盘）
     * @param bounds canvas上的可绘制空间
     */
    public void draw(Canvas canvas, Rect bounds) {
        // Positions are recomputed on every paint from the given bounds, since the host may place
        // the drawer anywhere.
        boundsRect.set(bounds);
        innerBoundsRect.set(boundsRect);
        innerBoundsRect.inset(1, 1);

        // 定位按钮和文字区域
        modeButtonRect.offsetTo(boundsRect.left + modeButtonLeft, boundsRect.top
                + (boundsRect.height() - modeButtonRect.height()) / 2);
        // The confirm button sits one padding from the right edge and is centred vertically.
        // Example: bounds height 60 and button height 30 give a top offset of 15.
        confirmButtonRect.offsetTo(boundsRect.right
                        - confirmButtonRect.width() - contentPadding,
                boundsRect.top + (boundsRect.height() - confirmButtonRect.height())
                        / 2);
        textRect.offsetTo(boundsRect.left, boundsRect.top
                + (boundsRect.height() - textRect.height()) / 2);
        // The touch area equals the text rectangle, extended upwards by ImeGlobals.keyStyle.
        textTouchRect.set(textRect);
        textTouchRect.top -= ImeGlobals.keyStyle;

        // Outside editing only the mode button is drawn; during editing, background, confirm
        // button and text are drawn in that order so the text lies on top.
        if (!ImeGlobals.configFlags[39]) {
            drawModeButton(canvas); // 半手写的切换按钮
        } else {
            if (backgroundSkin != null) {
                backgroundSkin.drawWithState(canvas, backgroundPaint,
                        boundsRect, false, (byte) 0);
            } else {
                // Without a background skin the strip is filled with the solid colour and outlined
                // on the one-pixel inset rectangle.
                canvas.drawRect(boundsRect, backgroundPaint);
                canvas.drawRect(innerBoundsRect, borderPaint);
            }
            drawConfirmButton(canvas);
            drawText(canvas);
        }
    }

    /**
     * 指定要输入的字符串，并从指定位置（可能是光标位置）开始编辑
     *
     * @param text  被编辑的文字
     * @param start 编辑开始区域
     * @param end   编辑结束区域
     */
    public void startComposition(String text, int start, int end) {
        // A null text or a range outside the text or reversed is ignored silently, leaving every
        // state unchanged.
        if (text == null || start < 0 || end > text.length())
            return;
        if (start > end)
            return;

        // Raising this flag switches hitTestRegion, updateLayout and draw to their editing paths.
        ImeGlobals.configFlags[39] = true;

        textBeforeCursor = text.substring(0, start);
        textAfterCursor = text.substring(end);
        currentText = text.substring(start, end);

        // The window is reset to the whole text and updateLayout then narrows it around the
        // cursor. Example: "hello" with 5 and 5 puts the cursor after the last letter with nothing
        // composing.
        visibleStart = 0;
        visibleEnd = text.length();
        compositionState = STATE_HALF_HW;
        invalidate();

        // 显示候选栏重绘候选字
        ImeGlobals.configFlags[11] = true;
        // Sets configFlags[11] and repaints the candidate view; reset clears that flag again.
        imeService.ime.candidateView.postInvalidate();

        ImeGlobals.featureFlags.incrementSecondaryShort((short) 164);
    }

    /**
     * 取得指定的矩形，该矩形是绘制器所绘制的区域
     *
     * @param rect 要填写信息的矩形
     */
    public void getContentSize(Rect rect) {
        // A null rectangle is ignored; the size is the one stored by the last updateLayout run.
        if (rect != null)
            rect.set(0, 0, contentWidth, contentHeight);
    }

    /**
     * 设置正在输入的文字内容
     *
     * @param text        要输入的文字内容
     * @param isComposing 是否是正在输入
     */
    public final void setInputText(String text, boolean isComposing) {
        if (text == null)
            return;
        // Composing text replaces currentText. Committed text is appended to textBeforeCursor,
        // which moves the cursor after it. Example: before "ab" with "c" committed gives "abc" and
        // queues caret 3 in syncComposingText.
        if (isComposing) {
            currentText = text;
            compositionState = STATE_HALF_HW;
        } else {
            currentText = "";
            textBeforeCursor += text;
            compositionState = STATE_NOTHING;
        }

        // The layout is updated before the text is sent to the editor, so the queued caret
        // position matches what is drawn.
        invalidate();
        syncComposingText();
    }

    /**
     * 刷新绘制器，尺寸变化时通知宿主
     */
    protected void invalidate() {
        // Without a host neither layout nor repaint happens, so a change made before show is laid
        // out only when show calls invalidate.
        if (host == null)
            return;
        if (updateLayout())
            host.updateSize(this);
        // During editing every change shows the cursor and restarts the blink timer, so it is
        // visible right after typing.
        if (ImeGlobals.configFlags[39]) {
            cursorHidden = false;
            lastBlinkTime = System.currentTimeMillis();
        }
        host.getView().postInvalidate();
    }

    // 编辑框中正在输入文字的起始偏移
    private int offset = -1;

    /**
     * 将半手写状态下正在输入的文字并入光标前的文字
     */
    public void finalizeComposing() {
        // Only half-handwriting text is merged; an edited selection and the empty state are left
        // as they are.
        if (compositionState == STATE_HALF_HW) {
            textBeforeCursor += currentText;
            currentText = "";
            compositionState = STATE_NOTHING;
        }
    }

    /**
     * 响应编辑框的光标移动
     *
     * @param oldSelStart     之前的开始的位置
     * @param oldSelEnd       之前的结束的位置
     * @param newSelStart     现在的开始的位置
     * @param newSelEnd       现在的结束的位置
     * @param candidatesStart 正在输入文字的开始位置
     * @param candidatesEnd   正在输入文字的结束位置
     */
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
                                  int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        // A callback without a composing region is ignored. statusBytes[15] is stepped through the
        // values 1 to 6 as branches are taken and set back to 0 on exit.
        if (candidatesStart == candidatesEnd)
            return;
        ImeGlobals.statusBytes[15] = 0;

        // offset maps the drawer's positions, which count from the start of the full text, to
        // editor positions; it stays -1 until the first callback. Example: candidatesStart 10 and
        // newSelStart 13 give relative position 3.
        offset = candidatesStart; // 按正在输入的起始文字位置对应光标偏移量
        newSelStart -= offset;
        if (ImeGlobals.configFlags[39]) { // 正在半手写编辑
            ImeGlobals.statusBytes[15] = 1;
            // A position queued by syncComposingText takes priority over the reported one and is
            // used only once.
            if (pendingSelection >= 0) {
                ImeGlobals.statusBytes[15] = 2;
                // 设置待定的光标位置
                imeService.inputConnection.setSelection(offset
                        + pendingSelection, offset + pendingSelection);
                pendingSelection = -1;
            } else if (newSelStart >= 0
                    && newSelStart <= getFullText().length()) {
                ImeGlobals.statusBytes[15] = 3;
                // 重设
                applySelection(newSelStart, newSelStart);
            } else { // 光标移出编辑文字，结束编辑
                // A caret outside the edited text ends editing. The caret is then set to the
                // reported position, restoring where reset had moved it to the text end.
                reset();
                if (imeService.inputConnection != null) {
                    imeService.inputConnection.setSelection(offset
                            + newSelStart, offset + newSelStart);
                }
            }
        } else {
            ImeGlobals.statusBytes[15] = 4;
            // Outside editing, a caret moved away from the end of ImeGlobals.currentWord opens
            // editing with the cursor there, but only when the caret is strictly inside the word
            // and the composing span has more than one character; refreshInput runs in either
            // case.
            if (ImeGlobals.currentWord != null
                    && newSelStart != ImeGlobals.currentWord.length()) {
                ImeGlobals.statusBytes[15] = 5;
                if (newSelStart >= 0
                        && newSelStart < ImeGlobals.currentWord
                        .length() && candidatesEnd - candidatesStart > 1) {
                    ImeGlobals.statusBytes[15] = 6;
                    startComposition(ImeGlobals.currentWord, newSelStart,
                            newSelStart);
                }
                refreshInput();
            }
        }
        ImeGlobals.statusBytes[15] = 0;
    }

    // touch开始的位置，用于区分点击和滑动
    private int startX = -1;
    /**
     * Start point of the current touch; -1 until the first ACTION_DOWN.
     */
    private int startY = -1;

    // touch事件发生
    public final void onTouchEvent(MotionEvent event) {
        // Press highlighting is updated before the tap check, so an ACTION_UP always releases a
        // button even when it is not a tap.
        updatePressState(event);
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = x;
                startY = y;
                break;

            case MotionEvent.ACTION_UP:
                // A release counts as a tap only when it stays less than ImeGlobals.keyStyle from
                // the down point on both axes; larger moves are treated as slides and ignored.
                if (Math.abs(x - startX) < ImeGlobals.keyStyle
                        && Math.abs(y - startY) < ImeGlobals.keyStyle) {
                    handleTap(x, y);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 取得由当前输入字符串与EditText中的文本拼成的完整文本
     *
     * @return 由当前输入字符串与EditText中的文本拼成的完整文本
     */
    public String getFullText() {
        // The order before, current, after defines every position the drawer uses, from lineStarts
        // to pendingSelection.
        return textBeforeCursor + currentText + textAfterCursor;
    }

    /**
     * 清除所有输入字符串，并停止操作
     */
    public void reset() {
        // The flag is lowered first so the invalidate below reports a 0 x 0 size to the host.
        ImeGlobals.configFlags[38] = false;
        if (imeService.inputConnection != null) {
            // 光标移到文字末尾
            int newSelection = getFullText().length();
            // The text-end position is computed while the strings still hold the text, then the
            // composing text is finished in the editor before the local copies are emptied.
            imeService.inputConnection.setSelection(offset + newSelection,
                    offset + newSelection);
            imeService.inputConnection.finishComposingText();
        }
        refreshInput();
        ImeGlobals.configFlags[39] = false;
        // compositionState is left untouched here; the text strings are emptied and any queued
        // caret is discarded.
        textBeforeCursor = "";
        textAfterCursor = "";
        currentText = "";
        pendingSelection = -1;
        invalidate();
        // 关闭候选栏
        ImeGlobals.configFlags[11] = false;
        imeService.ime.candidateView.postInvalidate();
    }

    /**
     * 删除光标上一个输入的字符，等价于按下退格键
     */
    public final void deleteBackward() {
        // An edited selection is removed as a whole. Otherwise composing text is merged first and
        // the character before the cursor is dropped. Example: before "abc" with composing "d"
        // becomes "abc". When nothing is left, editing ends through reset.
        if (compositionState == 2) {
            currentText = "";
            compositionState = 0;
            syncComposingText();
        } else {
            finalizeComposing();
            if (textBeforeCursor.length() != 0) {
                textBeforeCursor = textBeforeCursor.substring(0,
                        textBeforeCursor.length() - 1);
                syncComposingText();
            }
        }
        invalidate();
        if (getFullText().length() == 0)
            reset();
    }

    /**
     * 清除输入的字符串并结束编辑
     */
    public final void clearInput() {
        // The empty text is sent to the editor before reset, so the composing region is emptied
        // before it is finished.
        textBeforeCursor = "";
        textAfterCursor = "";
        currentText = "";
        compositionState = STATE_NOTHING;
        syncComposingText();
        reset();
    }

    /**
     * Marker shown where text is hidden; lineStarts never count it, which is why cursor and touch
     * code adjust by its length.
     */
    private final static String ELLIPSIS = "..";
    // 响应区域
    private final static int REGION_NOTHING = 0;
    private final static int REGION_MODE_BUTTON = 1;
    private final static int REGION_CONFIRM = 2;
    private final static int REGION_TEXT = 3;

    /**
     * Upper limit on displayed lines; it also sets the sizes of the per-line arrays allocated in
     * the constructor.
     */
    private final static int MAX_LINE = 3;

    /**
     * Full-text offsets of the visible lines, valid for indices firstLineIndex to lineCount;
     * lineTexts holds the same spans, with ellipses added at the window edges.
     */
    private int[] lineStarts;
    private String[] lineTexts;
    // 光标前、光标后的文字
    private String textBeforeCursor;
    /**
     * Along with textBeforeCursor and currentText, this makes up the full text; the cursor sits
     * after currentText.
     */
    private String textAfterCursor;
    /**
     * 当前正在编辑的字符串
     */
    private String currentText;
}
