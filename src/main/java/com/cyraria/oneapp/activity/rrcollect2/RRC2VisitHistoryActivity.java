/*
 * Lists filled visit forms in a date-filtered grid, with counts of all forms and of forms in the
 * selected range, and lets the user open, start or delete visits. The base history activity drives
 * the screen: it asks this subclass for column headers, the statistics layout and its values, and
 * rows through bindData for a start and end date. Each row's header object is stored as the row
 * view's tag so the delete handlers can read it back later. Pending form tasks are processed once,
 * as the screen is created.
 */
package com.cyraria.oneapp.activity.rrcollect2;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyraria.oneapp.activity.BaseActivity;
import com.cyraria.oneapp.activity.BaseHistoryActivityWithGridLayout;
import com.cyraria.oneapp.components.DataGridController;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.user.RRC2FormInstanceRepository;
import com.cyraria.oneapp.entities.Right;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import me.grantland.widget.AutofitTextView;

import org.apache.commons.lang3.StringUtils;

public class RRC2VisitHistoryActivity extends BaseHistoryActivityWithGridLayout {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass setup runs first, so getApp() and the dialogs below have a fully created
        // activity to use.
        super.onCreate(savedInstanceState);

        try {
            // If processing fails, the warning is shown and the screen stays open with whatever
            // data is already stored.
            RRC2FormInstanceRepository.processPendingFormTasks(getApp().getDb());
        } catch (UIException e) {
            DialogHelper.showWarningDialog(thiz(),
                    getString(R.string.dialog_title_warning),
                    e.getMessage());
        }
    }

    @Override
    protected String getNewActionButtonText() {
        return getString(R.string.button_new_visit);
    }

    @Override
    protected List<DataGridController.HeaderDef> createHeaderDefs() {
        // Column order must match the textViews indexes written in the row binder below: 0 is the
        // row number, 1 the name, 2 the form, 3 the time and 4 the sync status. The last column
        // has no text written by this class.
        List<DataGridController.HeaderDef> result = new ArrayList<>();
        result.add(new DataGridController.HeaderDef("#", 50f));
        result.add(new DataGridController.HeaderDef(getString(R.string.beneficiary_name).toUpperCase(), 200f));
        result.add(new DataGridController.HeaderDef(getString(R.string.header_visited_for).toUpperCase(), 150f));
        result.add(new DataGridController.HeaderDef(getString(R.string.header_visit_time).toUpperCase(), 150f));
        result.add(new DataGridController.HeaderDef(getString(R.string.sync_status).toUpperCase(), 120f));
        result.add(new DataGridController.HeaderDef(getString(R.string.actions).toUpperCase(), 120f));
        return result;
    }

    @Override
    protected void onNewActionPressed() {
        // Starting a new visit requires the RRCollect2 data viewer right. Without it, the user
        // only gets an error dialog and no activity is opened.
        if (!getApp().getLoginInfo().hasAnyRight(getApp(), Right.valueOf(Right.ONEAPP_RRCOLLECT2_DATA_VIEWER))) {
            DialogHelper.showWarningDialog(this,
                    getString(R.string.dialog_title_generic_error),
                    getString(R.string.utility_dialog_rrcollect2_data_viewer_right_required));
        } else {
            showActivity(RRC2BeneficiaryListActivity.class);
        }
    }

    @Override
    protected void createStatisticsSection(LinearLayout container) {
        View statisticsSection = LayoutInflater.from(thiz())
                .inflate(R.layout.rrcollect2_visit_history_statistics_section, container, false);
        container.addView(statisticsSection);
    }

    @Override
    protected void fillStatistics(LinearLayout container, Date startDate, Date endDate) {
        TextView currentDateText = container.findViewById(R.id.statisticsCurrentDate);
        // Repeats the date label currently shown in the screen's date selector.
        currentDateText.setText(this.selectedDate.getText());

        AutofitTextView totalPeople = (AutofitTextView) container.findViewById(R.id.formCountTotal);
        // This total covers every form with no date filter, unlike the range count below.
        Long totalCount = RRC2FormInstanceRepository.countNumberOfFormsFilled(getApp().getDb());
        // A null count from the repository is shown as 0 rather than failing on unboxing.
        if (totalCount == null) {
            totalCount = 0L;
        }
        totalPeople.setText(getString(R.string.total_number_of_forms, Long.toString(totalCount)));

        AutofitTextView peopleAtDate = (AutofitTextView) container.findViewById(R.id.formCountAtDate);
        Long countAtDate = RRC2FormInstanceRepository.countNumberOfFormsFilledAtDate(getApp().getDb(), startDate, endDate);
        if (countAtDate == null) {
            countAtDate = 0L;
        }
        peopleAtDate.setText(getString(R.string.total_number_of_forms, Long.toString(countAtDate)));
    }

    @Override
    protected void onItemClicked(Cursor cursor) {
        super.onItemClicked(cursor);

        // Column 1 of the grid cursor holds the form id that is passed to showFormDetails.
        String formId = cursor.getString(1);

        try {
            // The form activity lives in whichever app module is packaged
            Class formActivityClass = null;
            try {
                // The two FormActivity classes are tried in order, and the first one found is
                // used.
                formActivityClass = Class.forName("com.cyraria.oneapp.hcms_oncho.activity.FormActivity");
            } catch (ClassNotFoundException e) {
                try {
                    formActivityClass = Class.forName("com.cyraria.oneapp.hcms_smc.activity.FormActivity");
                } catch (ClassNotFoundException ex) {
                    formActivityClass = null;
                }
            }

            Method showFormDetailsMethod = formActivityClass.getMethod("showFormDetails", BaseActivity.class, String.class);
            // The null receiver means showFormDetails is called as a static method, taking this
            // activity and the form id.
            showFormDetailsMethod.invoke(null, thiz(), formId);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Reflection failures are only printed, so a click that cannot open a form does
            // nothing visible.
            e.printStackTrace();
        }
    }

    @Override
    protected void bindData(Date start, Date end) {
        Pair<Date, Date> when = new Pair<>(start, end);

        // The cursor covers only form instances inside the start to end range passed by the base
        // class.
        Cursor cursor = RRC2FormInstanceRepository.createCursorOnFormInstances(getApp().getDb(), when);
        dataGridController.setDataBinder(cursor, new DataGridController.DataBinderAdapter() {
            @Override
            public void bindData(Context context,
                                 Cursor cursor,
                                 TextView[] textViews,
                                 LinearLayout owner) {
                RRC2FormInstanceRepository.RRC2VisitHistoryHeader current = RRC2FormInstanceRepository.readCurrentRow(cursor);

                textViews[0].setText(Objects.toString(current.rowNum));
                // Names may be blank until data has synced, so a placeholder message is shown
                // instead.
                textViews[1].setText(StringUtils.isBlank(current.fullName)
                ? getString(R.string.will_be_avilable_after_sync)
                : current.fullName);
                // The form id is looked up as a string resource name. getIdentifier returns 0 when
                // there is no match, so a form id "abc" with no string named abc is shown as "abc"
                // itself.
                int formNameResourceId = getResources().getIdentifier(current.formDefinition_formId,
                        "string", getPackageName());
                String displayFormName = (formNameResourceId == 0)
                        ? current.formDefinition_formId
                        : getString(formNameResourceId);
                textViews[2].setText(displayFormName);
                textViews[3].setText(timeUtil.mediumTime(current.formFillingEndDate));
                textViews[4].setText(current.synced
                ? getString(R.string.sync_status_synced)
                : getString(R.string.sync_status_not_synced));

                // The tag is what onDeleteClicked and canDelete cast back, so it must be set on
                // every bind.
                owner.setTag(current);
                if (current.synced) {
                    owner.setBackground(getResources().getDrawable(R.color.synced));
                } else {
                    owner.setBackground(getResources().getDrawable(R.color.unsynced));
                }
            }

            @Override
            public void onDeleteClicked(Context context,
                                        TextView[] textViews,
                                        LinearLayout owner) {

                final RRC2FormInstanceRepository.RRC2VisitHistoryHeader rowData = (RRC2FormInstanceRepository.RRC2VisitHistoryHeader) owner.getTag();
                try {
                    // This check throws UIException when the form cannot be deleted; the catch at
                    // the end then shows the message and no confirmation appears.
                    RRC2FormInstanceRepository.checkIfDeletable(thiz(),
                            getApp().getDb(),
                            rowData.id);

                    DialogHelper.showMessageDialog(thiz(),
                            getString(R.string.utility_dialog_title_are_you_sure),
                            getString(R.string.do_you_approve_deletion_of_data,
                                    rowData.getDisplayName()),
                            new DialogHelper.OnDialogButtonClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // Deletion happens only after the user confirms in the
                                        // dialog.
                                        RRC2FormInstanceRepository.deleteFormInstance(thiz(), getApp().getDb(), rowData.id);
                                    } catch (UIException e) {
                                        Utils.displayErrorMessage(thiz(), e.getMessage());
                                    }
                                    // The grid is re-bound whether or not the delete succeeded, so
                                    // it always reflects what the database now holds.
                                    internalBindData();
                                }
                            },
                            new DialogHelper.OnDialogButtonClickListener());
                } catch (UIException uie) {
                    Utils.displayErrorMessage(thiz(), uie.getMessage());
                }
            }

            @Override
            public boolean canDelete(Context context, TextView[] textViews, LinearLayout owner) {
                final RRC2FormInstanceRepository.RRC2VisitHistoryHeader rowData = (RRC2FormInstanceRepository.RRC2VisitHistoryHeader) owner.getTag();
                // Only rows that are neither processed nor synced can be deleted. A row that is
                // synced but not processed still returns false.
                return !rowData.processed && !rowData.synced;
            }
        }, true);
    }
}
