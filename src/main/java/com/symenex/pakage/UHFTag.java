/*
 * Keeps a tag's EPC and TID as raw byte arrays, each with a separate size field, and renders them
 * as strings through Common.arrByte2String or platform-charset text.
 */
package com.symenex.pakage;

import com.symenex.Common;

public class UHFTag
{

	private int epcSize;

	private int tidSize;

	private byte[] epc ;

	private byte[] tid;

	public int getEpcSize()
	{
		return epcSize;
	}

	public void setEpcSize(int epcSize)
	{
		this.epcSize = epcSize;
	}

	public int getTidSize()
	{
		return tidSize;
	}

	public void setTidSize(int tidSize)
	{
		this.tidSize = tidSize;
	}

	public byte[] getEpc()
	{
		return epc;
	}

	public void setEpc(byte[] epc)
	{
		this.epc = epc;
	}

	public byte[] getTid()
	{
		return tid;
	}

	public void setTid(byte[] tid)
	{
		this.tid = tid;
	}

	public String getEpc(boolean isHex)
	{
		if (isHex)
		{
			// This form includes the two leading epc bytes before the epcSize payload, so an
			// epcSize of 12 spans 14 bytes.
			return Common.arrByte2String(epc, 0, epcSize + 2);
		} else
		{
			// The text form skips the two leading bytes, so epc needs at least epcSize + 2 bytes.
			return new String(epc, 2, epcSize);
		}
	}

	/**
	 * Same payload as the text form, starting at offset 2.
	 */
	public String getEpcHexWithoutPc()
	{
		return Common.arrByte2String(epc, 2, epcSize);
	}

	public String getTid(boolean hex)
	{
		if (hex)
		{
			return Common.arrByte2String(tid, 0, tidSize);
		} else
		{
			return new String(tid, 0, tidSize);
		}
	}
}
