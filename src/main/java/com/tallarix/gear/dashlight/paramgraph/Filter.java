/*
 * Builds a second-order recursive filter of one of three kinds and runs blocks of samples through
 * it. The constructor stores sampleRate and type, then createCoefficients derives three numerator
 * and three denominator terms from frequency, gain and q and resets the sample history.
 * applyFilter evaluates the difference equation over an input block. When an early sample needs
 * past values, it reads them from the previous block's input and output, then keeps the new block
 * as that history.
 */
package com.tallarix.gear.dashlight.paramgraph;

import java.util.HashMap;

public class Filter {
	
	/**
	 * Previous input block. createCoefficients fills it with sampleRate zeros, and each
	 * applyFilter call replaces it with the caller's input array.
	 */
	private double x[];
	private double y[];
	
	private int sampleRate;
	
	private FILTER_TYPE type;

	/**
	 * Maps a lower-case text name to a filter type; a name not listed here makes get return null.
	 */
	public static HashMap<String, FILTER_TYPE> FILTER_NAMES = new HashMap<String, FILTER_TYPE>() {{
		put("lowshelf", FILTER_TYPE.LOW_SHELF);
		put("highshelf", FILTER_TYPE.HIGH_SHELF);
		put("peak", FILTER_TYPE.PEAK);
	}};
	
	/**
	 * Letters listed in the same order as the FILTER_TYPE constants.
	 */
	public static String FILTER_LETTER[] = new String[] { "L", "H", "P" };
	
	public enum FILTER_TYPE
	{
		LOW_SHELF,
		HIGH_SHELF,
		PEAK
	}
	
	public Filter (double frequency, double gain, double q, int sampleRate, FILTER_TYPE type)
	{
		this.sampleRate = sampleRate;
		this.type = type;
		createCoefficients (frequency, gain, q);
	}
	
	public static final double DEFAULT_Q_VALUE = 1.4;
    private double denominator[] = new double[3];
    private double numerator[] = new double[3];
    
    public void createCoefficients (double frequency, double gain, double q) 
    {
		// Converts the gain from dB to a linear amplitude; for example, gain 6 gives 10^0.15 ≈
		// 1.41, and gain 0 gives 1.
		double A = Math.pow(10, gain / 40);
        // Normalized angular frequency; for example, 1000 at sampleRate 48000 gives about 0.131
        // radians.
        double w0 = 2 * Math.PI * frequency / (double)sampleRate;
        double cs = Math.cos(w0);
        double alpha = Math.sin(w0) / (2 * q);
        double beta = Math.sqrt(A + A);
        
        // The history arrays are reallocated here, so every recomputation of the coefficients
        // restarts the filter from silence.
        x = new double[sampleRate];
        y = new double[sampleRate];
        
        switch (type) {
        case LOW_SHELF:
            numerator[0] = A * ((A + 1) - (A - 1) * cs + beta * Math.sin(w0));
            numerator[1] = 2 * A * ((A - 1) - (A + 1) * cs);
            numerator[2] = A * ((A + 1) - (A - 1) * cs - beta * Math.sin(w0));
            denominator[0] = (A + 1) + (A - 1) * cs + beta * Math.sin(w0);
            denominator[1] = -2 * ((A - 1) + (A + 1) * cs);
            denominator[2] = (A + 1) + (A - 1) * cs - beta * Math.sin(w0);
            break;

        case HIGH_SHELF:
            numerator[0] = A * ((A + 1) + (A - 1) * cs + beta * Math.sin(w0));
            numerator[1] = -2 * A * ((A - 1) + (A + 1) * cs);
            numerator[2] = A * ((A + 1) + (A - 1) * cs - beta * Math.sin(w0));
            denominator[0] = (A + 1) - (A - 1) * cs + beta * Math.sin(w0);
            denominator[1] = 2 * ((A - 1) - (A + 1) * cs);
            denominator[2] = (A + 1) - (A - 1) * cs - beta * Math.sin(w0);
            break;

        case PEAK:
            numerator[0] = 1 + A * alpha;
            numerator[1] = -2 * cs;
            numerator[2] = 1 - A * alpha;
            denominator[0] = 1 + alpha / A;
            denominator[1] = -2 * cs;
            denominator[2] = 1 - alpha / A;
            break;
        default:
            break;
        }
    }
	
    public double[] applyFilter (double[] x, int frequencyRange)
    {
    	// Filter order is two, since both coefficient arrays hold three terms.
    	int ord = denominator.length - 1;  
		int np = x.length - 1;
		
		if (np < ord)
		{
			for (int k = 0; k < (ord-np); k++)
			{
				x[k] = 0.0;
			}
			
			np = ord;
		}

		// frequencyRange must be at least the input length, because the loops below write one
		// output for each input sample.
		double[] y = new double[frequencyRange];
		
		for (int k = 0; k < (np+1); k++) 
		{
			y[k] = 0.0;
		}

		for (int i = 0; i < (np+1); i++) 
		{
			// Calculate FIR part
			y[i] = 0.0;

			for (int j = 0; j < (ord+1); j++) 
			{
				// For the first two samples of a block, the missing past inputs come from the tail
				// of the previous block.
				if (i-j < 0)
				{
					y[i] += numerator[j] * this.x[this.x.length+i-j];
				}
				else
				{
					y[i] += numerator[j] * x[i-j];
				}
			}

			// Calculate IIR part
			for (int j = 0; j < ord; j++) 
			{
				if (i-j-1 < 0)
				{
					y[i] -= denominator[j+1] * this.y[this.y.length+i-j-1];
				}
				else
				{
					y[i] -= denominator[j+1] * y[i-j-1];
				}
			}

			// The coefficients are stored unnormalized, so each output is divided here by the
			// leading denominator term.
			y[i] /= denominator[0];
		}
		
		// The input and output are kept so the next call can continue the recursion across the
		// block boundary.
		this.x = x;
		this.y = y;

		return y;
    }

}
