package com.veldevia.unlockwithwifi.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.apsalar.sdk.Apsalar;

/**
 * Base class used by most of Unlock With WiFi's activities which
 * provides some commonly-used helper methods as well as top-level, app-wide
 * constants.
 */
public abstract class UWWActivity extends Activity implements View.OnClickListener {

    // Application-Wide Constants

    public static final String TAG = "UnlockWithWiFi";

    protected static final int COLOR_BLUE = 0xFF36BEFD;
    protected static final int COLOR_GREY = 0xFFEEEEEE;

    public static final boolean IS_FREE = false;

    // Vendor and analytics constants
    protected static final AppVendor APP_VENDOR =
            UWWActivity.AppVendor.GOOGLE;
    /**
     * True only for the GETJAR vendor; the AMAZON test is redundant with that equality.
     */
    protected static final boolean USE_ANALYTICS =
            APP_VENDOR != AppVendor.AMAZON
                    && APP_VENDOR == AppVendor.GETJAR;

    public static final boolean VERBOSE =
            APP_VENDOR != AppVendor.AMAZON;

    protected final static int DIALOG_GENERIC = 1;

    private String dialogText;

    /**
     * Registers this activity as click listener of the view with the given
     * id via {@link #setListener(int)}, then tints its background with
     * {@link #COLOR_BLUE}.
     *
     * @param id
     * @return the view found by {@link #findViewById(int)} or null if not found
     */
    protected Button setupBtn(int id) {
        // A missing view returns null, and makeBlue only logs in that case.
        Button btn = (Button) setListener(id);
        makeBlue(btn);
        return btn;
    }

    /**
     * Searches the current activity for the given id. If found, this
     * activity is set as its click listener.
     *
     * @param id
     * @return the view found by {@link #findViewById(int)} or null if not found
     */
    protected View setListener(int id) {
        View btn = findViewById(id);
        if (btn != null) {
            btn.setOnClickListener(this);
        } else {
            logD("setListener() failed. findViewById() returned null.");
        }
        return btn;
    }

    /**
     * Tints the background of the given view with {@link #COLOR_BLUE}.
     *
     * @param v a view passed in by the caller.
     */
    protected void makeBlue(View v) {
        if (v != null) {
            // MULTIPLY tints the existing button background rather than replacing it; a view with
            // no background would throw here.
            v.getBackground().setColorFilter(COLOR_BLUE, PorterDuff.Mode.MULTIPLY);
        } else {
            logD("makeBlue() failed. View passed in is null.");
        }
    }

    /**
     * Returns the intent extra with the given name from the current intent
     * as an int.
     *
     * @param name
     * @return the named intent extra or defaultValue if there are no extras
     */
    protected int getExtra(String name, int defaultValue) {
        Bundle extras = getIntent().getExtras();
        // With extras present but no such key, defaultValue is still returned.
        return extras != null ? extras.getInt(name, defaultValue) : defaultValue;
    }

    /**
     * Returns the intent extra with the given name from the current intent
     * as a String.
     *
     * @param name
     * @return the named intent extra as a String or defaultValue if none exists
     */
    protected String getExtra(String name, String defaultValue) {
        Bundle extras = getIntent().getExtras();
        // A value stored under the name with a non-String type also ends up as defaultValue.
        String s = extras != null ? extras.getString(name) : null;
        if (s == null) {
            s = defaultValue;
        }
        return s;
    }

    protected Spanned htmlUnescape(int input) {
        return htmlUnescape(getString(input));
    }

    protected Spanned htmlUnescape(String input) {
        // Turns escaped tags back into markup so that string resources holding escaped HTML render
        // as formatted text.
        String s = input.replace("&lt;", "<").replace("&gt;", ">");
        return Html.fromHtml(s);
    }

    protected String colorText(String input, String color) {
        // input and color are inserted as they are, so input must already be HTML-escaped if it
        // holds markup characters.
        return "<font color='" + color + "'>" + input + "</font>";
    }

    // Toast Helper Methods
    protected void toast(int id) {
        toast(getString(id));
    }

    protected void toast(String s) {
        if (s != null) {
            Toast.makeText(UWWActivity.this, s, Toast.LENGTH_LONG).show();
            logD(s);
        }
    }

    // Logging Helper Methods
    public static void logI(String s) {
        if (s != null) Log.i(TAG, s);
    }

    public static void logD(String s) {
        if (s != null) Log.d(TAG, s);
    }

    public static void logW(String s) {
        if (s != null) Log.w(TAG, s);
    }

    public static void logE(String s) {
        if (s != null) Log.e(TAG, s);
    }

    public void logV(String s) {
        // The class name prefix uses the runtime subclass, so log lines name the concrete
        // activity.
        if (Main.getVerbose() && s != null) {
            Log.v(TAG, getClass().getSimpleName() + "." + s);
        }
    }

    public static void logVStatic(String s) {
        if (Main.getVerbose() && s != null) Log.v(TAG, s);
    }

    /**
     * Wrapper around the analytics SDK (Apsalar).
     */
    public static void logEvent(String event) {
        // Any exception from the analytics call is caught and logged so event logging never stops
        // the caller.
        try {
            if (Main.getUseAnalytics()) {
                Apsalar.event(event);
            }
        } catch (Exception e) {
            // analytics failures are not critical
            logD(e.getMessage());
        }
    }

    // Dialog Helper Methods

    protected void showGenericDialog(int text) {
        // The text is stored in a field because onCreateDialog takes only the dialog id.
        this.dialogText = getString(text);
        showDialog(DIALOG_GENERIC);
    }

    protected void showGenericDialog(String text) {
        this.dialogText = text;
        showDialog(DIALOG_GENERIC);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GENERIC:
                dialog = showGenericDialog();
                break;
            default:
                dialog = null;
        }
        return dialog;

    }

    /**
     * Displays a basic dialog with a message and "OK" button. (This is
     * used by onCreateDialog(int) for DIALOG_GENERIC.)
     *
     * @return the generic dialog that's been created
     */
    private Dialog showGenericDialog() {

        View view = getLayoutInflater().inflate(R.layout.dialog, null, false);
        TextView text = (TextView) view.findViewById(R.id.message);
        text.setText(this.dialogText);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(android.R.drawable.ic_dialog_info).setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is removed rather than dismissed so the next showDialog call
                        // rebuilds it with the current dialogText.
                        removeDialog(DIALOG_GENERIC);
                    }
                });

        builder.create();
        // show() returns the dialog already displayed; the earlier create() result is discarded.
        return builder.show();
    }

    /**
     * The vendor distributing this build of Unlock With WiFi.
     */
    public enum AppVendor {
        GOOGLE,
        GETJAR,
        AMAZON,
        SAMSUNG,
        UNKNOWN,
        UNREADABLE
    }
}
