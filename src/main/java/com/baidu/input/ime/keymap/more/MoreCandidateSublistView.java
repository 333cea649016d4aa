/*
 * Shows a drag-to-reorder overlay for the shared emoji key and icon lists in
 * ImeGlobals.syncHelper, drawn by a vertical or horizontal scrolling sublist. A tap selects an
 * entry: the index goes to feature flag 1702 and ImeGlobals.syncState, then the controller
 * finishes composing and updates. A long press starts a drag in which a floating image follows the
 * finger. Crossing cell boundaries moves the entry within both lists, and dropping an entry with a
 * multi-character key on the delete zone asks before removing it. init must run before show or any
 * touch, because it builds the children and the listeners that every other method relies on.
 */
package com.baidu.input.ime.keymap.more;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.SkinTheme;
import com.baidu.input.R;
import com.baidu.input.ime.CandidateList;
import com.baidu.input.ime.ImeController;
import com.baidu.input.ime.sublist.HorizontalScrollSublist;
import com.baidu.input.ime.sublist.SublistListeners;
import com.baidu.input.ime.sublist.VerticalScrollSublist;
import com.baidu.input.pub.ImeGlobals;

import java.util.ArrayList;

/**
 * The child order is fixed by init and startDrag: delete zone first, then the sublist, then the
 * drag image, so later children draw above earlier ones.
 */
public class MoreCandidateSublistView extends FrameLayout {
    /**
     * Supplies orientation, text colour and layoutSpec.cellSize, where index 0 is cell width and
     * index 1 is cell height; every pixel position below is derived from these sizes.
     */
    private CandidateList imeConfig;
    /**
     * Either a VerticalScrollSublist or a HorizontalScrollSublist, depending on the layout
     * inflated in init; each use picks the cast with an instanceof check.
     */
    private View sublistView;

    /**
     * Receives touches that land on this overlay itself, with y moved up by ImeGlobals.popupX
     * before forwarding.
     */
    private View dispatchView;

    /**
     * Created on the first long press and reused after that; it counts as an active drag only
     * while it is shown.
     */
    private ImageView dragImage;
    /**
     * One params object shared by every drag; its left and top margins carry the drag image
     * position.
     */
    private FrameLayout.LayoutParams dragParams;
    /**
     * Delete zone, made visible only for entries whose key is longer than one character.
     */
    private LinearLayout hintContainer;

    /**
     * Key count from the last bind or touch; a mismatch on ACTION_DOWN means the lists changed
     * elsewhere and the sublist must be laid out again.
     */
    private int itemCount;
    private Context mContext;
    /**
     * The dragged icon and key, captured in startDrag and reinserted at each new position so both
     * lists move the same entry.
     */
    private Bitmap dragBitmap;
    private String dragText;

    private ImeController imeController;

    /**
     * First index to bring into view, computed by scrollToIndex and read later by its posted
     * runnable.
     */
    private int targetScrollIndex;

    /**
     * Latest delete confirmation, kept so closeDialog can dismiss it.
     */
    AlertDialog confirmDialog;

    private boolean initialized = false;//init时需要判断

    public MoreCandidateSublistView(Context context) {
        super(context);
        this.mContext = context;
    }

    /**
     * Top-left corner of the drag image in this layout's coordinates.
     */
    private int dragX = 0;
    private int dragY = 0;
    /**
     * Distance from the finger to the image corner; -1 means the first move event has not captured
     * it yet.
     */
    private int touchStartX = 0;
    private int touchStartY = 0;
    /**
     * On-screen position of the slot the dragged entry now occupies; subtracting it from the drag
     * position gives the displacement used to pick a new index.
     */
    private int scrollOffsetX = 0;
    private int scrollOffsetY = 0;
    /**
     * Current selection and, during a drag, the current index of the dragged entry; -1 until show
     * or a drag sets it.
     */
    private int selectedIndex = -1;

    /**
     * Set while the drag image is over the delete zone; finishDrag reads it to decide whether to
     * ask for deletion.
     */
    private boolean overDeleteZone = false;

