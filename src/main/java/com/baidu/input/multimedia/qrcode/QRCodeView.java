/*
 * Shows the outcome of a scan in a scrolling panel and drives the two buttons of the surrounding
 * layout. setResultData fills the view: given text, it tries to read a link through parseResultUrl
 * and checkLinkUrl, showing an icon and a name/author summary when one is recognised. Given no
 * text, it shows one of two failure messages and offers a retry. onCompelet then acts on a button
 * press: the right button shares the raw text, and the left one uploads plain text, opens an
 * update activity for a link, or restarts capture. The fields hasResult and urlValid, set by those
 * steps, decide which branch runs.
 */
package com.baidu.input.multimedia.qrcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.input.ImeMultiMediaActivity;
import com.baidu.input.R;
import com.baidu.input.multimedia.MediaCallback;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.net.URL;
import java.net.URLDecoder;

public final class QRCodeView extends ScrollView implements MediaCallback {
    private Context mContext;
    private TextView resultView;
    private TextView titleView;
    private Button primaryButton; //R.id.mm_left_button
    private Button secondaryButton; //R.id.rightbt
    private String rawResult;
    private boolean hasResult = false;
    private String linkUrl;
    private String linkName;
    private String displayText;
    private byte linkType;

    private LinearLayout contentLayout;
    private ImageView iconView; //for link display
    private float textSize;
    private boolean urlValid = false;


