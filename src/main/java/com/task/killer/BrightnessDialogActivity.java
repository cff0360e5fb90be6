/*
 * Shows a dialog for adjusting screen brightness. Slider and checkbox changes take effect live
 * through SystemManager while the dialog is open. On open, the current level and mode are read and
 * the level is mapped onto the bar. OK saves a brightness value and keeps the live changes. Cancel
 * puts the level and mode captured at open back in place. Every button and the dialog's cancel
 * listener finish the activity, so it lives only as long as the dialog.
 */
package com.task.killer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.taldatec.task.killer.R;
import com.task.killer.manage.SystemManager;

public class BrightnessDialogActivity extends Activity {
    /**
     * Tracks the auto-brightness checkbox; the OK button reads it to choose which brightness value
     * to save.
     */
    private boolean mAutomaticAvailable;
    /**
     * Last brightness applied from the slider, on the 30..255 brightness scale rather than the
     * bar's 0..225 progress scale.
     */
    private int mCurrentBrightness = 0;
    /**
     * Mode and level captured when the dialog opens, so that Cancel can restore both.
     */
    private int mOldAutomatic;
    private int mOldBrightness;

    protected void onCreate(Bundle savedInstanceState) {
        showBrightnessSettingDialog();
        super.onCreate(savedInstanceState);
    }

    private void showBrightnessSettingDialog() {
        final SystemManager systemManager = SystemManager.getInstance(getBaseContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View brightnessView = getLayoutInflater().inflate(R.layout.brightness_view, null);
        final SeekBar brightnessBar = (SeekBar) brightnessView.findViewById(R.id.brightness_bar);
        // The bar covers brightness 30..255, so progress is offset by the minimum of 30.
        brightnessBar.setMax(DashboardActivity.MAXIMUM_BACKLIGHT - DashboardActivity.MINIMUM_BACKLIGHT);
        int brightness = systemManager.getScreenBrightness();
        // A level below the minimum is clamped. For example, a reading of 20 gives progress -10,
        // which becomes 0, and both the saved old level and the current level become 30. Cancel
        // then restores 30, not 20.
        int progress = brightness - DashboardActivity.MINIMUM_BACKLIGHT;
        if (progress < 0) {
            progress = 0;
            this.mOldBrightness = DashboardActivity.MINIMUM_BACKLIGHT;
            this.mCurrentBrightness = DashboardActivity.MINIMUM_BACKLIGHT;
        } else {
            this.mOldBrightness = brightness;
            this.mCurrentBrightness = brightness;
        }
        // The seek bar listener is not attached yet, so this first setProgress applies no
        // brightness.
        brightnessBar.setProgress(progress);
        CheckBox autoBrightness = (CheckBox) brightnessView.findViewById(R.id.auto_brightness);
        this.mOldAutomatic = systemManager.getBrightnessMode();
        this.mAutomaticAvailable = systemManager.isAutoBrightness();
        autoBrightness.setChecked(this.mAutomaticAvailable);
        // In automatic mode the system picks the level, so the manual slider is hidden.
        if (this.mAutomaticAvailable) {
            brightnessBar.setVisibility(View.GONE);
        } else {
            brightnessBar.setVisibility(View.VISIBLE);
        }

        // Toggling switches the system mode at once, then reads the resulting level back to resync
        // the bar.
        autoBrightness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BrightnessDialogActivity.this.mAutomaticAvailable = isChecked;
                SystemManager systemManager = SystemManager.getInstance(BrightnessDialogActivity.this.getBaseContext());
                if (isChecked) {
                    brightnessBar.setVisibility(View.GONE);
                    systemManager.startAutoBrightness();
                    int progress = systemManager.getScreenBrightness() - DashboardActivity.MINIMUM_BACKLIGHT;
                    if (progress < 0) {
                        progress = 0;
                    }
                    // The listener does not check fromUser, so when this setProgress changes the
                    // value it fires onProgressChanged, which also updates mCurrentBrightness and
                    // applies that level.
                    brightnessBar.setProgress(progress);
                    return;
                }

                brightnessBar.setVisibility(View.VISIBLE);
                systemManager.stopAutoBrightness();
                int progress = systemManager.getScreenBrightness() - DashboardActivity.MINIMUM_BACKLIGHT;
                if (progress < 0) {
                    progress = 0;
                }
                brightnessBar.setProgress(progress);
            }
        });
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Converts progress back to a brightness level and applies it immediately. For
            // example, progress 100 gives 130.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                BrightnessDialogActivity.this.mCurrentBrightness = progress + DashboardActivity.MINIMUM_BACKLIGHT;
                SystemManager systemManager = SystemManager.getInstance(BrightnessDialogActivity.this.getBaseContext());
                systemManager.setBrightness(BrightnessDialogActivity.this, BrightnessDialogActivity.this.mCurrentBrightness);
            }
        });
        builder.setTitle(R.string.brightness);
        builder.setView(brightnessView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SystemManager systemManager = SystemManager.getInstance(BrightnessDialogActivity.this.getBaseContext());
                // In automatic mode the level the system currently reports is saved; in manual
                // mode the last slider value is saved.
                if (BrightnessDialogActivity.this.mAutomaticAvailable) {
                    systemManager.saveBrightness(systemManager.getScreenBrightness());
                } else {
                    systemManager.saveBrightness(BrightnessDialogActivity.this.mCurrentBrightness);
                }
                BrightnessDialogActivity.this.finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Restores the level first, then persists it, then restores the original mode.
                SystemManager systemManager = SystemManager.getInstance(BrightnessDialogActivity.this.getBaseContext());
                systemManager.setBrightness(BrightnessDialogActivity.this, BrightnessDialogActivity.this.mOldBrightness);
                systemManager.saveBrightness(BrightnessDialogActivity.this.mOldBrightness);
                systemManager.setBrightnessMode(BrightnessDialogActivity.this.mOldAutomatic);
                BrightnessDialogActivity.this.finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Back or an outside tap only finishes the activity, so any level or mode already
                // applied live stays in effect.
                BrightnessDialogActivity.this.finish();
            }
        });
        builder.show();
    }
}
