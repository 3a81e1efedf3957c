/*
 * Holds four int results and two byte arrays, set to zero and null by the constructor.
 */
package com.prirono.bio2.greenhouse;

public class bvpCalcResult {
	public int hr;
	public int vlf;
	public int lf;
	public int hf;
	public byte[] ibi_up_data;
	public byte[] hrv_up_data;

	public bvpCalcResult() {
		this.hr = 0;
		this.vlf = 0;
		this.lf = 0;
		this.hf = 0;
		this.ibi_up_data = null;
		this.hrv_up_data = null;
	}
}
