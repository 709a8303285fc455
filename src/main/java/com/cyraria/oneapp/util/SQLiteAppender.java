/*
 * Logback appender that stores each logging event as a row in the EventLog table of the app
 * database, tagged with the logged-in member id and marked as not uploaded. Caller location, the
 * MDC detail_data entry and the full stack trace text are written only when present. After the row
 * is inserted, events at ERROR or above that carry a ThrowableProxy are also sent to ACRA as
 * silent reports.
 */
package com.cyraria.oneapp.util;

import android.content.ContentValues;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.pattern.ThrowableProxyConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.AppenderBase;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;

import java.util.Collections;
import java.util.Map;

import org.acra.ACRA;
import org.apache.commons.lang3.StringUtils;

public class SQLiteAppender extends AppenderBase<ILoggingEvent> {

    private SQLiteAppDatabaseWrapper db;
    private RedRoseApp app;
    private ThrowableProxyConverter converter;

    public SQLiteAppender(RedRoseApp redRoseApp) {
        this.app = redRoseApp;
        db = app.getAppDb();
    }

    @Override
    public void start() {
        super.start();
        // The converter is built in start, and Logback calls append only on started appenders, so
        // it is set whenever append runs; the "full" option renders the whole stack trace.
        converter = new ThrowableProxyConverter();
        converter.setOptionList(Collections.singletonList("full"));
        converter.start();
    }

    @Override
    protected void append(ILoggingEvent event) {
        ContentValues cv = new ContentValues();
        cv.put("member_id", app.getLoginInfo().getMemberId());
        cv.put("activityTime", event.getTimeStamp());
        cv.put("severity", event.getLevel().levelStr);
        cv.put("category", event.getLoggerName());
        cv.put("message", event.getFormattedMessage());
        cv.put("uploaded", false);

        StackTraceElement[] callerData = event.getCallerData();
        if(callerData != null && callerData.length > 0) {
            // Only the innermost caller frame is kept.
            cv.put("location", callerData[0].toString());
        }
        Map<String, String> mdcMap = event.getMDCPropertyMap();
        if(mdcMap != null){
            String detailData = mdcMap.get("detail_data");
            if(!StringUtils.isEmpty(detailData)) {
                cv.put("detail_data", detailData);
            }
        }
        String throwable = converter.convert(event);
        if(!StringUtils.isEmpty(throwable)) {
            cv.put("throwable", throwable);
        }

        db.ainsertOrThrow("EventLog", null, cv);

        // Only a ThrowableProxy gives access to the original Throwable; the instanceof test also
        // skips events that carry none.
        if(event.getThrowableProxy() instanceof ThrowableProxy) {
            ThrowableProxy throwableProxy = (ThrowableProxy) event.getThrowableProxy();
            if(event.getLevel().isGreaterOrEqual(Level.ERROR)) {
                ACRA.getErrorReporter().handleSilentException(throwableProxy.getThrowable());
            }
        }
    }
}
