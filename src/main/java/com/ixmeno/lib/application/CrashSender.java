package com.ixmeno.lib.application;

import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SimpleDataCommon;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * Отправщик отчётов ACRA: сохраняет стек падения, сервис отправит его при следующем соединении
 */
public class CrashSender implements ReportSender
{
	private SimpleDataCommon oSimpleData;

	public CrashSender(SimpleDataCommon oSimpleData)
	{
		this.oSimpleData = oSimpleData;
	}

	@Override
	public void send(CrashReportData oReport) throws ReportSenderException
	{
		// Only the stack trace is kept and the other report fields are dropped. It is logged
		// before saving.
		String sStackTrace = oReport.getProperty(ReportField.STACK_TRACE);
		Log.e("CRASH: " + sStackTrace);
		oSimpleData.setLastCrash(sStackTrace);
	}
}
