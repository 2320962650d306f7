package ixtenix.panel;

import java.util.Objects;

/**
 * The properties of a wireline log panel (PanelType.WLOG): the logs it shows are its log
 * definitions (CHTLOG).
 */
public class PanelWirelineLogProperties extends PanelProperties
{
	/**
	 * A range of hues (0 -> 1, as in Color.HSBtoRGB) from which colours are spread, left to right.
	 */
	public static class Spectrum
	{
		public final float sfHueLeft, sfHueRight;

		// red to violet
		public Spectrum()
		{
			this(0f, 0.8f);
		}

		public Spectrum(float sfHueLeft, float sfHueRight)
		{
			this.sfHueLeft = sfHueLeft;
			this.sfHueRight = sfHueRight;
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(sfHueLeft, sfHueRight);
		}

		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof Spectrum))
				return false;
			Spectrum rhs = (Spectrum) obj;
			return Float.compare(sfHueLeft, rhs.sfHueLeft) == 0 && Float.compare(sfHueRight, rhs.sfHueRight) == 0;
		}

		@Override
		public String toString(){ return sfHueLeft + "," + sfHueRight; }
	}

	PanelWirelineLogProperties(String props)
	{
		super(PanelType.WLOG, props);
	}

	private PanelWirelineLogProperties(PanelWirelineLogProperties rhs)
	{
		super(rhs);
	}

	@Override
	public PanelProperties copy(){ return new PanelWirelineLogProperties(this); }
}
