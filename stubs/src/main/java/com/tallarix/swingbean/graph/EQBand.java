// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.graph;

import java.awt.event.MouseWheelEvent;

/**
 * A band of a parametric EQ graph. Parameter values: 0 frequency (Hz), 1 gain (dB), 2 Q (-1 while
 * the band has no Q). Frequency runs on a logarithmic axis from the frequency shift to maxFreq;
 * gain is compressed logarithmically toward +/-maxDb around the middle line. Dragging fires "X"
 * (frequency) and "Y" (gain); the mouse wheel over the point changes Q and fires "Q".
 */
public class EQBand extends AbstractGraphPoint
{
	private static final long serialVersionUID = 1L;

	private final int maxFreq;
	private final int maxDb;
	private final int freqShift;

	public EQBand(GraphPanelConfig config, int left, int top, int index, int maxFreq, int maxDb, int freqShift)
	{
		super(config, left, top, index, new double[] { freqShift, 0, -1 });
		this.maxFreq = maxFreq;
		this.maxDb = maxDb;
		this.freqShift = freqShift;
		addMouseWheelListener(this::wheel);
	}

	private void wheel(MouseWheelEvent e)
	{
		if (values[2] == -1.0 || !isEnabled())
			return;
		double q = values[2] * Math.pow(1.1, -e.getPreciseWheelRotation());
		setDraggedValue(2, "Q", Math.max(0.01, Math.round(q * 100) / 100.0));
	}

	/**
	 * Location of frequency f on a logarithmic axis from shift (at left) to max (at left + width):
	 * left + width * ln(f - shift + 1) / ln(max - shift + 1), with f limited to shift..max.
	 */
	public static int logXToLocation(double f, int shift, int max, int width, int left)
	{
		if (max <= shift)
			return left;
		double v = Math.max(shift, Math.min(max, f));
		return left + (int) Math.round(width * Math.log(v - shift + 1) / Math.log(max - shift + 1.0));
	}

	/**
	 * Location of a gain on an axis whose middle line (top + height / 2) is 0 and whose top and
	 * bottom are +maxDb and -maxDb. The size of the gain is compressed to
	 * log10(0.95 |v| + 1) / log10(maxDb) * maxDb, above the middle when positive, below otherwise.
	 */
	public static int logYToLocation(double value, int maxDb, int height, int top, boolean positive)
	{
		double middle = top + height / 2.0;
		double offset = maxDb > 0 ? compress(Math.abs(value), maxDb) / maxDb * height / 2.0 : 0;
		return (int) Math.round(positive ? middle - offset : middle + offset);
	}

	private static double compress(double gain, int maxDb)
	{
		if (maxDb <= 1)
			return gain;
		return Math.log10(0.95 * gain + 1) / Math.log10(maxDb) * maxDb;
	}

	private static double expand(double compressed, int maxDb)
	{
		if (maxDb <= 1)
			return compressed;
		return (Math.pow(10, compressed / maxDb * Math.log10(maxDb)) - 1) / 0.95;
	}

	@Override
	protected int locationX(AbstractGraphPanel panel)
	{
		return logXToLocation(values[0], freqShift, maxFreq, panel.graphWidth, panel.getLeft());
	}

	@Override
	protected int locationY(AbstractGraphPanel panel)
	{
		return logYToLocation(values[1], maxDb, panel.graphHeight, panel.getTop(), values[1] >= 0);
	}

	@Override
	protected void dragTo(AbstractGraphPanel panel, int x, int y)
	{
		if (panel.graphWidth > 0 && maxFreq > freqShift)
		{
			double fraction = (x - panel.getLeft()) / (double) panel.graphWidth;
			double f = freqShift + Math.exp(fraction * Math.log(maxFreq - freqShift + 1.0)) - 1;
			setDraggedValue(0, "X", Math.round(Math.max(freqShift, Math.min(maxFreq, f))));
		}
		if (panel.graphHeight > 0 && maxDb > 0)
		{
			double compressed = (panel.getTop() + panel.graphHeight / 2.0 - y) / (panel.graphHeight / 2.0) * maxDb;
			double gain = Math.signum(compressed) * expand(Math.abs(compressed), maxDb);
			setDraggedValue(1, "Y", Math.round(gain * 10) / 10.0);
		}
	}

	/** Curve values are compressed gains: +/-maxDb reach the top and bottom of the plot. */
	@Override
	protected int curveLocationY(AbstractGraphPanel panel, double value)
	{
		double middle = panel.getTop() + panel.graphHeight / 2.0;
		return (int) Math.round(maxDb > 0 ? middle - value / maxDb * panel.graphHeight / 2.0 : middle);
	}
}
