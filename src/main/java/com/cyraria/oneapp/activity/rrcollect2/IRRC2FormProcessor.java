package com.cyraria.oneapp.activity.rrcollect2;

import android.content.Context;

import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.entities.RRC2FormInstance;
import com.cyraria.oneapp.util.UIException;

/**
 * Applies a submitted form to the local data, e.g. creating or updating the records the form
 * describes. Implementations are named by the form (its local form processor class name) and
 * created by reflection, so they need a public no-argument constructor.
 */
public interface IRRC2FormProcessor {

    /**
     * Runs inside a user-database transaction that also marks the form as processed; throwing
     * rolls back both.
     */
    void processForm(Context context, SQLiteUserDatabaseWrapper db, RRC2FormInstance formInstance) throws UIException;

    /**
     * Called after processForm failed and its transaction was rolled back, outside any
     * transaction; the form stays unprocessed and is tried again later.
     */
    void handleProcessingException(Context context, SQLiteUserDatabaseWrapper db, RRC2FormInstance formInstance, RuntimeException exception) throws UIException;

}
