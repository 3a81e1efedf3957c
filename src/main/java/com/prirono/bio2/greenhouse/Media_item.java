/*
 * Plain mutable data holder for one playlist entry; GreenHouseActivity.playNewLists sorts entries
 * into lists by media_type and puts type 3 into list 2.
 */
package com.prirono.bio2.greenhouse;

/**
 * One entry of a play list. media_type: 1 audio, 2 video file, 3 YouTube video, 4 picture;
 * play_length in seconds, 0 for the whole item; volume_level in percent, 0 to keep the volume.
 */
public class Media_item {
	public int serial_number;
	public int media_type;
	public String play_url;
	public int play_length;
	public int volume_level;
	public boolean repeat;
	public boolean error;
}