    /**
     * Picks a first visible index two cells before the target, clamped at the start and pulled
     * back near the end. With 10 keys, index 1 gives 0, index 8 gives 6, and index 9 gives 7 - 1 =
     * 6.
     */
    private void scrollToIndex(final boolean smooth, int index) {
        // Indices past the end of the key list leave the scroll position unchanged.
        if (index >= ImeGlobals.syncHelper.emojiKeys.size()) {
            return;
        }
        targetScrollIndex = 0;
        int tmpIndex = index - 2;
        if (tmpIndex >= 0) {
            targetScrollIndex = tmpIndex;
        }
        tmpIndex = index + 2;
        if (tmpIndex >= ImeGlobals.syncHelper.emojiKeys.size()) {
            targetScrollIndex -= tmpIndex - ImeGlobals.syncHelper.emojiKeys.size();
        }

        // The scroll is posted 10 ms ahead rather than done at once; the pixel offset is the index
        // times the cell height for vertical lists or the cell width for horizontal ones.
        postDelayed(new Runnable() {
            public void run() {

                // smooth is true only when show found no stored selection.
                if (smooth) {
                    if (sublistView instanceof VerticalScrollSublist) {
                        ((VerticalScrollSublist) sublistView).smoothScrollTo(0, targetScrollIndex
                                * imeConfig.layoutSpec.cellSize[1]);
                    } else {
                        ((HorizontalScrollSublist) sublistView).smoothScrollTo(
                                targetScrollIndex * imeConfig.layoutSpec.cellSize[0], 0);
                    }
                } else {

                    if (sublistView instanceof VerticalScrollSublist) {
                        ((VerticalScrollSublist) sublistView).scrollTo(0, targetScrollIndex
                                * imeConfig.layoutSpec.cellSize[1]);

                    } else {
                        ((HorizontalScrollSublist) sublistView).scrollTo(
                                targetScrollIndex * imeConfig.layoutSpec.cellSize[0], 0);
                    }
                }
            }
        }, 10L);

    }

    private final void bindListeners(Context context) {
        itemCount = ImeGlobals.syncHelper.emojiKeys.size();

        // 最后一项没有图片时换成另一个图片
        if (ImeGlobals.syncHelper.emojiIcons.get(ImeGlobals.syncHelper.emojiIcons.size() - 1) == null) {
            ImeGlobals.syncHelper.emojiIcons.remove(ImeGlobals.syncHelper.emojiIcons.size() - 1);
            ImeGlobals.syncHelper.emojiIcons.add(SkinTheme.getPageBitmap((byte) 29));
        }


        // Both branches wire the same callbacks: item touches go to onDragTouch, long presses to
        // startDrag and taps to handleItemClick.
        if (sublistView instanceof VerticalScrollSublist) {
            ((VerticalScrollSublist) sublistView).setOnListInit(CandidateList.normalBitmap,
                    CandidateList.selectedBitmap, imeConfig.textColor,
                    ImeGlobals.syncHelper.emojiKeys, ImeGlobals.syncHelper.emojiIcons, imeConfig.layoutSpec.cellSize[0],
                    imeConfig.layoutSpec.cellSize[1]);
            ((VerticalScrollSublist) sublistView).setOnItemToucheEventListener(new SublistListeners.TouchListener() {
                @Override
                public boolean onTouch(View sublistView, MotionEvent event) {
                    return onDragTouch(sublistView, event);
                }
            });
            ((VerticalScrollSublist) sublistView).setOnItemLongClickListener(new SublistListeners.ItemLongClickListener() {

                @Override
                public void onItemLongClick(int index, ArrayList<Bitmap> bitmapList) {
                    startDrag(index);

                }
            });
            ((VerticalScrollSublist) sublistView).setOnItemClickListener(new SublistListeners.ItemClickListener() {

                @Override
                public void onItemClick(int index, ArrayList<Bitmap> bitmapList) {
                    handleItemClick(index, bitmapList);
                }
            });
        } else {
            ((HorizontalScrollSublist) sublistView).setOnListInit(CandidateList.normalBitmap,
                    CandidateList.selectedBitmap, imeConfig.textColor,
                    ImeGlobals.syncHelper.emojiKeys, ImeGlobals.syncHelper.emojiIcons, imeConfig.layoutSpec.cellSize[0],
                    imeConfig.layoutSpec.cellSize[1]);
            ((HorizontalScrollSublist) sublistView).setOnItemToucheEventListener(new SublistListeners.TouchListener() {
                @Override
                public boolean onTouch(View sublistView, MotionEvent event) {
                    return onDragTouch(sublistView, event);
                }
            });
            ((HorizontalScrollSublist) sublistView).setOnItemLongClickListener(new SublistListeners.ItemLongClickListener() {

                @Override
                public void onItemLongClick(int index, ArrayList<Bitmap> bitmapList) {
                    startDrag(index);
                }
            });
            ((HorizontalScrollSublist) sublistView).setOnItemClickListener(new SublistListeners.ItemClickListener() {

                @Override
                public void onItemClick(int index, ArrayList<Bitmap> bitmapList) {
                    handleItemClick(index, bitmapList);

                }
            });

        }
    }

