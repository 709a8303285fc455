/*
 * Deletes EventLog rows whose activityTime is older than now minus the configured retention, which
 * defaults to ten days.
 */
package com.cyraria.oneapp.db.repository.app;

import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;

public class EventLogRepository {
    public static void clearOldLogs(SQLiteAppDatabaseWrapper db) {
        long logRetentionDuration = ClientSettingRepository.getLogRetentionDuration(db);

        db.adelete("EventLog",
                "activityTime < ? ",
                new String[]{Long.toString(System.currentTimeMillis() - logRetentionDuration)});
    }
}
