/*
 * Holds an int result, which stays -1 until setResult is called, and an int templeteNum, declared
 * below its accessors; both have plain getters and setters.
 */
package com.symenex.pakage;

public class TempleteResult
{
    private int result = -1;
    
    public int getResult()
    {
        return result;
    }

    public void setResult(int result)
    {
        this.result = result;
    }

    public int getTempleteNum()
    {
        return templeteNum;
    }

    public void setTempleteNum(int templeteNum)
    {
        this.templeteNum = templeteNum;
    }

    private int templeteNum;
}
