/*
 * Shows one family: a header card with the household's name, location, and the primary contact's
 * gender, age and phone, then a grid with one card per member. Each member card shows the member's
 * relationship type, up to six recent form instances and a task status chip. onCreate checks the
 * data access right and reads the required family id before handing over to the base class. The
 * right flag gates the header, the form list and the grid query. onResume and form status events
 * with state 1 rebind the family forms and reload the grid. The action buttons look up a
 * FormActivity class by reflection and call its static dialog methods.
 */
package com.cyraria.oneapp.activity.rrcollect2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyraria.oneapp.activity.BaseActivity;
import com.cyraria.oneapp.activity.DynaGridActivity;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.user.BeneficiaryRepository;
import com.cyraria.oneapp.db.repository.user.RRC2FormInstanceRepository;
import com.cyraria.oneapp.db.repository.user.RRC2TaskDefinitionRepository;
import com.cyraria.oneapp.db.repository.user.RepositoryFactory;
import com.cyraria.oneapp.entities.RRC2FormInstance;
import com.cyraria.oneapp.entities.RRC2TaskStatus2;
import com.cyraria.oneapp.entities.Right;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCompact4;
import com.cyraria.oneapp.entities.pseudo.RRC2TaskDefinitionCompact2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RRC2FamilyActionsActivity extends
        DynaGridActivity<BeneficiaryCompact4, RRC2FamilyActionsActivity.FamilyMemberViewHolder> {

    /**
     * Intent extra key for the family UUID; onCreate throws IllegalArgumentException when it is
     * missing.
     */
    public final static String INTENT_DATA_FAMILY_ID = "FAMILY_ID";

    private BeneficiaryRepository beneficiaryRepository;
    private String familyUUID;
    /**
     * Set once at the start of onCreate; when false, the header is left empty, the family form
     * list is skipped and the grid gets an empty list.
     */
    private boolean hasDataAccessRight;

    /**
     * Assigned only in createHeaderSection when the right is present; bindFamilyFormViews returns
     * early in the other case, so it is never used while null.
     */
    private LinearLayout memberVisitHistory;
    private Button familyVisitButton;

    /**
     * Passes the rrc2 location capture context to the base grid activity.
     */
    public RRC2FamilyActionsActivity() {
        super(LocationHelper.LocationCaptureContext.rrc2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Missing the right shows an error dialog whose OK button finishes the activity;
        // onCreate still goes on, but no family or member data is loaded behind the dialog.
        hasDataAccessRight = getApp().getLoginInfo().hasAnyRight(getApp(), Right.valueOf(Right.ONEAPP_BENEFICIARY_BASIC_DATA_ACCESS));
        if (!hasDataAccessRight) {
            DialogHelper.displayErrorMessageWithOkButtonHandler(this,
                    getString(R.string.utility_dialog_title_generic_error),
                    getString(R.string.voucher_sales_beneficiary_data_access_right_required),
                    new DialogHelper.OnDialogButtonClickListener() {
                        @Override
                        public void onClick(View view) {
                            thiz().finish();
                        }
                    });
        }

        // grab requested extras
        familyUUID = getIntent().getStringExtra(INTENT_DATA_FAMILY_ID);
        // This check runs even after the missing-right dialog is shown, so a missing extra still
        // throws.
        if (familyUUID == null) {
            throw new IllegalArgumentException("familyUUID (INTENT_DATA_FAMILY_ID) is required!");
        }

        beneficiaryRepository = RepositoryFactory.getInstance().getBeneficiaryRepository();

        // Called last, so any overridden hook below that the base class calls during its setup
        // already sees the family id, the repository and the right flag.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void createHeaderSection(LinearLayout headerContainer) {
        // Without the right the header stays empty and familyVisitButton and memberVisitHistory
        // stay null.
        if (!hasDataAccessRight) {
            return;
        }
        View view = LayoutInflater.from(thiz()).inflate(R.layout.rrcollect2_household_details_header, headerContainer, false);
        headerContainer.addView(view);

        TextView name = view.findViewById(R.id.title);
        TextView geoHierarchy = view.findViewById(R.id.geoHierarchy);
        TextView gender = view.findViewById(R.id.hhhGender);
        TextView age = view.findViewById(R.id.hhhAge);
        TextView phoneNo = view.findViewById(R.id.hhhPhone);
        familyVisitButton = view.findViewById(R.id.visitButton);
        memberVisitHistory = view.findViewById(R.id.memberVisitHistory);

        // hide inapplicable views
        view.findViewById(R.id.taskState).setVisibility(View.GONE);
        view.findViewById(R.id.taskDetails).setVisibility(View.GONE);
        view.findViewById(R.id.hhhVisitDate).setVisibility(View.GONE);
        view.findViewById(R.id.compassButtonLayout).setVisibility(View.GONE);

        familyVisitButton.setText(getString(R.string.actions));
        view.findViewById(R.id.familyCard).setBackgroundResource(R.drawable.background_rounded_orange);

        SQLiteUserDatabaseWrapper db = getApp().getDb();
        // The family id is looked up as a beneficiary id; if nothing is found, the header keeps
        // its layout defaults and the button gets no click listener.
        BeneficiaryCompact4 bbm = beneficiaryRepository.findBeneficiaryById(db, familyUUID);

        if (bbm != null) {

            // A single beneficiary without a family has no primary contact and stands for itself.
            BeneficiaryCompact4 primaryContact = bbm.getPrimaryContactUUID() == null ? bbm : beneficiaryRepository.findBeneficiaryById(db, bbm.getPrimaryContactUUID());
            // The geo hierarchy name comes from the family record, while gender, age and phone
            // below come from the primary contact.
            String txtGH = RRC2BeneficiaryListActivity.constructShortGhDisplayName(db, bbm.getGhId());

            name.setText(bbm.getFullName());
            geoHierarchy.setText(txtGH);
            gender.setText(primaryContact.getGender() == null ? R.string.not_available :
                    primaryContact.getGender().getMessageTextResourceId());
            // A null age, for example when no birthdate is known, is shown as not available.
            Integer txtAge = BeneficiaryRepository.calculateAgeInYearsFromBirthDate(primaryContact.getBirthdate());
            age.setText(txtAge == null ? getString(R.string.not_available) : Integer.toString(txtAge));
            phoneNo.setText(StringUtils.isBlank(primaryContact.getPhoneNumberE164()) ? getString(R.string.not_available) :
                    primaryContact.getPhoneNumberE164());

            familyVisitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    RRC2TaskDefinitionRepository.findTaskStatisticsByMemberIds(db, new String[]{familyUUID});

                    // FormActivity lives in whichever module is present, so resolve it by reflection
                    try {
                        Class<?> formActivityClazz = null;
                        try {
                            formActivityClazz = Class.forName("com.cyraria.oneapp.hcms_oncho.activity.FormActivity");
                        } catch (ClassNotFoundException e) {
                            try {
                                formActivityClazz = Class.forName("com.cyraria.oneapp.hcms_smc.activity.FormActivity");
                            } catch (ClassNotFoundException ee) {
                                // dont care
                            }
                        }
                        // The dialog method is static, so invoke gets a null receiver; the family
                        // visit passes null as the task argument.
                        Method m = formActivityClazz.getMethod("showFamilyVisitActionDialog",
                                BaseActivity.class, String.class, RRC2TaskDefinitionCompact2.class);
                        m.invoke(null, RRC2FamilyActionsActivity.this, familyUUID, null);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ooops) {
                        ooops.printStackTrace();
                    }
                }
            });
        }
    }

    private void bindFamilyFormViews() {
        if (!hasDataAccessRight) {
            return;
        }
        List<RRC2FormInstance> viewModels = RRC2FormInstanceRepository.findFormsByMemberId(getApp().getDb(), familyUUID);

        createAndBindFormViews(memberVisitHistory, viewModels);
    }

    private void createAndBindFormViews(LinearLayout container, List<RRC2FormInstance> forms) {
        // Clearing first keeps repeated binds on resume, on events or on recycled rows from
        // stacking duplicate entries.
        container.removeAllViews();

        // show at most 6 forms
        for (int i = 0; i < Math.min(forms.size(), 6); i++) {
            // Only the first six entries are shown, in the order the repository returns them.
            RRC2FormInstance model = forms.get(i);
            TextView fv;
            if (model.isUploaded()) {
                fv = (TextView) LayoutInflater.from(thiz()).inflate(R.layout.rrcollect2_form_synced, container, false);
            } else {
                fv = (TextView) LayoutInflater.from(thiz()).inflate(R.layout.rrcollect2_form_pending_sync, container, false);
            }
            String txtDate = timeUtil.mediumDate(model.getFormFillingEndDate());
            // The form id is used as a string resource name; getIdentifier returns 0 when no such
            // resource exists, and the raw form id is shown instead.
            int resId = getResources().getIdentifier(model.getFormDefinition_formId(), "string", getPackageName());
            String txtForm = resId == 0 ? model.getFormDefinition_formId() : getString(resId);
            // Each entry reads as the medium-format end date, a tab, then the form label.
            fv.setText(txtDate + "\t" + txtForm);
            container.addView(fv);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means events only reach the activity while
        // it is in the foreground.
        EventBus.getDefault().register(this);

        // The family forms and the member grid are refreshed on every resume, so forms filled in
        // other screens show up on return.
        bindFamilyFormViews();

        reloadGridData(); // reload family member data
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFormStatusChange(RRC2FormStatusChangeEvent event) {
        // Only state 1 triggers a refresh; events with any other state are ignored.
        if (event.state == 1) {
            bindFamilyFormViews();
            reloadGridData(); // reload family member data
        }
    }

    @Override
    protected List<BeneficiaryCompact4> populateGridList(Context context, SQLiteUserDatabaseWrapper db) {
        // Returning an empty list instead of querying keeps member data hidden when the right is
        // missing.
        if (!hasDataAccessRight) {
            return new ArrayList<>();
        }
        // The query is capped at 1000 members.
        return beneficiaryRepository.findBeneficiariesByFamilyId(db, familyUUID, 1000);
    }

    @Override
    protected void populateGridRow(final Context context,
                                   BeneficiaryCompact4 bbm,
                                   FamilyMemberViewHolder holder,
                                   SQLiteUserDatabaseWrapper db) {
        String txtName = bbm.getFullName();

        holder.title.setText(txtName);

        holder.hhhGender.setText(bbm.getGender() == null ? R.string.not_available :
                bbm.getGender().getMessageTextResourceId());
        Integer txtAge = BeneficiaryRepository.calculateAgeInYearsFromBirthDate(bbm.getBirthdate());
        holder.hhhAge.setText(txtAge == null ? getString(R.string.not_available) : Integer.toString(txtAge));
        holder.hhhPhone.setText(StringUtils.isBlank(bbm.getPhoneNumberE164()) ? getString(R.string.not_available) :
                bbm.getPhoneNumberE164());
        String txtType;
        if (StringUtils.isEmpty(bbm.getBeneficiaryType())) {
            txtType = getString(R.string.not_available);
        } else {
            // The type is lowercased with Locale.US and prefixed, so type "CHILD" looks up the
            // string relationship_child; if no such resource exists, the raw type is shown.
            int resId = getResources().getIdentifier("relationship_" + bbm.getBeneficiaryType().toLowerCase(Locale.US),
                    "string", getPackageName());
            txtType = resId == 0 ? bbm.getBeneficiaryType() : getString(resId);
        }
        // The visit date view is reused to show the relationship type.
        holder.hhhVisitDate.setText(txtType);

        // bind form views
        List<RRC2FormInstance> formInstances = RRC2FormInstanceRepository.findFormsByMemberId(db, bbm.getId());
        createAndBindFormViews(holder.memberVisitHistory, formInstances);

        final String beneficiaryId = bbm.getId();

        // bind action views
        final RRC2TaskDefinitionRepository.RRC2TaskStatistics stats =
                RRC2TaskDefinitionRepository.findTaskStatisticsByMemberIds(getApp().getDb(),
                new String[] { beneficiaryId });

        // The visit button turns grey while this member has tasks waiting to sync, and dark green
        // otherwise.
        if (stats.numSyncPendingTasks > 0) {
            holder.visitButton.setBackground(getDrawable(R.drawable.background_rounded_grey_700));
        } else {
            holder.visitButton.setBackground(getDrawable(R.drawable.background_rounded_dark_green));
        }

        int bgRes;
        String text;
        // The chip shows the first matching state in this order: pending sync, not visited,
        // closed, cancelled. For example, 0 pending, 1 not visited and 3 closed tasks show
        // NotVisited.
        if (stats.numSyncPendingTasks > 0) {
            bgRes = R.drawable.background_rounded_orange;
            text = getString(R.string.rrc2_task_status_pending_sync);
        } else if (stats.numNotVisitedTasks > 0) {
            bgRes = RRC2TaskStatus2.NotVisited.getBgColorRes();
            text = getString(RRC2TaskStatus2.NotVisited.getMessageTextResourceId());
        } else if (stats.numClosedTasks > 0) { // aka Visited
            bgRes = RRC2TaskStatus2.Visited.getBgColorRes();
            text = getString(RRC2TaskStatus2.Visited.getMessageTextResourceId());
        } else if (stats.numCancelledTasks > 0) {
            bgRes = RRC2TaskStatus2.Cancelled.getBgColorRes();
            text = getString(RRC2TaskStatus2.Cancelled.getMessageTextResourceId());
        } else {
            // With no tasks at all, the Visited colour is used together with the no-tasks text.
            bgRes = RRC2TaskStatus2.Visited.getBgColorRes();
            text = getString(R.string.rrc2_no_tasks);
        }

        holder.taskState.setBackgroundResource(bgRes);
        holder.taskState.setText(text);


        List<RRC2TaskDefinitionCompact2> openTasks = null;
        // Open tasks are queried only when the count is positive; a null list tells the visit
        // handler that no open task exists.
        if(stats.numOpenTasks > 0) {
            openTasks = RRC2TaskDefinitionRepository.findOpenTasksByMemberIdOrderByIdDesc(getApp().getDb(), beneficiaryId);
        }

        // Final copy so the anonymous click listener can capture it.
        final List<RRC2TaskDefinitionCompact2> tasks = openTasks;

        holder.detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Class<?> formActivityClazz = null;
                    try {
                        formActivityClazz = Class.forName("com.cyraria.oneapp.hcms_oncho.activity.FormActivity");
                    } catch (ClassNotFoundException e) {
                        try {
                            formActivityClazz = Class.forName("com.cyraria.oneapp.hcms_smc.activity.FormActivity");
                        } catch (ClassNotFoundException ee) {
                            // dont care
                        }
                    }
                    // Resolved with the same oncho-then-smc lookup as the other buttons; the
                    // details dialog takes only the activity and the member id.
                    Method m = formActivityClazz.getMethod("showMemberDetailsActionDialog",
                            BaseActivity.class, String.class);
                    m.invoke(null, thiz(), beneficiaryId);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ooops) {
                    ooops.printStackTrace();
                }
            }
        });

        holder.visitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pending sync takes priority: the visit is blocked with a warning even when open
                // tasks exist.
                if (stats.numSyncPendingTasks > 0) {
                    DialogHelper.showWarningDialog(thiz(), getString(R.string.dialog_title_warning),
                            getString(R.string.utility_dialog_rrcollect2_there_are_unsubmitted_forms_please_sync));
                } else if (tasks == null) {
                    // no open tasks
                    DialogHelper.showMessageDialog(thiz(),
                            getString(R.string.dialog_title_info),
                            getString(R.string.utility_dialog_rrcollect2_all_tasks_are_complete));
                } else {
                    try {
                        Class<?> formActivityClazz = null;
                        try {
                            formActivityClazz = Class.forName("com.cyraria.oneapp.hcms_oncho.activity.FormActivity");
                        } catch (ClassNotFoundException e) {
                            try {
                                formActivityClazz = Class.forName("com.cyraria.oneapp.hcms_smc.activity.FormActivity");
                            } catch (ClassNotFoundException ee) {
                                // dont care
                            }
                        }
                        Method m = formActivityClazz.getMethod("showMemberVisitActionDialog",
                                BaseActivity.class, String.class, RRC2TaskDefinitionCompact2.class);
                        // The list is ordered by id descending, so the task with the highest id is
                        // passed to the visit dialog.
                        m.invoke(null, thiz(), beneficiaryId, tasks.get(0));
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ooops) {
                        ooops.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected FamilyMemberViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(thiz()).inflate(R.layout.rrcollect2_beneficiary_detail_card, parent, false);
        // The holder hides the unused views and sets the button labels once per created card, not
        // on each bind.
        return new FamilyMemberViewHolder(this, view);
    }


    @Override
    protected void createFooterSection(LinearLayout footerContainerLayout) {
        // no-op
    }

    @Override
    protected ActionButtonProperties[] getNewActionButtonProperties() {
        // No new-action buttons are offered on this screen.
        return null;
    }

    @Override
    protected void onNewActionPressed(Button pressedActionButton, String actionLevelCode) {
        // no-op
    }

    /**
     * Caches the member card's views; geoHierarchy, taskDetails and the compass layout are hidden
     * here because member cards never use them.
     */
    static class FamilyMemberViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView hhhGender;
        TextView hhhAge;
        TextView hhhPhone;
        TextView hhhVisitDate;
        TextView taskState;
        LinearLayout memberVisitHistory;
        Button visitButton;
        Button detailsButton;

        FamilyMemberViewHolder(RRC2FamilyActionsActivity activity, View view) {
            super(view);

            title = view.findViewById(R.id.title);
            hhhGender = view.findViewById(R.id.hhhGender);
            hhhAge = view.findViewById(R.id.hhhAge);
            // This view shows the member's relationship type, not a visit date.
            hhhVisitDate = view.findViewById(R.id.hhhVisitDate);
            memberVisitHistory = view.findViewById(R.id.memberVisitHistory);
            visitButton = view.findViewById(R.id.visitButton);
            detailsButton = view.findViewById(R.id.detailsButton);
            taskState = view.findViewById(R.id.taskState);
            hhhPhone = view.findViewById(R.id.hhhPhone);

            // hide non relevant elements
            view.findViewById(R.id.geoHierarchy).setVisibility(View.GONE);
            view.findViewById(R.id.taskDetails).setVisibility(View.GONE);
            view.findViewById(R.id.compassButtonLayout).setVisibility(View.GONE);

            // set up views
            visitButton.setText(activity.getString(R.string.actions));
            // The details button is made visible because member cards open the details dialog
            // through it.
            detailsButton.setVisibility(View.VISIBLE);
            view.setBackgroundResource(R.drawable.background_rounded_green);
        }
    }
}
