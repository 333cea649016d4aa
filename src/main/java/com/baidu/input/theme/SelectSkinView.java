/*
 * Lists installed skins in a grid and opens a preview dialog for a tapped cell, whose buttons use,
 * download, share or uninstall that skin. A tap's view id is taken as the theme index, and
 * pendingId blocks further previews until the dialog is dismissed. Uninstalling goes through a
 * confirmation dialog and, when the removed skin is the one in use, installs the theme at index 0
 * instead. The grid and adapter exist only after init, and clean and update dereference them.
 */
package com.baidu.input.theme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.input.ImeThemeActivity;
import com.baidu.input.R;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

public final class SelectSkinView extends AbsThemeView implements
        DialogInterface.OnClickListener, View.OnClickListener {

    /**
     * Index of the theme whose preview is open, or -1 when none is; the preview's dismiss listener
     * resets it.
     */
    private int pendingId = -1;
    private GridView gridView;
    private LocalThemeAdapter adapter;

    public SelectSkinView(ImeThemeActivity parent) {
        super(parent);
    }

    /**
     * The message is the confirm string formatted with the theme name; the cancel button only
     * closes the dialog.
     */
    private final void showUninstallDialog(final ThemeEntry theme) {
        String message = String.format(
                getContext().getResources().getString(
                    R.string.message_msg_uninstall_confirm), theme.name);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(ResourceStrings2.infoTexts[42]);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.common_button_ok,
                new DialogInterface.OnClickListener()  {

                    public void onClick(DialogInterface dialog, int which) {
                        // Directories are set up before the readiness check; while resources are
                        // not initialised, only a toast is shown and nothing is removed.
                        DeviceEnv.initDirectories(getContext());
                        if (!ImeGlobals.isInitDone) {
                            Toast.makeText(getContext(), R.string.message_msg_resource_install,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        ThemeManager.pickTheme(theme, true);
                        // When the removed skin matches the activity's current skinPath, the theme
                        // at index 0 is installed in its place.
                        if (theme.filePath
                                .equals(((ImeThemeActivity) getContext()).skinPath)) {
                            ThemeEntry defaultTheme = ThemeManager
                                    .getThemeAt(0);
                            installRes(defaultTheme, false);
                        }
                        adapter.notifyDataSetChanged();
                    }

                });
        builder.setNegativeButton(R.string.common_button_cancel, null);
        AlertDialog aDlg = builder.create();
        aDlg.show();
    }

    /**
     * Reloads the entry from its file. For any sizeClass but 3 it picks the theme, shows a toast
     * and refreshes the grid, while sizeClass 3 reopens the preview instead.
     */
    protected final void checkDownload(ThemeEntry theme) {
        theme.load(theme.filePath, true);
        if (theme.sizeClass != 3) {
            ThemeManager.pickTheme(theme, true);
            Toast.makeText(getContext(), ResourceStrings2.infoTexts[40], Toast.LENGTH_SHORT).show();
            adapter.notifyDataSetChanged();
        } else {
            showPreview(theme);
        }
    }

    protected final void checkInstall(ThemeEntry theme) {
        adapter.notifyDataSetChanged();
    }

    public final void clean() {
        super.clean();

        // Only attached cells are visited; dropping their drawables lets the bitmaps be collected
        // before the explicit gc request.
        int childCount = gridView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = gridView.getChildAt(i).findViewById(R.id.image);
            if (child != null) {
                ((ImageView) child).setImageDrawable(null);
            }
        }

        System.gc();
    }

    public void init() {
        gridView = new GridView(getContext(), null);
        gridView.setVerticalScrollBarEnabled(false);
        final int padding = (int) (8 * ImeThemeActivity.density);
        gridView.setPadding(padding, padding, padding, padding);
        gridView.setBackgroundColor(0xFFDDDDDF);
        gridView.setCacheColorHint(0xFFDDDDDF);
        adapter = new LocalThemeAdapter(getContext(), this);
        gridView.setAdapter(adapter);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        addView(gridView, layoutParams);
    }

    /**
     * Handles the preview's buttons. The theme is read from detailLayout's tag, and nothing
     * happens if the layout or the tag is missing.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (detailLayout == null) {
            return;
        }

        final ThemeEntry theme = (ThemeEntry) detailLayout.getTag();
        if (theme == null) {
            return;
        }

        switch (which) {
        // BUTTON3 is the neutral button, which showPreview sets to share for kind 4 skins.
        case DialogInterface.BUTTON3:
            shareSkin(theme.kind, false, theme.filePath);
            break;
        case DialogInterface.BUTTON2:
            showUninstallDialog(theme);
            break;
        // BUTTON1 is the positive button. sizeClass 2 entries get their description set to a
        // uriTable prefix plus the token and are downloaded; all others are installed.
        case DialogInterface.BUTTON1:
            if (theme.sizeClass == 2) {
                theme.description = ResourceStrings2.uriTable[29] + theme.token;
                downloadRes(theme, false);
            } else {
                installRes(theme, false);
            }
            break;
        default:
            break;
        }
    }

    public void onClick(View v) {
        if (pendingId >= 0) {
            return;
        }

        // The id is the theme's index. Storing it first makes repeated taps return early until the
        // dialog is dismissed.
        pendingId = Integer.valueOf(v.getId());
        showPreview(ThemeManager.getThemeAt(pendingId));
    }

    public void showPreview(final ThemeEntry entry) {
        if (entry == null) {
            return;
        }

        if (previewDialog != null) {
            dismissPreview();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        Bitmap bitmap = null;
        // Entries without a basePath get a bundled image for the detail view; all others pass
        // null.
        if (entry.basePath == null) {
            bitmap = BitmapFactory.decodeResource(getContext().getResources(),
                    R.drawable.button_bubble_down_arrow_sent_background);
        }

        builder.setView(getDetailView(entry, bitmap));
        builder.setNeutralButton(R.string.common_button_close, null);

        // Positive label: download for sizeClass 2, the uninstall title when the entry is the
        // current skin, and use otherwise.
        builder.setPositiveButton(
                entry.sizeClass == 2 ? R.string.button_title_download
                        : entry.filePath
                                .equals(((ImeThemeActivity) getContext()).skinPath) ? R.string.button_title_uninstall
                                : R.string.button_title_use, this);
        // Setting the neutral button again replaces the close button, so kind 4 skins get share in
        // that slot.
        if (entry.kind == 4) {
            builder.setNeutralButton(R.string.button_title_share, this);
        }
        builder.setNegativeButton(R.string.skin_btn_uninstall, this);

        previewDialog = builder.create();
        previewDialog.setCanceledOnTouchOutside(true);
        previewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                pendingId = -1;
            }

        });

        // The width is set after show; at density 1.5 the dialog is 450 px wide.
        if (!previewDialog.isShowing()) {
            previewDialog.show();
            Window window = previewDialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) (300 * ImeThemeActivity.density);
            window.setAttributes(params);
        }
    }

    public final void update() {
        super.update();

        // Clears the adapter, then re-reads the column count so that grid and adapter agree before
        // the refresh.
        adapter.clean();
        final int columnCount = getColumnNum();
        gridView.setNumColumns(columnCount);
        adapter.setColumnCount(columnCount);
        adapter.notifyDataSetChanged();
    }

}