    /**
     * The parent must already contain the left button, the right button and the title views. The
     * right button starts disabled until a result arrives, and the type and text arguments are not
     * used here.
     */
    public QRCodeView(Context ctx, RelativeLayout parent, byte type, String text) {
        super( ctx );

        mContext = ctx;

        // Get the main UI components from parent
        primaryButton = (Button) parent.findViewById( R.id.mm_left_button );
        primaryButton.setText( ImeMultiMediaActivity.strings[9] );

        secondaryButton = (Button) parent.findViewById( R.id.rightbt );
        setViewState(secondaryButton, false, false);

        titleView = (TextView) parent.findViewById( R.id.multimedia_title );
        titleView.setText( ImeMultiMediaActivity.strings[23] );

        // result text view
        textSize = 22.0f;
        resultView = new TextView(ctx);
        resultView.setTextColor(0xee404040);
        resultView.setTextSize(textSize);
        resultView.setBackgroundColor(Color.TRANSPARENT);
        resultView.setLineSpacing(0, 1.25f);

        // layout holding the result text
        RelativeLayout layout;


        // container for the icon and the result text
        contentLayout = new LinearLayout(ctx);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // icon shown for a recognized link
        iconView = new ImageView(ctx);
        iconView.setVisibility(View.GONE);
        // The bottom padding scales with ImeGlobals.scaleX, e.g. 25 px at a scale of 1.0 or 50 px
        // at 2.0.
        iconView.setPadding(0, 0, 0, (int)(25.0f * ImeGlobals.scaleX));
        contentLayout.addView(iconView);

        // result text centered below the icon
        layout = new RelativeLayout(ctx);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams( ViewGroup.
                                            LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(resultView, param);
        contentLayout.addView(layout);

        addView(contentLayout);
    }


    /**
     * Searches for the marker suffixes[11] first (link type 1), then suffixes[1] (type 2). A match
     * counts only when every char up to four past the marker's start is ASCII; that sets urlValid
     * and shows the icon. With no match it returns false without touching urlValid, so an earlier
     * true value stays.
     */
    private boolean checkLinkUrl(String url) {
        // look up the first known marker, then the second one
        int offset = url.indexOf(ResourceStrings2.suffixes[11]);
        linkType = (byte)1;
        if(offset < 0) {
            offset = url.indexOf(ResourceStrings2.suffixes[1]);
            linkType = (byte)2;
        }
        if(offset >= 0) {
            // the text up to the marker must be ascii
            offset += 4;
            String prefix = url.substring(0, offset);
            for(int i = 0; i< prefix.length(); i++) {
                if(((int)prefix.charAt(i)) < 0 || ((int)prefix.charAt(i)) > 127) {
                    urlValid = false;
                    return false; //not ascii
                }
            }
            urlValid = true;

            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(R.drawable.ab_icon_qr);

            return true;
        }
        return false;        
    }


    /**
     * Sets loginPending and starts the update activity with the link, the name, exhibit=true and
     * type 4; launchUpdate5 is identical except that it sends type 5. The context must be an
     * Activity.
     */
    private void launchUpdate4(String link, String single) {
        ImeMultiMediaActivity.loginPending = true;
        Intent intent = new Intent();
        intent.putExtra("type", (byte)4);
        intent.putExtra("dlink", link);
        intent.putExtra("name", single);
        intent.putExtra("exhibit", true);
        intent.setClass(getContext(), com.baidu.input.ImeUpdateActivity.class);
        ((Activity)getContext()).startActivity(intent);
    }

    private void launchUpdate5(String link, String single) {
        ImeMultiMediaActivity.loginPending = true;
        Intent intent = new Intent();
        intent.putExtra("type", (byte)5);
        intent.putExtra("dlink", link);
        intent.putExtra("name", single);
        intent.putExtra("exhibit", true);
        intent.setClass(getContext(), com.baidu.input.ImeUpdateActivity.class);
        ((Activity)mContext).startActivity(intent);
    }

    private boolean parseResultUrl() {
        try {
            URL url = new URL( rawResult );
            String param = url.getQuery();
            if(!checkLinkUrl(rawResult))
                return false;
            // valid back link
            linkUrl = rawResult;
            if (param != null) {
                String [] pair = param.split("[&]");
                if(pair != null) {
                    StringBuilder sb = new StringBuilder();
                    for (String pName: pair) {
                        String [] pVal = pName.split("[=]");
                        if("n".equals(pVal[0])) {
                            sb.append(mContext.getString(R.string.mobile_name));
                            linkName = pVal[1];
                            sb.append(URLDecoder.decode(pVal[1], "UTF-8"));
                            sb.append('\n');
                        }
                        else if("a".equals(pVal[0])) {
                            sb.append(mContext.getString(R.string.mobile_author));
                            sb.append(URLDecoder.decode(pVal[1], "UTF-8"));
                            sb.append('\n');
                        }
                    }
                    displayText = sb.toString();
                }
            }            
        } catch(Exception e) {
            int start = rawResult.indexOf("http://");
            if(start >= 0) {
                linkUrl = rawResult.substring(start);
                if(!checkLinkUrl(linkUrl))
                    return false;
                int nstart = rawResult.indexOf(getContext().getString(R.string.mobile_name_end));
                int nend = rawResult.indexOf("\n");
                try {
                    linkName = rawResult.substring(nstart + 1 , nend);
                } catch (Exception ex) {                    
                }
            } else {
                return false;
            }
        }
        return true;
    }


    // entry for output share intent
    public final Intent getMmIntent() {
        // Counts log event 70 on every call; the intent carries only the action and the MIME type.
        Intent intent = new Intent();
        intent.setAction( android.content.Intent.ACTION_SEND );
        intent.setType( "text/plain" );
        ImeMultiMediaActivity.mmLog.incrementShort(70);
        return intent;
    }


    public void onCancelShare() {
    }

    public boolean checkMultiClick() {
        return true;
    }



    // handle the button clicks on the parsed barcode result
    public final String onCompelet(int id, byte mode, boolean shared) {
        // Only index 1 is filled, with the raw text; the method always returns null.
        String[] ss = new String[3];
        ss[1] = rawResult;
        // The right button shares the raw text through startIntentChoose in mode 4, and does
        // nothing when there is no result.
        if (id == R.id.rightbt) {
            if (rawResult != null) {
                ImeMultiMediaActivity.loginPending = true;
                ((ImeMultiMediaActivity)getContext()).startIntentChoose(
                    ss, null, (byte) 4, false);
            }
            return null;
        }
        else if (hasResult) { // primary button with a result
            // Text that is not a recognised link counts log event 68 and goes to setUploadResult.
            if (!urlValid) { // not a recognized link
                if(id != R.id.rightbt){
                    ImeMultiMediaActivity.mmLog.incrementShort(68);
                }
                ((ImeMultiMediaActivity) getContext()).setUploadResult(
                    (byte) 1, ss,
                    (byte) 45);
                return null;
            }

            // The default name is the last path segment cut at its first dot, e.g. "a/b/blue.zip"
            // gives "blue"; a parsed linkName overrides it uncut. The link then gets '&' plus
            // ImeGlobals.lastInput appended, and linkType selects update type 5 or 4.
            int pos = linkUrl.lastIndexOf("/");
            String single = null;
            if(pos>=0) {
                single = (String) linkUrl.subSequence(pos+1, linkUrl.length());
            }
            if(linkName != null) single = linkName;
            else if(single != null && single.indexOf('.') >= 0) single = single.substring(0, single.indexOf('.'));
            StringBuilder sb = new StringBuilder(linkUrl);
            sb.append('&');
            sb.append(ImeGlobals.lastInput);
            if(single != null) {
                if(this.linkType == 1) {
                    launchUpdate5(sb.toString(), single);
                    return null;
                }
                else if(this.linkType == 2) {
                    launchUpdate4(sb.toString(), single);
                    return null;
                }
            }
        }
        else {// no result: start capturing again
            ((ImeMultiMediaActivity)getContext()).exitProcess = false;

            // With no result, exitProcess is cleared, capture restarts with again=true and this
            // activity finishes.
            Intent intent = new Intent();
            intent.setClass(getContext(), com.baidu.input.ImeCaptureActivity.class);
            intent.putExtra("key", 48424);
            intent.putExtra("again", true);
            getContext().startActivity(intent);
            ((Activity)getContext()).finish();            
        }
        return null;
    }


    public final boolean onCancel() {
        return true;
    }

    public final void onCancelUpload() {
    }

    /**
     * True only after setResultData received non-empty text.
     */
    public final boolean isLast() {
        return hasResult;
    }


    public final void onConfigChanged(Configuration config) {
    }

    /**
     * Drops the view and parse references; setResultData and onCompelet dereference these fields,
     * so neither may run afterwards.
     */
    public final void onDestory() {
        titleView = null;
        primaryButton = null;
        secondaryButton = null;
        rawResult = null;
        resultView = null;
        contentLayout = null;
        iconView = null;
        linkUrl = null;
        linkName = null;        
        System.gc();
    }


    /**
     * Padding is an eighth of the width and height and is recomputed on each draw, e.g. 480x800
     * gives 60 px at the sides and 100 px at the top and bottom.
     */
    protected final void onDraw(Canvas canvas) {
        final int h = getHeight();        
        final int xoffset = getWidth() >> 3;
        final int yoffset = h >> 3;
        setPadding(xoffset, yoffset, xoffset, yoffset);
        super.onDraw(canvas);
    }


    public void onFinishPicPath() {
    }


    /**
     * Non-empty text is decoded with the platform default charset. If it parses as a link, the
     * display is displayText, else the text before mobile_valid_end, else the raw text, and the
     * right button is enabled. Null or empty text shows strings[18] for result 0 and strings[73]
     * otherwise, and disables the right button. The left button is enabled and recoloured in both
     * cases.
     */
    public void setResultData(byte[] text, byte result) {
        String display = null;
        if ( text != null && text.length > 0 ) {
            rawResult = new String( text );
            display = rawResult;
            // parse the link and its display text
            if(parseResultUrl()) {
                primaryButton.setText(R.string.mobile_view_apply);
                if(displayText != null)
                    display = displayText;
                else {
                    int start = rawResult.indexOf(getContext().getString(R.string.mobile_valid_end));
                    if(start >= 0) display = rawResult.substring(0, start);
                }
            }              
            else {
                primaryButton.setText(ImeMultiMediaActivity.strings[9]);
            }
            resultView.setText( display );
            hasResult = true;
            setViewState(secondaryButton, true, false);
        }
        else {
            rawResult = null;
            if(result == 0)
                display = ImeMultiMediaActivity.strings[18];
            else
                display = ImeMultiMediaActivity.strings[73];
            resultView.setText( display );
            hasResult = false;            
            setViewState(secondaryButton, false, false);
            primaryButton.setText( ImeMultiMediaActivity.strings[47] );
        }
        setViewState(primaryButton, true, true);
    }

    public void setStartType(byte type) {
    }

    /**
     * The enabled state is always set; colour changes only when visibility is true. A TextView,
     * Button included, gets white or grey text, and an ImageButton gets alpha 255 or 128.
     */
    public final void setViewState(View target, boolean status, boolean visibility) {
        target.setEnabled(status);
        if (!visibility) return;

        if (target instanceof TextView) {
            ((TextView)target).setTextColor( status? 0xffffffff: 0xff66696b );
        } else if(target instanceof ImageButton) {
            ((ImageButton)target).setAlpha( status? 255: 128);
        }        
    }


}
