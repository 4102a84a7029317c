/*
 * Holds an int result, which stays -1 until setResult is called, and an int score, with plain
 * accessors.
 */
package com.symenex.pakage;

public class MatchResult
{

	private int result = -1;

	private int macthScore;

	public int getResult()
	{
		return result;
	}

	public void setResult(int result)
	{
		this.result = result;
	}

	public int getMacthScore()
	{
		return macthScore;
	}

	public void setMacthScore(int macthScore)
	{
		this.macthScore = macthScore;
	}

}
