/*
 * Builds one row per printer setting from PrinterConfigHelper and keeps each row's edit field next
 * to its setting in rows, so saving can read the typed values back in the same order. Saving
 * checks all rows first and only then writes the values into the helper and persists them. The
 * test-page and reset buttons start jobs on TSPLPrintHelper, whose PrintStatusEvents come back
 * over EventBus to onPrintStatusEvent. The activity is subscribed only between onResume and
 * onPause, so status events posted while it is paused never reach it.
 */
package com.cyraria.oneapp.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.events.PrintStatusEvent;
import com.cyraria.oneapp.util.PrinterConfigHelper;
import com.cyraria.oneapp.util.TSPLPrintHelper;
import com.cyraria.oneappx.components.ComponentHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The printer settings of this device, opened from the main menu.
 *
 * It lists the settings kept by {@link PrinterConfigHelper} (with their defaults, such as the
 * line width of text mode printers) for editing and saves them in the preference store, prints a
 * test page, and resets the printer (deletes the fonts and logos stored on it, so the next slip
 * downloads them again). While the printer works, the {@link PrintStatusEvent}s of the job are
 * shown over the page.
 */
public class PrinterSettingsActivity extends BaseActivity {

    private static Logger logger = LoggerFactory.getLogger(PrinterSettingsActivity.class);

    /**
     * Holds the configuration that saveSettings updates with setConfig before saveConfig writes it
     * out.
     */
    private PrinterConfigHelper configHelper;
    private TSPLPrintHelper printHelper;

    private LinearLayout settingsList;
    private FrameLayout printProgressFrame;
    private TextView printProgressMessage;

    /**
     * The setting shown in each row, with the field holding its value.
     */
    private final List<SettingRow> rows = new ArrayList<>();

    /**
     * True while a reset runs, so its end is told apart from the end of a test page.
     */
    private boolean resetRunning = false;

    /**
     * saveSettings writes the trimmed text of value into item and hands item back to configHelper
     * under item.name.
     */
    private static class SettingRow {
        final PrinterConfigHelper.ConfigListItem item;
        final EditText value;

        SettingRow(PrinterConfigHelper.ConfigListItem item, EditText value) {
            this.item = item;
            this.value = value;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_settings);

        Button backButton = findViewById(R.id.backButton);
        ImageView btn_redrose = findViewById(R.id.btn_redrose);
        Button saveButton = findViewById(R.id.saveSettingsButton);
        Button printTestPageButton = findViewById(R.id.printTestPageButton);
        Button resetPrinterButton = findViewById(R.id.resetPrinterButton);
        settingsList = findViewById(R.id.settingsList);
        printProgressFrame = findViewById(R.id.printProgressFrame);
        printProgressMessage = findViewById(R.id.printProgressMessage);

        configHelper = new PrinterConfigHelper(getApp());
        printHelper = new TSPLPrintHelper(this, getApp());

        // Filled before any listener is set, so rows already holds every setting when Save can
        // first be clicked.
        showSettings();

        backButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                onBackPressed();
            }
        });

        btn_redrose.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                displaySupportRequestDialog();
            }
        });

        saveButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                saveSettings();
            }
        });

        printTestPageButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                // Cleared here because a reset whose end event came while the activity was paused
                // would leave the flag set. This test page's end would then show the reset
                // message.
                resetRunning = false;
                // The frame only appears on MAIN_OPERATION_STARTED, so the message is reset first.
                // Otherwise text left from the previous job, such as the taking-longer notice,
                // would show again.
                printProgressMessage.setText(R.string.processing);
                printHelper.printTestPage();
            }
        });

        resetPrinterButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
            @Override
            public void internalOnClick(View v) {
                // Set before the reset starts, so the flag is already true when its
                // MAIN_OPERATION_FINISHED event is handled.
                resetRunning = true;
                printProgressMessage.setText(R.string.processing);
                printHelper.resetPrinterSettings();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; registering again without unregistering would
        // make EventBus throw.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * One row per setting, sorted by name, each with its name, the allowed range and the value.
     */
    private void showSettings() {
        // Clearing both the views and rows lets the list be rebuilt without duplicate rows or
        // stale field references.
        settingsList.removeAllViews();
        rows.clear();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (PrinterConfigHelper.ConfigListItem item : configHelper.generateSortedConfigList()) {
            View row = inflater.inflate(R.layout.item_printer_setting, settingsList, false);
            TextView name = row.findViewById(R.id.settingName);
            EditText value = row.findViewById(R.id.settingValue);

            // Each bound goes through range, so a setting with bounds 0.0 and 30.0 reads "0" and
            // "30" in its label.
            name.setText(getString(R.string.sales_printer_settings_item, readableName(item.name), range(item.minCap), range(item.maxCap)));
            // Numeric settings get a decimal number keyboard. Without the signed flag it offers no
            // minus sign.
            value.setInputType(item.type == PrinterConfigHelper.ConfigListItem.ConfigType.NUMBER
                    ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    : InputType.TYPE_CLASS_TEXT);
            value.setText(item.value);

            settingsList.addView(row);
            rows.add(new SettingRow(item, value));
        }
    }

    /**
     * Checks every value against its setting's bounds; all are saved only when all are valid.
     */
    private void saveSettings() {
        // Validation pass only: the first invalid row shows a dialog with its name and range and
        // returns. So one bad value keeps every row unsaved.
        for (SettingRow row : rows) {
            String value = row.value.getText().toString().trim();
            if (!row.item.isInputValidForThisItem(value)) {
                DialogHelper.showFailDialog(this, getString(R.string.dialog_title_generic_error),
                        getString(R.string.sales_printer_settings_invalid_value, readableName(row.item.name), range(row.item.minCap), range(row.item.maxCap)));
                return;
            }
        }

        // Write pass. It trims again so each stored value is exactly the text that passed
        // validation.
        for (SettingRow row : rows) {
            row.item.value = row.value.getText().toString().trim();
            configHelper.setConfig(row.item.name, row.item);
        }
        try {
            configHelper.saveConfig(getApp());
            DialogHelper.showMessageDialog(this, getString(R.string.printer_settings), getString(R.string.sales_printer_settings_saved));
        } catch (Exception e) {
            logger.error("Printer settings could not be saved", e);
            // String.valueOf turns an exception without a message into the text "null" rather than
            // failing.
            DialogHelper.showFailDialog(this, getString(R.string.dialog_title_generic_error), String.valueOf(e.getMessage()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrintStatusEvent(PrintStatusEvent event) {
        // Each event either toggles the progress overlay or changes its message. States not listed
        // here are ignored.
        switch (event.state) {
            case PrintStatusEvent.MAIN_OPERATION_STARTED:
                printProgressFrame.setVisibility(View.VISIBLE);
                break;
            case PrintStatusEvent.PRINTING_TAKING_LONGER:
                printProgressMessage.setText(R.string.sales_printer_settings_taking_longer);
                break;
            case PrintStatusEvent.FONT_UPLOAD_STARTED:
                printProgressMessage.setText(R.string.sales_printer_settings_uploading_font);
                break;
            case PrintStatusEvent.LOGO_UPLOAD_STARTED:
                printProgressMessage.setText(R.string.sales_printer_settings_uploading_logo);
                break;
            case PrintStatusEvent.PRINTING_STARTED:
                printProgressMessage.setText(R.string.sales_ui_printing);
                break;
            // A test page and a reset both end here. Only a reset, marked by resetRunning, gets a
            // completion dialog.
            case PrintStatusEvent.MAIN_OPERATION_FINISHED:
                printProgressFrame.setVisibility(View.GONE);
                if (resetRunning) {
                    resetRunning = false;
                    DialogHelper.showMessageDialog(this, getString(R.string.printer_settings), getString(R.string.sales_printer_settings_reset_done));
                }
                break;
            case PrintStatusEvent.MAIN_OPERATION_FAILED:
                printProgressFrame.setVisibility(View.GONE);
                // Cleared so a later test page's end is not taken for a reset's end.
                resetRunning = false;
                DialogHelper.showFailDialog(this, getString(R.string.dialog_title_generic_error), failureText(event));
                break;
            case PrintStatusEvent.NO_DEVICE_FOUND:
                // the printer has shown the reason already, unless the client silenced it
                printProgressFrame.setVisibility(View.GONE);
                resetRunning = false;
                break;
            default:
                break;
        }
    }

    /**
     * Picks the most specific failure text. A failed event with status bytes is decoded by
     * PrinterStatus, otherwise a non-blank message is used, otherwise a generic retry-manually
     * text.
     */
    private String failureText(PrintStatusEvent event) {
        if (event.isFail && event.statusBytes != null) {
            return getString(R.string.sales_printer_settings_failed, new TSPLPrintHelper.PrinterStatus(event.statusBytes).toString());
        }
        if (StringUtils.isNotBlank(event.message)) {
            return getString(R.string.sales_printer_settings_failed, event.message);
        }
        return getString(R.string.printer_error_printing_failed_retry_manually);
    }

    /**
     * TEXT_MODE_MAX_LINE_SIZE shows as "Text mode max line size".
     */
    private static String readableName(String name) {
        // Guards charAt(0) below, which would throw on an empty string.
        if (StringUtils.isBlank(name)) {
            return "";
        }
        // Underscores become spaces before trimming, so "_PAPER_GAP_" becomes "paper gap" and is
        // shown as "Paper gap".
        String words = name.replace('_', ' ').trim().toLowerCase(Locale.US);
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    /**
     * 30.0 shows as 30.
     */
    private static String range(double bound) {
        // Math.rint equals the bound only for whole numbers: 30.0 gives "30", while 2.5 has rint
        // 2.0 and stays "2.5".
        return bound == Math.rint(bound) ? Long.toString((long) bound) : Double.toString(bound);
    }
}
