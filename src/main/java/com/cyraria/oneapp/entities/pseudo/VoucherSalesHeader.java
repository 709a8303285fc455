/*
 * Carries one row of voucher sales data: a row number, a name, newline-separated voucher serials,
 * an amount kept as text, a date and a synced flag. Its members are plain getters and setters,
 * except getDashedVoucherSerials. That method rebuilds each serial through a VoucherBuilder and
 * joins the dashed forms with newlines.
 */
package com.cyraria.oneapp.entities.pseudo;

import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.voucher.VoucherBuilder;

import java.util.Date;

public class VoucherSalesHeader
{

private Long rownum;
private String fullName, voucherSerials, salesAmount;
private Date salesDate;
private boolean synced;


public VoucherSalesHeader()
{
	;
}


public Long getRownum()
{
	return rownum;
}


public void setRownum(Long rownum)
{
	this.rownum = rownum;
}


public String getFullName()
{
	return fullName;
}


public void setFullName(String fullName)
{
	this.fullName = fullName;
}


public String getSalesAmount()
{
	return salesAmount;
}


public void setSalesAmount(String salesAmount)
{
	this.salesAmount = salesAmount;
}


public Date getSalesDate()
{
	return salesDate;
}


public void setSalesDate(Date salesDate)
{
	this.salesDate = salesDate;
}


public boolean isSynced()
{
	return synced;
}


public void setSynced(boolean synced)
{
	this.synced = synced;
}


public String getVoucherSerials()
{
	return voucherSerials;
}


public void setVoucherSerials(String voucherSerials)
{
	this.voucherSerials = voucherSerials;
}



/**
 * Transform all serials by adding dashes (-) and all
 * @return the dashed serials, one per line, or the raw serials if any of them cannot be converted
 */
public String getDashedVoucherSerials(VoucherBuilder voucherBuilder)
{
	String targetVoucherSerials = "";
	try {
		// Serials are stored one per line. If voucherSerials is null, the NullPointerException is
		// caught below and null is returned.
		String[] voucherArray = getVoucherSerials().split("\n");
		for (int i = 0; i < voucherArray.length; i++)
		{
			// Each line is trimmed and then parsed as a long, so a blank or non-numeric line
			// throws a NumberFormatException.
			String dashedSerial = voucherBuilder.buildFromSerialWithoutSignatureAndChecksum(Long.parseLong(voucherArray[i].trim())).toDashedSerial();
			targetVoucherSerials += dashedSerial;
			// A newline goes only between entries, so "1\n2" gives two dashed serials with no
			// trailing newline.
			if (i < voucherArray.length - 1)
			{
				targetVoucherSerials += "\n";
			}
		}
    } catch (RuntimeException|UIException ignored) {
				// Any failure discards the partial result and returns the stored text unchanged.
				// The output is therefore either fully dashed or fully raw.
				targetVoucherSerials = getVoucherSerials();
    }
	return targetVoucherSerials;
}

}
