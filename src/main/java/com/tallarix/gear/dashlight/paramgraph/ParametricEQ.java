/*
 * Computes the combined magnitude response of a chain of filters, one per band. The constructor
 * builds a unit impulse and the filters; updateFilters sets each band's coefficients from its
 * frequency, gain and q entries, and getEQFromFilters runs the impulse through every filter in
 * order, transforms the result with an FFT and returns the lower half of the spectrum in decibels.
 */
package com.tallarix.gear.dashlight.paramgraph;

import java.util.Arrays;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;


public class ParametricEQ
{

    private int bandAmount;
    private int frequencyAmount;
    private Filter[] filters;

    /**
     * Unit impulse: 1 at index 0, 0 elsewhere.
     */
    private double[] x;

    /**
     * filterType needs at least bandAmount entries, and frequencyAmount must be at least 1 for
     * x[0]; the FFT also needs a power-of-two length.
     */
    public ParametricEQ(int bandAmount, int frequencyAmount, int fs, Filter.FILTER_TYPE[] filterType)
    {
        this.bandAmount = bandAmount;
        this.frequencyAmount = frequencyAmount;
        this.x = new double[this.frequencyAmount];
        for (int i = 0; i < this.frequencyAmount; i++)
        {
            x[i] = 0;
        }
        x[0] = 1;
        this.filters = new Filter[bandAmount];
        for (int i = 0; i < bandAmount; i++)
        {
            this.filters[i] = new Filter(0, 0, 1, fs, filterType[i]);
        }
    }

    /**
     * Each filter's output is the next filter's input.
     */
    public double[] apply(double[] x)
    {
        for (int i = 0; i < this.bandAmount; i++)
        {
            x = this.filters[i].applyFilter(x, this.frequencyAmount);
        }
        return x;
    }

    public double[] getEQFromFilters()
    {
        double[] actual;
        actual = new double[frequencyAmount];

        FastFourierTransformer transformer = new FastFourierTransformer(DftNormalization.STANDARD);
        // spectrum of the impulse response of the filter chain
        Complex[] data = transformer.transform(this.apply(x), TransformType.FORWARD);

        for (int i = 0; i < data.length; i++)
        {
            // Magnitude 10 gives 20 dB; a zero bin gives negative infinity.
            actual[i] = 20 * Math.log10(data[i].abs());
        }
        // With 8 samples, bins 0 to 3 are returned.
        return (Arrays.copyOfRange(actual, 0, actual.length / 2));
    }

    /**
     * f, g and q each need at least one entry per band.
     */
    public void updateFilters(double[] f, double[] g, double[] q)
    {
        for (int i = 0; i < filters.length; i++)
        {
            filters[i].createCoefficients(f[i], g[i], q[i]);
        }
    }
}
