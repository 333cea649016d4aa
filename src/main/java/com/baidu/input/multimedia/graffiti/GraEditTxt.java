/*
 * Edit field for a graffiti text layer that keeps selections from cutting through tags, the keys
 * of GraTextLayer.bitmapCache. On layout, while the layer reports line spacing -1, it measures
 * line spacing and first-row height and passes them to the layer. It maps private IME commands to
 * the layer's auto-hide and the activity's night mode. It notes paste and start-selecting menu
 * actions in flags that other code reads and clears through the getters and setters. Touches are
 * ignored unless the panel's flag is set.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Layout;
import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.baidu.input.ImeMultiMediaActivity;
import com.baidu.input.pub.ImeGlobals;

import java.util.Map;

public class GraEditTxt extends EditText implements View.OnClickListener {
    private GrafPanelBase panel;
    private GrafView view;
    private boolean toPaste = false;
    private boolean toStartSel = false;
    boolean adjustingSelection = false;

    public GraEditTxt(Context context, GrafPanelBase panel, GrafView view) {
        super(context);
        this.panel = panel;
        setOnClickListener(this);
        this.view = view;
    }

    private void updateLineMetrics() {
        String txt = getText().toString();
        int intPos = getSelectionStart();
        // Two newlines give a layout with two lines to measure; the real text and cursor are
        // restored afterwards, even when no layout exists yet.
        setText("\n\n");
        if (getLayout()!=null){
            Layout layout = getLayout();
            int lineBase = layout.getLineBaseline(0) + getPaddingTop();           
            int lineSpace = layout.getLineBaseline(1) + getPaddingTop() - lineBase;
            if (panel instanceof GraTextLayer)
                ((GraTextLayer)panel).setLineSpacing(lineSpace);
    
            Paint.FontMetrics fm = getPaint().getFontMetrics();      
            float lineICount = 3.5F * ImeGlobals.scaleX;
            // E.g. ascent -20, descent 5, scaleX 1 and top padding 4 give 25 + 3.5 + 4 = 32.5.
            float singleRowHeight = (float)Math.ceil(fm.descent - fm.ascent) + lineICount + getPaddingTop();
            if (panel instanceof GraTextLayer)
                ((GraTextLayer)panel).setLineOffset(singleRowHeight);
            view.invalidate();        
        }
        setText(txt);
        setSelection(intPos);
    }
    
    public boolean isToPaste() {
        return this.toPaste;
    }
    
    public boolean isToStartSel() {
        return this.toStartSel;
    }
        
    @Override
    public void onClick(View v) {
        if (this.panel instanceof GraTextLayer) {
            ((GraTextLayer) this.panel).showKeyboard();
        }       
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
    
    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
        // Measuring runs on each layout for as long as the layer still reports -1.
        if (panel instanceof GraTextLayer && 
                ((GraTextLayer)panel).getLineSpacing() == -1.0f)
            updateLineMetrics();      
    }

    @Override
    public boolean onPrivateIMECommand(String action, Bundle data) {
        // "ime_on" turns the layer's auto-hide off and "ime_off" turns it on; "1" and "0" switch
        // night mode on and off. Every command is also passed to the superclass.
        if (action.equals("ime_on")){
            ((GraTextLayer)this.panel).setAutoHide(false);
        }else if (action.equals("ime_off")){
            ((GraTextLayer)this.panel).setAutoHide(true);
        }else if (action.equals(String.valueOf(1))||action.equals(String.valueOf(0))){
            boolean night = action.equals(String.valueOf(1))?true:false;
            if (view.getContext() instanceof ImeMultiMediaActivity)
                ((ImeMultiMediaActivity)view.getContext()).setNightMode(night);
        }
        return super.onPrivateIMECommand(action, data);
    }
    
    @Override
    protected final void onSelectionChanged(int selStart, int selEnd) {
        // Reversed bounds are swapped, and a collapsed selection (a plain cursor) is passed on as
        // 0..0.
        int tempStart = selStart;
        int tempEnd = selEnd;
        if (selStart > selEnd) {
            tempStart = selEnd;
            tempEnd = selStart;
        }else if (selStart >= selEnd) {
            tempStart = 0;
            tempEnd = 0;
        }
        
        // The flag is set just before the programmatic setSelection below, which re-enters this
        // method; the re-entry skips tag snapping and clears the flag, so no loop occurs.
        if (tempStart == tempEnd || adjustingSelection) {
            adjustingSelection = false;
            super.onSelectionChanged(tempStart, tempEnd);
            return;
        }
        
        // Extend the selection so that it covers whole tags instead of cutting one
        boolean flag = false;
        String content = getText().subSequence(tempStart, tempEnd).toString();
        // The first matching tag wins because of the breaks. Per tag, the end is extended first;
        // if that does not apply, the start is pulled back.
        for (Map.Entry<String, Bitmap> iter : GraTextLayer.bitmapCache.entrySet()) {
            String s = iter.getKey();
            char firstS = s.charAt(0);
            // The selection starts on the tag's first character and the tag would run past the
            // selection end. E.g. tag "[ab]" at 2..5 and selection 2..4 give a new end of 6.
            if (content.charAt(0) == firstS) {
                int tempPos = tempStart + s.length();
                if (tempPos > getText().length()) {
                    continue;
                }
                if (tempPos <= tempEnd) {
                    continue;
                }
                String str = getText().subSequence(tempStart, tempStart + s.length()).toString();
                if (str.equals(s)) {
                    flag = true;
                    tempEnd = tempStart + s.length();
                    break;
                } 
            } 
            
            // Finds the first occurrence in the selection of the tag's last character and checks
            // whether the tag ends there after starting before the selection. E.g. tag "[ab]" at
            // 2..5 and selection 4..8 give a new start of 2.
            int lastLoc = s.charAt(s.length() - 1);
            int firstPos = content.indexOf(lastLoc);
            if (firstPos == -1)
                continue;
            
            int tempPos = tempStart + firstPos;
            int tagStart = tempPos - s.length() + 1;
            if (tagStart < 0 || tagStart >= tempStart)
                continue;
            
            // Clamps the exclusive end of the compared range to the text length.
            if (tempPos + 1 > getEditableText().length()) {
                tempPos = getEditableText().length();
            }else
                tempPos = tempPos + 1;
            String str = getEditableText().subSequence(tagStart, tempPos).toString();
            if (str.equals(s)) {
                flag = true;
                tempStart = tagStart;
                break;
            } 
        }

        // Only a snapped selection is written back to the editable text; either way the superclass
        // sees the final bounds.
        if (flag) {
            adjustingSelection = true;
            Selection.setSelection(getEditableText(), tempStart, tempEnd);
        } 
        super.onSelectionChanged(tempStart, tempEnd);
    }
    
    @Override
    public final boolean onTextContextMenuItem(int id) {
        // The superclass handles every id first; this method only records flags or shows the
        // keyboard afterwards.
        boolean flag = super.onTextContextMenuItem(id);
        if (android.R.id.paste == id) {
            this.toPaste = true;
            return flag;
        }else if (android.R.id.selectAll == id
                || android.R.id.startSelectingText == id) {
            if (id == android.R.id.startSelectingText) {
                this.toStartSel = true;
            }
            ((GraTextLayer) this.panel).showKeyboard();
        }
        return flag;
    }
    
    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        // Returning false leaves the touch unconsumed, so it goes to parent views.
        if (this.panel != null && !this.panel.isFlagSet())
            return false;      
        return super.onTouchEvent(e);
    }

    public void setToPaste(boolean toPaste) {
        this.toPaste = toPaste;
    }
    
    public void setToStartSel(boolean toStartSel) {
        this.toStartSel = toStartSel;
    }
    
    /**
     * Calls the superclass handler directly, so toStartSel is not set and the keyboard is not
     * shown.
     */
    public final void showSlcSelect() {
        super.onTextContextMenuItem(android.R.id.startSelectingText);
    }
}
