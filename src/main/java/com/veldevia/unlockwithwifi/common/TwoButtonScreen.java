package com.veldevia.unlockwithwifi.common;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * This activity displays a message and has two buttons: a cancel button
 * and a next button. The message shown depends on the mode, for example:
 * <ol>
 * <li>MODE_BLANK_PASSWORD - the device password was disabled; the next
 * button takes the user to Preferences.
 * <li>MODE_LOCK_TYPE_CHANGED - similar to MODE_BLANK_PASSWORD, for a changed
 * device lock type.
 * <li>MODE_PASSWORD_CONSTRICTED - some installed software imposes a minimum
 * password length. If a refund is possible, the next button opens the market
 * page; otherwise it goes to the AddNetwork activity.
 * <li>MODE_WELCOME - the welcome message. If encryption is detected, the next
 * screen is the encryption warning; if a minimum password length is set, the
 * next screen is the password constriction warning; otherwise the next screen
 * is DeviceAdminIntro or AddNetwork.
 * </ol>
 */
public class TwoButtonScreen extends UWWActivity {

    public static String EXTRA_MODE = "mode";

    /**
     * Values are sent as the int extra EXTRA_MODE; an unknown value shows the "Unknown Mode" error
     * screen.
     */
    public static int MODE_BLANK_PASSWORD = 1;
    public static int MODE_LOCK_TYPE_CHANGED = 2;
    public static int MODE_PASSWORD_CONSTRICTED = 3;
    public static int MODE_WELCOME = 4;
    public static int MODE_DEVICE_ADMIN_OUTRO_ICS = 5;
    public static int MODE_ENCRYPTION_ENABLED = 6;
    public static int MODE_FACE_UNLOCK_WARNING = 7;
    public static int MODE_UPGRADE = 8;

    /**
     * Used when the intent carries no extras, so a bare launch shows the blank-password message.
     */
    protected static int MODE_DEFAULT = MODE_BLANK_PASSWORD;

    protected int mode;
    protected Intent nextIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logV("onCreate()");
        setContentView(R.layout.two_button_screen);

        // Read once in onCreate; showMessage rebuilds the screen from it on every resume.
        this.mode = getExtra(EXTRA_MODE, MODE_DEFAULT);

