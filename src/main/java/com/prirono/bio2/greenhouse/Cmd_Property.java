/*
 * Plain data holder with public mutable fields and no logic; GreenHouseActivity reads
 * hasNewPlayList, command_type, the three counts, bkColor and logutTimer from it.
 */
package com.prirono.bio2.greenhouse;

import java.util.Map;

/**
 * One polled training command, as TrainingCmdManager.get_training_command reads it. A number of -1
 * is unchanged since the last poll.
 */
public class Cmd_Property {
	public int audio_no;
	public int video_no;
	public int pic_no;
	public int command_type;
	public String command_data;
	public int serial_no;
	public int logutTimer;
	public int bkColor;
	public boolean hasNewCameraCommand;
	public boolean hasNewPlayList;
	public Map<String, Object> map_cmd;
}
