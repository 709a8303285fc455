/*
 * Holds one filled-in form: ids linking it to a form definition, a member and a task, the start
 * and end times of filling, trace data about the capturing device, and the form content as a
 * single string. Serialization covers the ids, dates, trace data and form data. The upload flag,
 * the processed flag and the processor class name are transient, so they live only in memory and
 * come back as false, false and null after deserialization.
 */
package com.cyraria.oneapp.entities;

import java.io.Serializable;
import java.util.Date;

public class RRC2FormInstance implements Serializable {
    private String id;
    private String formDefinition_formId;
    /**
     * Both dates are mutable Date objects that are stored and returned by reference, so changing a
     * returned Date changes this instance.
     */
    private Date formFillingStartDate, formFillingEndDate;
    private String associatedMember_id;
    /**
     * A boxed Long, so an instance may carry a null task link, while the member and form
     * definition links are Strings.
     */
    private Long associatedTask_id;

    /**
     * This is serialized with the instance, so the referenced object must itself be serializable;
     * TransactionTraceData implements Serializable.
     */
    private TransactionTraceData traceData;

    /**
     * The form data.
     */
    private String formData;

    /**
     * This flag indicates that form data has been uploaded.
     */
    private transient boolean uploaded = false;
    /**
     * This flag indicates that form data has been processed locally. If set to false, the
     * instance can be processed again.
     */
    private transient boolean processed = false;

    /**
     * The fully qualified class name of the local form processor
     * that was used to process the data locally.
     */
    private transient String localFormProcessorFQCN = null;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFormDefinition_formId() {
        return formDefinition_formId;
    }

    public String getAssociatedMember_id() {
        return associatedMember_id;
    }

    public void setAssociatedMember_id(String associatedMember_id) {
        this.associatedMember_id = associatedMember_id;
    }

    public Long getAssociatedTask_id() {
        return associatedTask_id;
    }

    public void setAssociatedTask_id(Long associatedTask_id) {
        this.associatedTask_id = associatedTask_id;
    }

    public void setFormDefinition_formId(String formDefinition_id) {
        this.formDefinition_formId = formDefinition_id;
    }

    public Date getFormFillingStartDate() {
        return formFillingStartDate;
    }

    public void setFormFillingStartDate(Date formFillingStartDate) {
        this.formFillingStartDate = formFillingStartDate;
    }

    public Date getFormFillingEndDate() {
        return formFillingEndDate;
    }

    public void setFormFillingEndDate(Date formFillingEndDate) {
        this.formFillingEndDate = formFillingEndDate;
    }

    public TransactionTraceData getTraceData() {
        return traceData;
    }

    public void setTraceData(TransactionTraceData traceData) {
        this.traceData = traceData;
    }

    public String getFormData() {
        return formData;
    }

    public void setFormData(String formData) {
        this.formData = formData;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public String getLocalFormProcessorFQCN() {
        return localFormProcessorFQCN;
    }

    public void setLocalFormProcessorFQCN(String localFormProcessorFQCN) {
        this.localFormProcessorFQCN = localFormProcessorFQCN;
    }
}
