package model2_1;

import java.awt.Color;

import util.status.SbugsStatus;

/**
 * One point of a deviation survey: drilled depth, true vertical depth and the incremental
 * value stored with it (WELLTVD).
 */
public class TVDepth implements SbugsStatus
{
	final double ddepth;
	final double tvdepth;
	final double incrvs;
	Color status = NOTSTORED;

	TVDepth(double ddepth, double tvdepth, double incrvs)
	{
		this.ddepth = ddepth;
		this.tvdepth = tvdepth;
		this.incrvs = incrvs;
	}

	/**
	 * A not stored copy of rhs.
	 */
	TVDepth(TVDepth rhs)
	{
		this(rhs.ddepth, rhs.tvdepth, rhs.incrvs);
	}

	public double getDDepth()
	{
		return ddepth;
	}

	@Override
	public Color getStatus()
	{
		return status;
	}
}
