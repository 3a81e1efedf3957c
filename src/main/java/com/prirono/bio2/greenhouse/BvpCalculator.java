/*
 * Wraps a native heart-beat analysis routine: each synchronized call passes one BVP input and time
 * together with a shared beat counter, and turns the native outputs into a bvpCalcResult with
 * heart rate, LF/HF/VLF percentages and optional byte payloads.
 */
package com.prirono.bio2.greenhouse;

import java.util.Arrays;

public class BvpCalculator
{
	static
    {
        System.loadLibrary("ibihrvcalc");
    }

    /**
     * Counts successful native calls across all callers; it is only incremented under calcBvp's
     * lock.
     */
    public static long m_beatCounter = 0;

	private static native boolean bvpCalculator(
        bvpParameter paramIn,
        timeDomain out_ibi_td, timeDomain out_hrv_td,
        freqDomain out_ibi_fd, freqDomain out_hrv_fd,
        byte []out_ibi_up_data, byte []out_hrv_up_data
    );

    public static synchronized bvpCalcResult  calcBvp( long in_bvp, long time )
    {
        bvpParameter param = new bvpParameter( in_bvp, time, m_beatCounter );
        timeDomain ibi_td = new timeDomain();
        timeDomain hrv_td = new timeDomain();
        freqDomain ibi_fd = new freqDomain();
        freqDomain hrv_fd = new freqDomain();
        byte[] out_hrv_up_data = new byte[1024];
        byte[] out_ibi_up_data = new byte[512];

        // On failure an empty result is returned and the counter stays unchanged.
        if ( !bvpCalculator( param, ibi_td, hrv_td, ibi_fd, hrv_fd, out_ibi_up_data, out_hrv_up_data) ) {
            return new bvpCalcResult();
        }

        m_beatCounter++;

        bvpCalcResult result = new bvpCalcResult();
        // Example: an ibi_t1 of 800 gives 60000 / 800 = 75.
        result.hr = (int)(60000L / param.ibi_t1 );
        result.lf = (int)hrv_fd.LFPercent;
        result.hf= (int)hrv_fd.HFPercent;
        result.vlf= (int)hrv_fd.VLFInPercent;
        // Only the length the native code reports is copied; a length of zero gives null.
        if (param.out_ibi_up_data_len > 0) {
            result.ibi_up_data = Arrays.copyOf(out_ibi_up_data, (int) param.out_ibi_up_data_len);
        } else {
            result.ibi_up_data = null;
        }
        if (param.out_hrv_up_data_len > 0) {
            result.hrv_up_data =  Arrays.copyOf(out_hrv_up_data, (int) param.out_hrv_up_data_len);
        } else {
            result.hrv_up_data = null;
        }
        if ((param.out_ibi_up_data_len>0) || (param.out_hrv_up_data_len>0)) {

            param.ibi_hr = result.hr;

        }


        return result;
    }
}
