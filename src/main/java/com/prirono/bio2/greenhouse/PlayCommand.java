package com.prirono.bio2.greenhouse;

/**
 * command_data starts as an empty string, so it is not null by default.
 */
public class PlayCommand {
	int audio_no = 0;
	int video_no = 0;
	int pic_no = 0;
	int logout_timer = 0;
	public int command_type = 0;
	/**
	 * raw data of play command
	 */
	public String command_data = "";

}
