/*
 * Holds twelve package-private double values that callers read and write directly; the constructor
 * sets each of them to 0.0.
 */
package com.prirono.bio2.greenhouse;

public class freqDomain {
	double VLF;
	double LF;
	double HF;
	double VLFPeak;
	double LFPeak;
	double HFPeak;
	double VLFInPercent;
	double LFPercent;
	double HFPercent;
	double LFHFRatio;
	double LFNU;
	double HFNU;
	
	public freqDomain()
	{
		this.VLF = 0.0;
		this.LF = 0.0;
		this.HF = 0.0;
		this.VLFPeak = 0.0;
		this.LFPeak= 0.0;
		this.HFPeak= 0.0;
		this.VLFInPercent= 0.0;
		this.LFPercent= 0.0;
		this.HFPercent= 0.0;
		this.LFHFRatio= 0.0;
		this.LFNU= 0.0;
		this.HFNU= 0.0;
	}
}
