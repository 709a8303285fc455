// Stands in for the form module (com.cyraria.oneapp.hcms_smc), a separate module not in this
// project: the screens of RRCollect2 call its four static methods by class name.
package com.cyraria.oneapp.hcms_smc.activity;

import android.app.AlertDialog;

import com.cyraria.oneapp.activity.BaseActivity;
import com.cyraria.oneapp.activity.rrcollect2.IRRC2FormProcessor;
import com.cyraria.oneapp.activity.rrcollect2.RRC2FormStatusChangeEvent;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.user.RRC2FormInstanceRepository;
import com.cyraria.oneapp.db.repository.user.RepositoryFactory;
import com.cyraria.oneapp.entities.RRC2FormInstance;
import com.cyraria.oneapp.entities.TransactionTraceData;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCompact4;
import com.cyraria.oneapp.entities.pseudo.RRC2TaskDefinitionCompact2;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Plain stand-in of the form module: each call shows a dialog telling which form and which family
 * or member it was asked for. The visit dialogs offer "Submit form", which saves the filled form
 * as the module does (an RRC2FormInstance of the member and task, ended now, processed later by
 * {@link Processor}) and tells the visible screens with an RRC2FormStatusChangeEvent.
 */
public class FormActivity {

    public static final String FAMILY_VISIT_FORM = "family_visit";
    public static final String SUBMIT = "Submit form";

    public static void showFamilyVisitActionDialog(BaseActivity activity, String familyId, RRC2TaskDefinitionCompact2 task) {
        showVisitDialog(activity, "Family visit", familyId, task);
    }

    public static void showMemberVisitActionDialog(BaseActivity activity, String memberId, RRC2TaskDefinitionCompact2 task) {
        showVisitDialog(activity, "Member visit", memberId, task);
    }

    public static void showMemberDetailsActionDialog(BaseActivity activity, String memberId) {
        SQLiteUserDatabaseWrapper db = activity.getApp().getDb();
        int forms = RRC2FormInstanceRepository.findFormsByMemberId(db, memberId).size();
        new AlertDialog.Builder(activity)
                .setTitle("Member details")
                .setMessage("Member: " + name(activity, memberId) + "\nForms: " + forms)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showFormDetails(BaseActivity activity, String formId) {
        RRC2FormInstance form = RRC2FormInstanceRepository.findFormInstanceById(activity.getApp().getDb(), formId);
        new AlertDialog.Builder(activity)
                .setTitle("Form details")
                .setMessage("Form: " + form.getFormDefinition_formId() + "\nMember: " + name(activity, form.getAssociatedMember_id()))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Saves a filled form as the module does when the user submits it; {@code end} is when
     * filling ended.
     */
    public static RRC2FormInstance submit(BaseActivity activity, String memberId, RRC2TaskDefinitionCompact2 task, Date end) {
        RRC2FormInstance form = new RRC2FormInstance();
        form.setId(UUID.randomUUID().toString());
        form.setFormDefinition_formId(task == null ? FAMILY_VISIT_FORM : task.getFormDefinition_formId());
        form.setAssociatedMember_id(memberId);
        form.setAssociatedTask_id(task == null ? null : task.getId());
        form.setFormFillingStartDate(new Date(end.getTime() - 60000));
        form.setFormFillingEndDate(end);
        form.setTraceData(TransactionTraceData.createTraceData(activity.getApp()));
        form.setFormData("{\"member\":\"" + memberId + "\"}");
        form.setLocalFormProcessorFQCN(Processor.class.getName());
        RRC2FormInstanceRepository.saveRRC2FormInstance(activity.getApp().getDb(), form);
        EventBus.getDefault().post(new RRC2FormStatusChangeEvent(1));
        return form;
    }

    private static void showVisitDialog(BaseActivity activity, String title, String id, RRC2TaskDefinitionCompact2 task) {
        String form = task == null ? FAMILY_VISIT_FORM : task.getFormDefinition_formId();
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage("Form: " + form + "\nFor: " + name(activity, id))
                .setPositiveButton(SUBMIT, (dialog, which) -> submit(activity, id, task, new Date()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static String name(BaseActivity activity, String beneficiaryId) {
        BeneficiaryCompact4 b = RepositoryFactory.getInstance().getBeneficiaryRepository()
                .findBeneficiaryById(activity.getApp().getDb(), beneficiaryId);
        return (b == null ? "?" : b.getFullName()) + " (" + beneficiaryId + ")";
    }

    /**
     * The module's local form processor: applies nothing locally, it only records the forms it
     * processed.
     */
    public static class Processor implements IRRC2FormProcessor {
        public static final List<String> processed = new ArrayList<>();

        @Override
        public void processForm(Context context, SQLiteUserDatabaseWrapper db, RRC2FormInstance formInstance) {
            processed.add(formInstance.getId());
        }

        @Override
        public void handleProcessingException(Context context, SQLiteUserDatabaseWrapper db, RRC2FormInstance formInstance, RuntimeException exception) {
            // the form stays unprocessed and is tried again later
        }
    }
}