        setupBtn(R.id.btn_cancel);
        setupBtn(R.id.btn_next);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The message and nextIntent are rebuilt on each resume, so checks such as the refund
        // window and the encryption state use current values.
        showMessage();
    }

    @Override
    public void onClick(View v) {
        // Runs before either button's action, so the welcome checkbox state is saved for both skip
        // and next.
        handleCheckbox();
        if (v.getId() == R.id.btn_cancel) {
            if (mode == MODE_UPGRADE) {
                logEvent("Upgrade.NotNow");
            }
            finish();
            
        } else if (v.getId() == R.id.btn_next) {
            if (mode == MODE_UPGRADE) {
                logEvent("Upgrade.Buy");
            }
            // nextIntent is null for modes that set none, such as the error screen or a disabled
            // next button; the screen then just closes.
            if (nextIntent != null) startActivity(nextIntent);
            finish();
        }
    }

    @SuppressLint("NewApi")
    protected void showMessage() {
        TextView title = ((TextView) findViewById(R.id.title));
        TextView msg = ((TextView) findViewById(R.id.message));
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        Button btnNext = (Button) findViewById(R.id.btn_next);

        if (mode == MODE_BLANK_PASSWORD) {
            title.setText(R.string.device_admin_disabled);
            msg.setText(R.string.blank_password_explanation);
            nextIntent = new Intent(this, Preferences.class);
            // The same mode is set for both device-admin-disabled messages.
            nextIntent.putExtra(Preferences.EXTRA_MODE, Preferences.MODE_ENABLE_DEVICE_ADMIN);

        } else if (mode == MODE_LOCK_TYPE_CHANGED) {
            title.setText(R.string.device_admin_disabled);
            msg.setText(R.string.lock_type_changed_explanation);
            nextIntent = new Intent(this, Preferences.class);
            nextIntent.putExtra(Preferences.EXTRA_MODE, Preferences.MODE_ENABLE_DEVICE_ADMIN);

        } else if (mode == MODE_PASSWORD_CONSTRICTED) {
            title.setText(R.string.warning);
            String msgText = getString(R.string.password_restricted);
            // The app names are HTML-escaped because the whole message is later parsed with
            // Html.fromHtml.
            String restrictiveApps = Utils.getAppsRestrictingPassword(getApplicationContext());
            if (restrictiveApps.length() > 0) {
                msgText += " " + getString(R.string.password_restricted_app) + "\n\n" + TextUtils.htmlEncode(restrictiveApps);

            }
            if (Utils.isRefundPossible(getApplicationContext())) {
                nextIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.veldevia.unlockwithwifi"));
                msgText += " " + getString(R.string.refund_possible);
                btnNext.setText(R.string.refund_button);
            } else {
                // next intent is for add another network
                nextIntent = new Intent(this, AddNetwork.class);
            }
            // Newlines become <br/> because Html.fromHtml would otherwise collapse them into
            // spaces.
            msg.setText(Html.fromHtml(msgText.replace("\n", "<br/>")));

        } else if (mode == MODE_ENCRYPTION_ENABLED) {
            title.setText(R.string.warning);
            String msgText = getString(R.string.encryption_enabled);
            if (Utils.isRefundPossible(getApplicationContext())) {
                nextIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.veldevia.unlockwithwifi"));
                msgText += " " + getString(R.string.refund_possible);
                btnNext.setText(R.string.refund_button);
            } else {
                // disable the next button
                btnNext.setEnabled(false);
            }
            msg.setText(Html.fromHtml(msgText.replace("\n", "<br/>")));

        } else if (mode == MODE_FACE_UNLOCK_WARNING) {
            title.setText(R.string.warning);
            String msgText = getString(R.string.face_unlock_detected);
            msgText += " " + getString(R.string.face_unlock_warning);
            if (Utils.isRefundPossible(getApplicationContext())) {
                nextIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.veldevia.unlockwithwifi"));
                msgText += " " + getString(R.string.refund_possible);
                btnNext.setText(R.string.refund_button);
            } else {
                // disable the next button
                btnNext.setEnabled(false);
            }
            msg.setText(Html.fromHtml(msgText.replace("\n", "<br/>")));

        } else if (mode == MODE_UPGRADE) {
            // Logged on every resume, not just on the first display.
            logEvent("Upgrade.Activity");
            title.setText(R.string.trial_ended);
            String msgText = getString(R.string.upgrade_pitch);
            nextIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.veldevia.unlockwithwifi"));
            btnNext.setText(R.string.upgrade_button);
            btnCancel.setText(R.string.not_now);

            msg.setText(Html.fromHtml(msgText.replace("\n", "<br/>")));

        } else if (mode == MODE_WELCOME) {
            title.setText(R.string.welcome);
            // Only the welcome title's color is changed here.
            title.setTextColor(Color.BLACK);
            if (Utils.shouldForceDeviceAdmin()) {
                msg.setText(R.string.welcome_message_ics);
            } else {
                msg.setText(R.string.welcome_message);
            }
            btnCancel.setText(R.string.skip);

            // show the "don't show again" checkbox
            CheckBox cbox = (CheckBox) findViewById(R.id.cbox_dont_show_again);
            cbox.setVisibility(View.VISIBLE);

            // Encryption is checked first, so the encryption warning wins over a password-length
            // warning.
            if (Utils.isEncryptionEnabled(getApplicationContext())) {
                nextIntent = new Intent(this, TwoButtonScreen.class);
                nextIntent.putExtra(TwoButtonScreen.EXTRA_MODE, TwoButtonScreen.MODE_ENCRYPTION_ENABLED);

            } else {
                int minLength = 0;
                // The device policy service exists only after Eclair MR1; on older releases
                // minLength stays 0.
                if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                    DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                    // A null admin asks for the combined minimum over all active admins.
                    minLength = dpm.getPasswordMinimumLength(null);
                }
                if (minLength <= 0) {
                    if (Utils.shouldForceDeviceAdmin()) {
                        // Device admin is required here, so the skip button is
                        // disabled and the user goes through the device admin screen.
                        nextIntent = new Intent(this, DeviceAdminIntro.class);
                        nextIntent.putExtra(DeviceAdminIntro.EXTRA_MODE, DeviceAdminIntro.MODE_ICS);
                        // Skip is turned off so the device admin step cannot be bypassed.
                        btnCancel.setEnabled(false);
                    } else {
                        // next intent is for add another network
                        nextIntent = new Intent(this, AddNetwork.class);
                    }

                } else {
                    // has password constriction
                    nextIntent = new Intent(this, TwoButtonScreen.class);
                    nextIntent.putExtra(TwoButtonScreen.EXTRA_MODE, TwoButtonScreen.MODE_PASSWORD_CONSTRICTED);
                }
            }

        } else {
            title.setText(R.string.error);
            msg.setText("Unknown Mode");
            btnNext.setText(android.R.string.ok);
        }
    }

    private void handleCheckbox() {
        // The checkbox is shown only in the welcome mode, so other modes leave the preference
        // untouched.
        if (this.mode == MODE_WELCOME) {
            CheckBox cbox = (CheckBox) findViewById(R.id.cbox_dont_show_again);
            HiddenPrefs hidden = new HiddenPrefs(getApplicationContext());
            // Checked means "don't show again", so the flag is stored inverted.
            if (cbox.isChecked()) {
                hidden.setShowWelcome(false);
            } else {
                hidden.setShowWelcome(true);
            }
        }
    }
}
