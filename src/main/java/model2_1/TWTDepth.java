package model2_1;

/**
 * One point of a time-depth curve: drilled depth and two-way time (WELLTWT).
 */
public class TWTDepth
{
	final double depth;
	final double twt;

	TWTDepth(double depth, double twt)
	{
		this.depth = depth;
		this.twt = twt;
	}

	TWTDepth(TWTDepth rhs)
	{
		this(rhs.depth, rhs.twt);
	}

	public double getDepth()
	{
		return depth;
	}
}
