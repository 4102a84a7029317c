/*
 * Plain holder of three ints, each read and written only through its own getter and setter;
 * nothing checks or links the values.
 */
package com.symenex.pakage;

public class SearchResult
{

	/**
	 * Starts at -1, while pageId and matchScore start at 0.
	 */
	private int result = -1;

	private int pageId;

	private int matchScore;

	public int getResult()
	{
		return result;
	}

	public void setResult(int result)
	{
		this.result = result;
	}

	public int getPageId()
	{
		return pageId;
	}

	public void setPageId(int pageId)
	{
		this.pageId = pageId;
	}

	public int getMatchScore()
	{
		return matchScore;
	}

	public void setMatchScore(int matchScore)
	{
		this.matchScore = matchScore;
	}

}
