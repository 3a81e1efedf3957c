/*
 * Carries one input sample with its identifiers and the output fields a calculation fills in. The
 * constructor copies user and session numbers from AppState and takes the next packet sequence
 * number; every output field keeps Java's default of zero until written.
 */
package com.prirono.bio2.greenhouse;

import app.protocol.ProtocolMessage;
import app.state.AppState;

public class bvpParameter {

	// Input Parameters
	public long client_id;
	public long session_id;
	public long packetSequenceNumber;
	public long time;
	public long beatCounter;
	public long in_bvp;

	// Output Parameters
	public long out_packetNum;
	public long out_skippedNum;
	
	public long ibi_t1;
	public long ibi_t2;
	public long ibi_t3;
	public long ibi_t4;
	public long ibi_s;
	public long ibi_p1;      
	public long ibi_v;     
	public long ibi_p2;    
	public long ibi_hr;    
	public long ibi_p1_direction;
	public long ibi_p1_power;
	public long ibi_spo2;
	
	public long out_ibi_up_data_len;
	public long out_hrv_up_data_len;

	public bvpParameter(long in_bvp, long time, long beatCounter) {

		this.client_id = AppState.userNumber;
		this.session_id = AppState.sessionNumber;
		// The post-increment gives this object the current counter value and advances the shared
		// counter, so each new instance uses up one number.
		this.packetSequenceNumber = ProtocolMessage.messageCounter++;
		this.time = time;
		this.beatCounter = beatCounter;
		this.in_bvp = in_bvp ;
	}

}
