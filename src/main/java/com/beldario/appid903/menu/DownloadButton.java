/*
 * Button that acts on one offline map according to a type string: delete, startDownload, cancel or
 * update. setType stores the type and sets the label, setMyOnClickListener binds the click
 * behavior to one map folder, and setOnMapDownload supplies the ActionHandler that gets notified.
 * setType must run before the first click, because the click handler reads the stored type.
 * Deletion renames the folder to a temporary name and removes it recursively on the UI thread.
 */
package com.beldario.appid903.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.widget.ProgressBar;

import com.beldario.appid903.R;
import com.beldario.appid903.callbacks.ActionHandler;
import com.beldario.appid903.helper.Settings;

import java.io.File;
import java.util.Random;

public class DownloadButton extends AppCompatButton {

    /**
     * Optional; each branch that notifies it checks for null first, so without it clicks only
     * delete files or do nothing.
     */
    private ActionHandler mapDownloadListener;
    private String type;
    final String logTag = "DownloadButton";

    public DownloadButton(Context context) {
        super(context);
    }

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnMapDownload(ActionHandler listener) {
        this.mapDownloadListener = listener;
    }

    /**
     * The activity hosts the confirmation dialog, and mapPath is the folder removed by the delete
     * and update actions.
     */
    public void setMyOnClickListener(final Activity activity, final File mapPath) {

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The type is read at click time, so a later setType changes what this same
                // listener does.
                if (type.equals("delete")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    final ProgressBar bar = new ProgressBar(activity);
                    bar.setVisibility(View.GONE);
                    builder.setMessage(activity.getString(R.string.map_delete_offline_map));
                    // OK shows the spinner, deletes the folder synchronously, then calls enable on
                    // the handler.
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Settings settings = new Settings();
                            settings.getAppId(activity);
                            bar.setVisibility(View.VISIBLE);
                            deleteMap(mapPath);

                            if (mapDownloadListener != null)
                                mapDownloadListener.enable();
                        }
                    });
                    builder.setView(bar);
                    builder.setNegativeButton(activity.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                } else if (type.equals("startDownload")) {

                    if (mapDownloadListener != null)
                        mapDownloadListener.initialize();
                } else if (type.equals("cancel")) {

                    // Cancel is reported to the handler as disable followed by enable.
                    if (mapDownloadListener != null) {
                        mapDownloadListener.disable();
                        mapDownloadListener.enable();
                    }
                } else if (type.equals("update")) {
                    // Update deletes the current folder and then restarts through initialize, but
                    // only when a handler is set; without one nothing is deleted.
                    if (mapDownloadListener != null) {
                        deleteMap(mapPath);
                        mapDownloadListener.initialize();
                    }
                }
            }
        });
    }

    /**
     * Builds a two-state background: LightBlue while pressed, the given color otherwise.
     */
    public void setBackGround(int drawableColor) {
        ColorDrawable drawableActive = new ColorDrawable(drawableColor);
        ColorDrawable drawablePressed = new ColorDrawable(getResources()
                .getColor(R.color.LightBlue));

        StateListDrawable states = new StateListDrawable();

        // Order matters: StateListDrawable uses the first matching state, so the pressed state has
        // to come before the wildcard that matches everything.
        states.addState(new int[] {android.R.attr.state_pressed}, drawablePressed);
        states.addState(StateSet.WILD_CARD, drawableActive);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            this.setBackground(states);
        else
            this.setBackgroundDrawable(states);
    }

    /**
     * Example: type cancel with progress 40 shows the cancel label followed by (40%). Any type
     * other than the three named ones, delete included, gets the remove label.
     */
    public void setType(String type, int progress, boolean mapWasDownloaded, boolean dataIsLoaded) {
        this.type = type;
        Log.d(logTag, "setType= " + type);

        // startDownload shows unpack instead of download when the map was already downloaded or
        // its data is loaded.
        if (type.equals("startDownload")) {
            if (mapWasDownloaded || dataIsLoaded) {
                this.setText(getResources().getString(R.string.unpack));
            } else {
                this.setText(getResources().getString(R.string.wiki_download));
            }
        } else if (type.equals("cancel")) {
            this.setText(getResources().getString(R.string.default_cancel) + " (" + progress  + "%)");
        } else if (type.equals("update")) {
            this.setText(getResources().getString(R.string.renew));
        } else {
            this.setText(getResources().getString(R.string.wiki_remove));
        }
    }

    /**
     * Example: /maps/offlineMap7-gh becomes /maps/_offlineMap7-gh with a random suffix from 0 to
     * 99, and that renamed folder is then deleted recursively.
     */
    public void deleteMap(File path) {
        File tmpFile = new File(path.getParent() + File.separator
        + "_" + path.getName() + (new Random().nextInt(100)));
        path.renameTo(tmpFile);
        deleteRecursive(tmpFile);
    }

    /**
     * Depth-first: children go first because File.delete removes only empty directories.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null)
            return;

        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }

        fileOrDirectory.delete();
    }
}
