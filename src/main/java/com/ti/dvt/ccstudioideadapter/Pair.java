package com.ti.dvt.ccstudioideadapter;

/**
 * Two values held together, such as a source file and a line number.
 */
public class Pair<A, B>
{
	public A fFirst;
	public B fSecond;

	public Pair(A first, B second)
	{
		fFirst = first;
		fSecond = second;
	}
}
