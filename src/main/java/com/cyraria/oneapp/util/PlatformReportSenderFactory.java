/*
 * Turns each ACRA report into UTF-8 JSON, POSTs it to the platform and turns any failure into a
 * ReportSenderException. That covers a network error, a JSON error, or an answer other than 200,
 * and in each case ACRA counts the report as not sent.
 */
package com.cyraria.oneapp.util;

import android.content.Context;

import com.cyraria.oneapp.AppSettings;

import org.acra.config.CoreConfiguration;
import org.acra.data.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.sender.ReportSenderFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * ACRA sender of the app's crash and support reports: posts each report as JSON to the
 * platform's acraReport method, from the app's own process.
 */
public class PlatformReportSenderFactory implements ReportSenderFactory {

	@Override
	public ReportSender create(Context context, CoreConfiguration config) {
		return new ReportSender() {
			@Override
			public void send(Context context, CrashReportData report) throws ReportSenderException {
				try {
					byte[] body = report.toJSON().getBytes(StandardCharsets.UTF_8);
					HttpURLConnection connection = (HttpURLConnection) new URL(AppSettings.APPLICATION_WEB_SERVICE_URL + "/acraReport").openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					// Waits at most 10 s to connect and 20 s to read the answer, so an unreachable
					// server cannot block the sender for long.
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(20000);
					connection.setRequestProperty("Content-type", "application/json");
					// The stream is closed here, before getResponseCode reads the status.
					try (OutputStream out = connection.getOutputStream()) {
						out.write(body);
					}
					int status = connection.getResponseCode();
					connection.disconnect();
					// Only 200 counts as delivered: 204 or 500 both throw.
					if (status != 200)
						throw new ReportSenderException("The platform refused the report: " + status);
				} catch (IOException | org.json.JSONException e) {
					throw new ReportSenderException("Could not send the report", e);
				}
			}

			@Override
			public boolean requiresForeground() {
				return true;
			}
		};
	}
}
