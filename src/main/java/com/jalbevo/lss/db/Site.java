/*
 * Mutable holder for one site: its id, its name, and its shift start and end, each kept as a
 * String exactly as set. Nothing is checked, and every field stays null until its setter runs.
 */
package com.jalbevo.lss.db;

/**
 * A site as stored in the sites table.
 */
public class Site
{

	private String siteId;
	private String siteName;
	private String shiftStart;
	private String shiftEnd;

	public String getSiteId()
	{
		return siteId;
	}

	public void setSiteId( String siteId )
	{
		this.siteId = siteId;
	}

	public String getSiteName()
	{
		return siteName;
	}

	public void setSiteName( String siteName )
	{
		this.siteName = siteName;
	}

	public String getShiftStart()
	{
		return shiftStart;
	}

	public void setShiftStart( String shiftStart )
	{
		this.shiftStart = shiftStart;
	}

	public String getShiftEnd()
	{
		return shiftEnd;
	}

	public void setShiftEnd( String shiftEnd )
	{
		this.shiftEnd = shiftEnd;
	}

}