    /**
     * Every index below the last one is a normal entry; the last index only finishes composing
     * with code 125 and changes no selection.
     */
    private void handleItemClick(int index, ArrayList<Bitmap> bitmapList) {
        if (index < bitmapList.size() - 1) {
            // Multi-character keys need mounted external storage; without it a toast is shown and
            // the old highlight is restored instead of selecting.
            if (ImeGlobals.syncHelper.emojiKeys.get(index).length() > 1) {
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Toast.makeText(getContext(), R.string.ime_not_ready,
                            Toast.LENGTH_SHORT).show();
                    refreshSelection();// 因为触摸消失时，会把选择值置成-1，所以这里需要重置一下值
                    return;
                }
            }

            // The selection is recorded in three places, the field, flag 1702 and syncState,
            // before composing is finished with code 121, the same sequence refreshSelection uses.
            selectedIndex = index;
            ImeGlobals.featureFlags.writeByte(1702, selectedIndex);
            ImeGlobals.syncState = index;

            imeController.finishComposing(121);
            imeController.update();
        } else if (index == bitmapList.size() - 1) {
            imeController.finishComposing(125);
        }
    }

    /**
     * Returns true only for move events during an active drag; every other event returns false.
     */
    private boolean onDragTouch(View sublistView, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // On each press, pending sync work is committed first, then the count is compared
                // so a list changed elsewhere is relaid out and the selection clamped.
                ImeGlobals.syncHelper.commitPending();
                if (itemCount != ImeGlobals.syncHelper.emojiKeys.size()) {
                    if (this.sublistView instanceof VerticalScrollSublist) {
                        ((VerticalScrollSublist) this.sublistView).requestLayout();
                    } else {
                        ((HorizontalScrollSublist) this.sublistView).requestLayout();
                    }

                    itemCount = ImeGlobals.syncHelper.emojiKeys.size();

                    refreshSelection();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The first move after startDrag records the finger offset. For example, with the
                // image at x 100 and the finger at 130 the offset is 30, so a later finger
                // position of 150 puts the image at 120.
                if (touchStartX == -1 || touchStartY == -1) {
                    touchStartX = (int) event.getX() - dragX;
                    touchStartY = (int) event.getY() - dragY;
                }
                if (dragImage != null && dragImage.isShown()) {
                    // In a vertical list, entries are moved only while the image stays within one
                    // cell width of the list's left edge; the delete highlight check runs after
                    // this block in either case.
                    if (this.sublistView instanceof VerticalScrollSublist) {
                        dragX = (int) event.getX() - touchStartX;
                        dragY = (int) event.getY() - touchStartY;

                        if (dragX < ImeGlobals.candidateRect.left + imeConfig.layoutSpec.cellSize[0]
                                && dragX > ImeGlobals.candidateRect.left - imeConfig.layoutSpec.cellSize[0]) {
                            hintContainer.getChildAt(0).setBackgroundColor(0);

                            overDeleteZone = false;
                            int tempDragY = dragY;
                            // While the image is above the list top and the list is not at its
                            // top, each move event scrolls up by a tenth of a cell. The slot
                            // reference moves down by the same amount, so the entry stays tied to
                            // the content under it.
                            if (dragY < ImeGlobals.candidateRect.top
                                    && ((VerticalScrollSublist) this.sublistView).getScrollY() > 0) {
                                scrollOffsetY += imeConfig.layoutSpec.cellSize[1] / 10;
                                ((VerticalScrollSublist) this.sublistView).scrollBy(0,
                                        -imeConfig.layoutSpec.cellSize[1] / 10);
                            } else if (dragY + imeConfig.layoutSpec.cellSize[1] > ImeGlobals.candidateRect.top
                                    + ImeGlobals.candidateRect.height()
                                    && ((VerticalScrollSublist) this.sublistView).getScrollY()
                                    + ((VerticalScrollSublist) this.sublistView).getHeight() < ImeGlobals.syncHelper.emojiIcons
                                    .size()
                                    * imeConfig.layoutSpec.cellSize[1]) {
                                // Scrolls down by a tenth of a cell only while content below stays
                                // unseen, that is while scrollY plus height is less than the icon
                                // count times the cell height.
                                scrollOffsetY -= imeConfig.layoutSpec.cellSize[1] / 10;
                                ((VerticalScrollSublist) this.sublistView).scrollBy(0,
                                        imeConfig.layoutSpec.cellSize[1] / 10);
                            }

                            // 如果快速移动，scrollBy之后立刻得到的坐标不能用于当前的移动（这时候手的移动还没开始，或是刚开始）此处保留移动起来后的绝对值移动距离
                            tempDragY -= scrollOffsetY;

                            // 上下移动时处理
                            // 判别itemY属于那一行，用竖直分量为主要依据
                            int row = 0;

                            // Rounds the displacement to the nearest cell, rounding halves away
                            // from zero. Java division truncates toward zero, so the negative case
                            // is negated first. With a cell height of 60, -40 gives -((40+30)/60)
                            // = -1 and 25 gives (25+30)/60 = 0.
                            if (tempDragY < 0) {// 不用Math.abs，而采用-1*之后再取整
                                row = -1 * ((tempDragY * -1 + imeConfig.layoutSpec.cellSize[1] / 2) / imeConfig.layoutSpec.cellSize[1]);
                            } else {
                                row = (tempDragY + imeConfig.layoutSpec.cellSize[1] / 2) / imeConfig.layoutSpec.cellSize[1];
                            }

                            // Moves the entry by removing it and inserting it at the new index, in
                            // both icons and keys, so the two lists stay aligned. Targets outside
                            // the list are ignored, so dragging past either end does not move the
                            // entry.
                            if (row != 0) {
                                int tempIndex = selectedIndex + row;
                                if (tempIndex < ImeGlobals.syncHelper.emojiKeys.size() && tempIndex >= 0) {

                                    ImeGlobals.syncHelper.emojiIcons.remove(selectedIndex);
                                    ImeGlobals.syncHelper.emojiIcons.add(tempIndex, dragBitmap);

                                    ImeGlobals.syncHelper.emojiKeys.remove(selectedIndex);
                                    ImeGlobals.syncHelper.emojiKeys.add(tempIndex, dragText);

                                    ((VerticalScrollSublist) this.sublistView).setHideIndex(tempIndex);
                                    selectedIndex = tempIndex;

                                    ImeGlobals.featureFlags.writeByte(1702, selectedIndex);
                                    // Moving the slot reference by whole cells brings the
                                    // displacement back near zero. With cells of 60, offset 200
                                    // and dragY 265, the row is 1, the offset becomes 260 and the
                                    // next move event computes row 0.
                                    scrollOffsetY += row * imeConfig.layoutSpec.cellSize[1];
                                }
                            }

                        }

                        // 上下左右判断
                        updateDragHighlight();
                    } else {
                        // In a horizontal list, entries are moved only while the image top is less
                        // than one cell height from this layout's top; lower positions only update
                        // the delete highlight.
                        dragX = (int) event.getX() - touchStartX;
                        dragY = (int) event.getY() - touchStartY;

                        if (dragY < imeConfig.layoutSpec.cellSize[1]) {
                            hintContainer.getChildAt(0).setBackgroundColor(0);

                            overDeleteZone = false;
                            int tempDragX = dragX;
                            // The same edge auto-scroll as the vertical case, on the x axis: a
                            // tenth of a cell width per move event, limited by the current scroll
                            // and the total icon width.
                            if (dragX < ImeGlobals.candidateRect.left
                                    && ((HorizontalScrollSublist) this.sublistView).getScrollX() > 0) {
                                scrollOffsetX += imeConfig.layoutSpec.cellSize[0] / 10;
                                ((HorizontalScrollSublist) this.sublistView).scrollBy(
                                        -imeConfig.layoutSpec.cellSize[0] / 10, 0);
                            } else if (dragX + imeConfig.layoutSpec.cellSize[0] > ImeGlobals.candidateRect.left
                                    + ImeGlobals.candidateRect.width()
                                    && ((HorizontalScrollSublist) this.sublistView).getScrollX()
                                    + ((HorizontalScrollSublist) this.sublistView).getWidth() < ImeGlobals.syncHelper.emojiIcons
                                    .size()
                                    * imeConfig.layoutSpec.cellSize[0]) {
                                scrollOffsetX -= imeConfig.layoutSpec.cellSize[0] / 10;
                                ((HorizontalScrollSublist) this.sublistView).scrollBy(
                                        imeConfig.layoutSpec.cellSize[0] / 10, 0);
                            }

                            tempDragX -= scrollOffsetX;

                            // 左右移动时处理
                            // 判别itemX属于那一列，用水平分量为主要依据
                            int col = 0;

                            // Column rounding works like the row rounding above: the nearest whole
                            // cell, symmetric for negative displacement.
                            if (tempDragX < 0) {
                                col = -1 * ((tempDragX * -1 + imeConfig.layoutSpec.cellSize[0] / 2) / imeConfig.layoutSpec.cellSize[0]);
                            } else {
                                col = (tempDragX + imeConfig.layoutSpec.cellSize[0] / 2) / imeConfig.layoutSpec.cellSize[0];
                            }

                            if (col != 0) {
                                int tempIndex = selectedIndex + col;
                                if (tempIndex < ImeGlobals.syncHelper.emojiKeys.size() && tempIndex >= 0) {

                                    ImeGlobals.syncHelper.emojiIcons.remove(selectedIndex);
                                    ImeGlobals.syncHelper.emojiIcons.add(tempIndex, dragBitmap);

                                    ImeGlobals.syncHelper.emojiKeys.remove(selectedIndex);
                                    ImeGlobals.syncHelper.emojiKeys.add(tempIndex, dragText);

                                    ((HorizontalScrollSublist) this.sublistView).setHideIndex(tempIndex);
                                    selectedIndex = tempIndex;
                                    ImeGlobals.featureFlags.writeByte(1702, selectedIndex);

                                    // Shifts the slot reference to the entry's new column so one
                                    // crossing moves the entry only once.
                                    scrollOffsetX += col * imeConfig.layoutSpec.cellSize[0];
                                }
                            }


                        } else {
                            updateDragHighlight();
                        }
                    }
                    // After either branch the image follows the finger through its margins and is
                    // raised above the sublist.
                    dragParams.setMargins(dragX, dragY, 0, 0);
                    dragImage.bringToFront();
                    dragImage.setLayoutParams(dragParams);

                    return true;
                }
                break;
            // Releasing during a drag counts statistic 182 and ends the drag; releases without a
            // drag pass through untouched.
            case MotionEvent.ACTION_UP:
                if (dragImage != null && dragImage.isShown()) {
                    ImeGlobals.featureFlags.incrementSecondaryShort((short) 182);
                    finishDrag();
                    return false;
                }
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Out-of-range indices start no drag.
     */
    private void startDrag(int index) {
        if (index >= ImeGlobals.syncHelper.emojiKeys.size()) {
            return;
        }
        // Only entries with keys longer than one character show the delete zone and so can be
        // deleted. Others can be reordered, but updateDragHighlight never marks them over the
        // zone.
        if (ImeGlobals.syncHelper.emojiKeys.get(index).length() > 1) {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Toast.makeText(getContext(), R.string.ime_not_ready,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            hintContainer.setVisibility(View.VISIBLE);
        }
        // The image is built once with a translucent dark background; dragParams comes from init,
        // so init must have run first.
        if (dragImage == null) {
            dragImage = new ImageView(mContext);
            dragImage.setBackgroundColor(0x8E000000);
            dragImage.setScaleType(ImageView.ScaleType.CENTER);
            dragParams.setMargins(0, 0, 0, 0);
            addView(dragImage, dragParams);
        }

        // 拖动图片的起始位置：列表区域的偏移加上条目位置，再减去滚动量
        if (sublistView instanceof VerticalScrollSublist) {
            // With the list top at 40, cell height 60, index 3 and scrollY 100, the image starts
            // at y 40 + 180 - 100 = 120, directly over the entry, which the sublist then hides.
            dragY = ((VerticalScrollSublist) this.sublistView).getScrollY();
            dragX = ImeGlobals.candidateRect.left;
            dragY = ImeGlobals.candidateRect.top + imeConfig.layoutSpec.cellSize[1] * index - dragY;
            ((VerticalScrollSublist) this.sublistView).setHideIndex(index);
        } else {
            dragX = ((HorizontalScrollSublist) this.sublistView).getScrollX();
            dragX = ImeGlobals.candidateRect.left + imeConfig.layoutSpec.cellSize[0] * index - dragX;
            dragY = ImeGlobals.candidateRect.top;
            ((HorizontalScrollSublist) this.sublistView).setHideIndex(index);
        }
        // Starting the slot reference at the image position makes the first displacement zero.
        scrollOffsetX = dragX;
        scrollOffsetY = dragY;

        // Marks the finger offset as not yet captured; the first move event fills it in.
        touchStartX = touchStartY = -1;

        selectedIndex = index;

        ImeGlobals.featureFlags.writeByte(1702, selectedIndex);

        // Captured once so every reorder step reinserts these same objects.
        dragBitmap = ImeGlobals.syncHelper.emojiIcons.get(index);
        dragText = ImeGlobals.syncHelper.emojiKeys.get(index);

        dragImage.setImageBitmap(ImeGlobals.syncHelper.emojiIcons.get(index));
        // Pads the image by a tenth of the cell on each side; an 80 by 60 cell gives 8 and 6
        // pixels.
        int tmOffset = imeConfig.layoutSpec.cellSize[0] * 1 / 10;
        int tlOffset = imeConfig.layoutSpec.cellSize[1] * 1 / 10;
        dragImage.setPadding(tmOffset, tlOffset, tmOffset, tlOffset);
        dragImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        dragImage.setVisibility(View.VISIBLE);
        dragParams.setMargins(dragX, dragY, 0, 0);
        dragImage.setLayoutParams(dragParams);
        // 触发重画
        setSelIndex(-1);
    }

    /**
     * Does nothing while the zone is hidden. Otherwise the image counts as over the zone once its
     * bottom edge, dragY plus the cell height, passes safeRect.top, where init places the zone's
     * top.
     */
    private void updateDragHighlight() {
        if (hintContainer.isShown()) {
            if (dragY + imeConfig.layoutSpec.cellSize[1] > ImeGlobals.safeRect.top) {
                hintContainer.getChildAt(0).setBackgroundResource(R.drawable.more_cand_hint_bg);
                overDeleteZone = true;
            } else {
                hintContainer.getChildAt(0).setBackgroundColor(0);
                overDeleteZone = false;
            }
        }
    }


    /**
     * The drag ends by hiding the zone and the image and saving the new key order first, so a
     * reorder is kept whether or not a deletion follows.
     */
    private void finishDrag() {
        if (dragImage != null && dragImage.isShown()) {
            hintContainer.setVisibility(View.GONE);

            dragImage.setVisibility(View.GONE);

            ImeGlobals.syncHelper.saveEmojiKeys();
        }

        // 弹出删除选择框
        if (overDeleteZone) {
            // The dialog is built on the controller's ime context; cancelling it or choosing the
            // negative button only clears the hidden entry and refreshes.
            AlertDialog.Builder builder = new AlertDialog.Builder(imeController.ime);
            builder.setTitle(R.string.more_cand_tip_title);
            builder.setMessage(R.string.more_cand_tip_msg);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface conDialog) {
                    setHideIndex(-1);
                    refreshSelection();
                    conDialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.btn_confirm_ok,
                    new android.content.DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface conDialog, int arg1) {
                            setHideIndex(-1);

                            // selectedIndex already reflects any reordering, so the group removed
                            // is the one under the dropped image; itemCount is reduced to match so
                            // the next press does not relayout again.
                            ImeGlobals.syncHelper.removeEmojiGroup(selectedIndex);
                            itemCount--;

                            ImeGlobals.featureFlags.incrementSecondaryShort((short) 184);

                            if (sublistView instanceof VerticalScrollSublist) {
                                ((VerticalScrollSublist) sublistView).requestLayout();
                            } else {
                                ((HorizontalScrollSublist) sublistView).requestLayout();
                            }

                            refreshSelection();
                            conDialog.dismiss();
                        }
                    });
            builder.setNegativeButton(R.string.btn_cancel_2,
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface conDialog, int arg1) {
                            setHideIndex(-1);
                            refreshSelection();
                            conDialog.dismiss();
                        }
                    });
            confirmDialog = builder.create();

            // Typed as an attached dialog and given the keyboard view's window token as its parent
            // window before it is shown.
            Window window = confirmDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            lp.token = imeController.ime.softKeyboard.getWindowToken();
            window.setAttributes(lp);

            confirmDialog.show();
        }
        // 没有删除操作时，刷新界面 否则滑出可视区域后，会一直隐藏那一个
        else {
            setHideIndex(-1);
            refreshSelection();
        }

        // Cleared here so the next drag starts outside the zone.
        overDeleteZone = false;
    }

    /**
     * 滑动后改变选区重新设置，主要涉及到重新设置SyncState
     */
    private final void refreshSelection() {
        // Clamps the selection into the current key list; a stored 7 with 5 keys becomes 4, and
        // the flag is rewritten only when clamping changes the value.
        if (selectedIndex < 0) {
            selectedIndex = 0; // 即使把本选区全部删除了，也至少保留一个
            ImeGlobals.featureFlags.writeByte(1702, selectedIndex);
        }

        if (selectedIndex >= ImeGlobals.syncHelper.emojiKeys.size()) {
            selectedIndex = ImeGlobals.syncHelper.emojiKeys.size() - 1;
            ImeGlobals.featureFlags.writeByte(1702, selectedIndex);
        }

        // Highlights the entry and then pushes the selection to syncState and the controller, the
        // same sequence as a tap.
        setSelIndex(selectedIndex);

        ImeGlobals.syncState = selectedIndex;

        imeController.finishComposing(121);
        imeController.update();
    }

    /**
     * Forwards to whichever sublist type is present; drags hide the dragged index and pass -1 once
     * they end.
     */
    private void setHideIndex(int index) {
        if (sublistView instanceof VerticalScrollSublist) {
            ((VerticalScrollSublist) sublistView).setHideIndex(index);
        } else {
            ((HorizontalScrollSublist) sublistView).setHideIndex(index);
        }
    }

    /**
     * Forwards to whichever sublist type is present; startDrag passes -1 to force a redraw without
     * a highlight.
     */
    private void setSelIndex(int index) {
        if (sublistView instanceof VerticalScrollSublist) {
            ((VerticalScrollSublist) sublistView).setSelectIndex(index);
        } else {
            ((HorizontalScrollSublist) sublistView).setSelectIndex(index);
        }
    }

    /**
     * Dismisses the latest confirmation, if one was ever created.
     */
    public void closeDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }

    /**
     * 第一次调用时创建各个子视图，之后再调用时按新的配置重建列表
     */
    public void init(CandidateList config, View dispatchView, ImeController imeController) {
        // Later calls keep the delete zone and drag image but swap in the new config, replace the
        // sublist, reset the zone and resize the drag params to the new cell size.
        if (initialized) {
            imeConfig = config;
            this.dispatchView = dispatchView;
            this.imeController = imeController;

            removeView(sublistView);

            FrameLayout.LayoutParams subLp;
            // Orientation 0 inflates layout a with left gravity and any other value inflates
            // layout b with top gravity; the inflated class decides which casts the rest of the
            // code uses.
            if (this.imeConfig.orientation == 0) {
                sublistView = LayoutInflater.from(mContext).inflate(R.layout.more_cand_sublist_a, null);
                subLp = new FrameLayout.LayoutParams(ImeGlobals.candidateRect.width(),
                        ImeGlobals.candidateRect.height(),
                        Gravity.LEFT);
            } else {
                sublistView = LayoutInflater.from(mContext).inflate(R.layout.more_cand_sublist_b, null);
                subLp = new FrameLayout.LayoutParams(ImeGlobals.candidateRect.width(),
                        ImeGlobals.candidateRect.height(),
                        Gravity.TOP);
            }
            // The list is placed at candidateRect by margins, so its own coordinates start at
            // candidateRect.left and top, as startDrag assumes.
            subLp.setMargins(ImeGlobals.candidateRect.left, ImeGlobals.candidateRect.top, 0, 0);
            addView(sublistView, subLp);

            // The delete zone is colWidth wide, centred, and runs from safeRect.top to the bottom.
            FrameLayout.LayoutParams deleteZoneLp = new FrameLayout.LayoutParams(
                    ImeGlobals.colWidth, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER_HORIZONTAL);
            deleteZoneLp.setMargins(0, ImeGlobals.safeRect.top, 0, 0);
            hintContainer.setLayoutParams(deleteZoneLp);
            hintContainer.setVisibility(View.GONE);

            if (dragImage != null) {
                dragImage.setVisibility(View.GONE);
            }
            hintContainer.getChildAt(0).setBackgroundColor(0);
            overDeleteZone = false;

            dragParams.width = imeConfig.layoutSpec.cellSize[0];
            dragParams.height = imeConfig.layoutSpec.cellSize[1];
        } else {
            // The first call creates the shared drag params, the forwarding touch listener, the
            // delete zone and the first sublist.
            initialized = true;

            imeConfig = config;
            this.dispatchView = dispatchView;
            this.imeController = imeController;
            dragParams = new FrameLayout.LayoutParams(imeConfig.layoutSpec.cellSize[0],
                    imeConfig.layoutSpec.cellSize[1],
                    Gravity.TOP | Gravity.LEFT);
            dragParams.setMargins(0, 0, 0, 0);
            setBackgroundColor(0);
            // Touches on the overlay outside its children go to dispatchView; without one they are
            // not consumed.
            setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MoreCandidateSublistView.this.dispatchView != null) {
                        // 移动事件的位置需要从透明区域减去
                        event.setLocation(event.getX(), event.getY() - ImeGlobals.popupX);
                        return MoreCandidateSublistView.this.dispatchView.dispatchTouchEvent(event);
                    }
                    return false;
                }
            });
            // 初始化删除提示
            hintContainer = new LinearLayout(mContext);
            hintContainer.setGravity(Gravity.CENTER);
            hintContainer.setBackgroundColor(0xFF58626F);
            hintContainer.setVisibility(View.GONE);

            ImageView hintImage = new ImageView(mContext);
            hintImage.setBackgroundColor(0);
            hintImage.setImageResource(R.drawable.more_cand_hint_icon);
            hintImage.setScaleType(ImageView.ScaleType.CENTER);

            hintContainer.addView(hintImage,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // 生成sublistView
            FrameLayout.LayoutParams subLp;
            if (imeConfig.orientation == 0) {
                sublistView = LayoutInflater.from(mContext).inflate(R.layout.more_cand_sublist_a, null);
                subLp = new FrameLayout.LayoutParams(ImeGlobals.candidateRect.width(),
                        ImeGlobals.candidateRect.height(),
                        Gravity.LEFT);
            } else {
                sublistView = LayoutInflater.from(mContext).inflate(R.layout.more_cand_sublist_b, null);
                subLp = new FrameLayout.LayoutParams(ImeGlobals.candidateRect.width(),
                        ImeGlobals.candidateRect.height(),
                        Gravity.TOP);
            }
            FrameLayout.LayoutParams deleteZoneLp = new FrameLayout.LayoutParams(
                    ImeGlobals.colWidth, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER_HORIZONTAL);
            deleteZoneLp.setMargins(0, ImeGlobals.safeRect.top, 0, 0);

            // The zone is added before the sublist so the list draws above it.
            addView(hintContainer, deleteZoneLp);
            subLp.setMargins(ImeGlobals.candidateRect.left, ImeGlobals.candidateRect.top, 0, 0);
            addView(sublistView, subLp);
        }
        // Runs on both paths because each call inflates a new sublist that has no listeners yet.
        bindListeners(mContext);
    }

    /**
     * Replaces only the forwarding target, without rebuilding any views.
     */
    public void setDispatchEventView(View dispatchView) {
        this.dispatchView = dispatchView;
    }

    /**
     * Reloads the groups, commits pending work, then restores the stored selection from flag 1702.
     */
    public final void show(View v) {
        ImeGlobals.syncHelper.refreshEmojiGroups();
        ImeGlobals.syncHelper.commitPending();

        selectedIndex = ImeGlobals.featureFlags.readByte(1702);
        boolean reset = false;
        // A negative stored index means nothing was saved: refreshSelection clamps it to 0 and the
        // scroll to it is smooth; a saved index jumps there at once.
        if (selectedIndex < 0) {
            reset = true;
        }

        refreshSelection();
        scrollToIndex(reset, selectedIndex);
    }


}
