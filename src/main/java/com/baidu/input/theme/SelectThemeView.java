/*
 * Lets the user page through themes in a ThemeScrollView, preview the selected one, and share,
 * install or remove themes. The selection is restored from a path saved in the app's default
 * preferences. Each restore starts an asynchronous preview through ThemePreviewTask, and the
 * confirm button stays disabled until toUI type 102 delivers the bitmap. A tap on a clip installs
 * the theme, or for kind 1 offers two choices that launch the crop activity; long taps on items
 * from index 2 on ask for confirmation before removal. The dialog field holds the open dialog, and
 * pendingIndex holds the theme a dialog or install acts on.
 */
package com.baidu.input.theme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.ThemePreviewTask;
import com.baidu.input.ImeCropImageActivity;
import com.baidu.input.ImeThemeActivity;
import com.baidu.input.R;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

public final class SelectThemeView extends AbsThemeView implements
        DialogInterface.OnClickListener, View.OnClickListener,
        AdapterView.OnItemClickListener, ThemeScrollView.ScrollListener {

    private int pendingIndex;
    private AlertDialog dialog;
    private ImageView previewImage;
    private View confirmButton;
    private ThemeScrollView themeScrollView;
    private ImageView prevButton;
    private ImageView nextButton;

    public SelectThemeView(ImeThemeActivity parent) {
        super(parent);
    }

    /**
     * Reads selectSavePath from the default preferences file (package name plus "_preferences")
     * and returns the first online theme whose basePath equals it. With no preferences, no saved
     * path or no match, the result is 0.
     */
    private int findSavedIndex() {
        String packageName = getContext().getPackageName();
        SharedPreferences preferences = getContext().getSharedPreferences(
                packageName + "_preferences",
                android.content.Context.MODE_PRIVATE);
        if (preferences == null) {
            return 0;
        } else {
            String savedPath = preferences.getString("selectSavePath", null);
            if (savedPath == null) {
                return 0;
            }

            int count = ThemeManager.getOnlineCount();
            for (int i = 0; i < count; i++) {
                ThemeEntry entry = ThemeManager.getOnlineTheme(i);
                if (savedPath.equals(entry.basePath)) {
                    return i;
                }
            }
            return 0;
        }
    }

    private void shareSelected() {
        int position = themeScrollView.getSelection();
        byte kind;
        String path = null;
        boolean isDefault = false;
        String skinPath;
        // the first two items are the built-in entries
        if (position < 2) {
            skinPath = ((ImeThemeActivity) getContext()).skinPath;
            // Kind 3 is used when no skin is set or skinPath equals the default skin title; any
            // other skinPath gives kind 4 with that path.
            if (skinPath == null
                    || skinPath.equals(getContext().getString(
                            R.string.default_skin_title))) {
                kind = 3;
            } else {
                kind = 4;
                path = ((ImeThemeActivity) getContext()).skinPath;
            }
            // isDefault is true only for position 1.
            isDefault = (position == 1) ? true : false;
        } else {
            // Items from index 2 on share the online theme's own kind and file path.
            ThemeEntry theme = ThemeManager.getOnlineTheme(position);
            kind = theme.kind;
            path = theme.filePath;
        }

        shareSkin(kind, isDefault, path);
    }

    protected void checkDownload(ThemeEntry theme) {
    }

    /**
     * Re-selects the saved theme and disables confirm until the new preview arrives through toUI.
     */
    protected void checkInstall(ThemeEntry theme) {
        themeScrollView.setSelection(findSavedIndex());
        confirmButton.setEnabled(false);
        ThemeEntry entry = ThemeManager.getOnlineTheme(themeScrollView.getSelection());
        ThemePreviewTask.startPreview(this, entry, getContext());
    }

    public final void clean() {
        super.clean();

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // The dialog is dismissed first; then the scroll view, the preview image and the cached
        // preview bitmap are released before gc.
        themeScrollView.clean();
        previewImage.setImageDrawable(null);
        ThemePreviewTask.clearPreviewBitmap();
        System.gc();
    }

    protected final void init() {
        DeviceEnv.applyScreenConfig(getResources());

        LayoutInflater inflater = ((Activity) getContext())
                .getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.select_theme_view, null);
        FrameLayout frameLayout = (FrameLayout) layout.findViewById(R.id.ly_scroll_frame);

        // The scroll view is created in code and placed in the layout's frame at full width and
        // wrapped height; this view receives its scroll and clip callbacks.
        themeScrollView = new ThemeScrollView(getContext());
        themeScrollView.setListener(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayout.addView(themeScrollView, layoutParams);

        previewImage = (ImageView) layout.findViewById(R.id.image_preview_image);
        prevButton = (ImageView) layout.findViewById(R.id.button_scroll_prev);
        nextButton = (ImageView) layout.findViewById(R.id.button_scroll_next);
        confirmButton = layout.findViewById(R.id.button_skin_share);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        addView(layout);
    }

    /**
     * Only the positive button of the removal confirmation acts, and cancel just closes. The theme
     * at pendingIndex goes to selectOnlineTheme with true; if that index is the current selection,
     * theme 0 is installed and becomes pending.
     */
    public final void onClick(DialogInterface dialog, int button) {
        switch (button) {
        case DialogInterface.BUTTON_POSITIVE:
            ThemeManager.selectOnlineTheme(pendingIndex, true);
            if (pendingIndex == themeScrollView.getSelection()) {
                ThemeEntry theme = ThemeManager.getOnlineTheme(0);
                pendingIndex = 0;
                installRes(theme, false);
            }
            // The scroll view is then reselected from the saved path and redrawn.
            themeScrollView.setSelection(findSavedIndex());
            themeScrollView.update();
            break;
        default:
            break;
        }
    }

    public final void onClick(View view) {
        switch (view.getId()) {
        case R.id.button_skin_share:
            shareSelected();
            break;
        case R.id.button_scroll_prev:
            // -1 and 1 move one page back or forward.
            themeScrollView.scrollPage(-1);
            break;
        case R.id.button_scroll_next:
            themeScrollView.scrollPage(1);
            break;
        default:
            break;
        }
    }

    /**
     * Called by the scroll view on a tap. Does nothing for a null entry and only shows a toast
     * while resources are not initialised.
     */
    public void onClipClicked(int position) {
        ThemeEntry theme = ThemeManager.getOnlineTheme(position);
        if (theme == null) {
            return;
        }

        if (!ImeGlobals.isInitDone) {
            Toast.makeText(getContext(), getContext().getResources().getString(
                    R.string.message_msg_resource_install), Toast.LENGTH_SHORT).show();
            return;
        }

        // Kind 1 entries open a two-item list dialog handled by onItemClick; all others are
        // installed at once, with pendingIndex set to the position.
        if (theme.kind == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(ImeThemeActivity.themeParseStrings[26]);
            ListView listView = new ListView(getContext());
            String[] choices = {
                    ImeThemeActivity.themeParseStrings[27],
                    ImeThemeActivity.themeParseStrings[28]
            };
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    getContext(), android.R.layout.select_dialog_item, choices);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setCacheColorHint(0);
            builder.setView(listView);
            builder.setInverseBackgroundForced(true);
            dialog = builder.create();
            dialog.show();
        } else {
            pendingIndex = position;
            installRes(theme, false);
        }
    }

    public void onClipLongClicked(int position) {
        // Long taps on the first two, built-in items are ignored, so they cannot be removed.
        if (position < 2) {
            return;
        }

        if (!ImeGlobals.isInitDone) {
            Toast.makeText(getContext(), getContext().getResources().getString(
                    R.string.message_msg_resource_install), Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.common_message_title_extra_choice);
        builder.setPositiveButton(R.string.common_button_ok, this);
        builder.setNegativeButton(R.string.common_button_cancel, this);
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
        // Set after show; the button callbacks run only later, by which time the index is in
        // place.
        pendingIndex = position;
    }

    /**
     * Handles the two-item list: closes it, sets finishedLoading on the activity and starts
     * ImeCropImageActivity for result with request code 5, passing the output file path and the
     * chosen position as type.
     */
    public final void onItemClick(AdapterView<?> parent, View view,
            int pos, long id) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        String fileName = ResourceStrings2.fileNames[8] + ResourceStrings2.fileNames[29];
        try {
            ((ImeThemeActivity) getContext()).finishedLoading = true;
            Intent intent = new Intent();
            intent.setClass(getContext(), ImeCropImageActivity.class);
            intent.putExtra("output", fileName);
            intent.putExtra("transfer", true);
            intent.putExtra("key", 48424);
            intent.putExtra("type", pos);
            ((Activity) getContext()).startActivityForResult(intent, 5);
        } catch (Exception e) {
        }
    }

    /**
     * The state picks which paging buttons show: 0 shows both, 1 hides previous, 2 hides next and
     * 3 hides both; other values change nothing.
     */
    public void onScrollToEnd(int state) {
        switch (state) {
        case 0:
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            break;
        case 2:
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            break;
        case 1:
            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            break;
        case 3:
            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            break;
        default:
            break;
        }
    }

    /**
     * Installs the theme at index 1 with pendingIndex 1, without the checks onClipClicked makes.
     */
    public final void setCustomTheme() {
        ThemeEntry theme = ThemeManager.getOnlineTheme(1);
        pendingIndex = 1;
        installRes(theme, false);
    }

    public void toUI(int type, int status) {
        super.toUI(type, status);
        // For type 102 the preview bitmap is read on the UI thread. A stencil image is shown when
        // no bitmap was produced, and confirm is re-enabled either way.
        if (type == 102) {
            post(new Runnable() {

                public void run() {
                    Bitmap preview = ThemePreviewTask.getPreviewBitmap();
                    if (preview == null) {
                        previewImage.setImageResource(R.drawable.skin_preview_stencil);
                    } else {
                        previewImage.setImageBitmap(preview);
                    }

                    confirmButton.setEnabled(true);
                }

            });
        }
    }

    public final void update() {
        super.update();

        // Hiding the button, attaching the alpha animation and showing it again makes it fade in
        // on each update while it stays disabled until the preview arrives.
        confirmButton.setVisibility(View.INVISIBLE);
        // The list is rebuilt before the saved selection is applied, and a preview of that
        // selection is then started.
        themeScrollView.update();
        themeScrollView.setSelection(findSavedIndex());
        Animation aniAlpha = AnimationUtils.loadAnimation(getContext(), R.anim.view_alpha);
        confirmButton.setAnimation(aniAlpha);
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setEnabled(false);
        ThemeEntry entry = ThemeManager.getOnlineTheme(themeScrollView.getSelection());
        ThemePreviewTask.startPreview(this, entry, getContext());
    }

}
