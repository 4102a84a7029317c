/*
 * Mutable holder for one tag record: a string id, a string lot number, and int battery and tag
 * type values, each with a plain getter and setter.
 */
package com.symenex.pakage;

public class ActiveTag
{
	private String tagId;

	private String lotNO;

	private int battery;

	private int tagType;

	public String getTagId()
	{
		return tagId;
	}

	public void setTagId(String tagId)
	{
		this.tagId = tagId;
	}

	public String getLotNO()
	{
		return lotNO;
	}

	public void setLotNO(String lotNO)
	{
		this.lotNO = lotNO;
	}

	public int getBattery()
	{
		return battery;
	}

	public void setBattery(int battery)
	{
		this.battery = battery;
	}

	public int getTagType()
	{
		return tagType;
	}

	public void setTagType(int tagType)
	{
		this.tagType = tagType;
	}
}
