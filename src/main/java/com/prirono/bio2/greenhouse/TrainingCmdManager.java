/*
 * Fetches training commands and media playlists from a database endpoint through HttpHelper and
 * turns the returned rows into Media_item lists and Cmd_Property results. get_training_command
 * compares each command with the last values kept in m_cmdHistory, so callers see only what
 * changed, and it acknowledges a changed command through notify_training_command_done. The map it
 * stores in map_cmd is the input parseMediaFromTrainingCmd expects. getYoutubeVideoId reduces
 * YouTube links to their video id, and its result decides between media type 3 (id found) and type
 * 2 (plain file URL). The server methods are synchronized on the instance, so two calls cannot
 * update the history at the same time.
 */
package com.prirono.bio2.greenhouse;

import android.util.Log;

import app.localserver.HttpHelper;
import app.state.AppState;
import app.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TrainingCmdManager {
	/**
	 * Holds the last seen media numbers, command type, command data and logout timer;
	 * get_training_command both compares against it and updates it.
	 */
	PlayCommand				m_cmdHistory			= new PlayCommand();

	/**
	 * Capture group 1 is the 11-character id made of letters, digits, underscore or hyphen. It
	 * follows youtube.com or youtube-nocookie.com after a path of two segments, after /v/, /e/ or
	 * /embed/, or after a v= query parameter, or it follows youtu.be/.
	 */
	final static String		reg						= "(?:youtube(?:-nocookie)?\\.com\\/(?:[^\\/\\n\\s]+\\/\\S+\\/|(?:v|e(?:mbed)?)\\/|\\S*?[?&]v=)|youtu\\.be\\/)([a-zA-Z0-9_-]{11})";

	/**
	 * Returns -2 for null and 0 for an empty or blank value, and otherwise parses the trimmed
	 * text. Text that is not an integer throws NumberFormatException from Integer.valueOf.
	 */
	public int Object2int(Object o) {
		if (o == null) {
			return -2;
		}
		String s = o.toString().trim();
		if (s.length() < 1) {
			return 0;
		}

		return Integer.valueOf(s);
	}

	/**
	 * Builds a local playlist without the server. It adds nVideoListCount YouTube items,
	 * nAudioListCount audio items, three tone items and nPicListCount pictures, each chosen at
	 * random from a fixed list, with serial numbers counted from 1 within each group.
	 */
	public ArrayList<Media_item> gen_test_play_list(int nAudioListCount, int nVideoListCount, int nPicListCount) {
		String[] videolist = { "http://www.youtube.com/watch?v=Wz_f9B4pPtg&feature=youtu.be",
				"http://www.youtube.com/watch?v=Wz_f9B4pPtg&feature=youtu.be", "http://www.youtube.com/watch?v=x6QfmhGipyw",
				"http://www.youtube.com/watch?v=XoFAbvaz57g", "http://www.youtube.com/watch?v=yF4Td6pwqeQ",
				"http://www.youtube.com/watch?v=yF4Td6pwqeQ#t=10m0s", "http://www.youtube.com/watch?v=yF4Td6pwqeQ#t=20m0s",
				"http://www.youtube.com/watch?v=yF4Td6pwqeQ#t=30m0s", "http://www.youtube.com/watch?v=yF4Td6pwqeQ#t=40m0s",
				"http://www.youtube.com/watch?v=yF4Td6pwqeQ#t=50m0s", "http://www.youtube.com/watch?v=yF4Td6pwqeQ#t=60m0s",
				"http://www.youtube.com/watch?v=YlIE2bo0c64", "http://www.youtube.com/watch?v=YMJCxBI3gVA",
				"http://www.youtube.com/watch?v=YMJCxBI3gVA", "http://www.youtube.com/watch?v=YPQ_N4imYVE",
				"http://www.youtube.com/watch?v=ZeLbHurDX5A", "http://www.youtube.com/watch?v=ZWHpcKXt-qQ",
				"http://www.youtube.com/watch?v=ZWHpcKXt-qQ" };
		ArrayList<Media_item> mediaList = new ArrayList<Media_item>();
		int nSerialNumber = 0;
		for (int k = nSerialNumber; k < nVideoListCount; ++k) {
			Media_item item = new Media_item();
			int nListIndex = new Random().nextInt(17);

			item.serial_number = k + 1;
			item.play_url = videolist[nListIndex];
			String id = null;
			if (item.play_url != null) {
				id = getYoutubeVideoId(item.play_url);
				// Picks again until an entry yields an id, so each video item stores the bare id
				// with type 3.
				while (id == null) {
					nListIndex = new Random().nextInt(17);
					id = getYoutubeVideoId(videolist[nListIndex]);
				}
				item.play_url = id;
				item.media_type = 3;
				item.volume_level = 50;
				item.play_length = 15;
				item.repeat = true;
				mediaList.add(item);
			}
		}

		String[] audiolist = { "http://www.TeleBF.com/BFA/Audio/8th.mp3", "http://www.TeleBF.com/BFA/Audio/9th.mp3",
				"http://www.TeleBF.com/BFA/Audio/9th.mp3", "http://www.TeleBF.com/BFA/Audio/10th.mp3",
				"http://www.TeleBF.com/BFA/Audio/10th.mp3" };

		for (int k = nSerialNumber; k < nAudioListCount; ++k) {
			Media_item item = new Media_item();
			int nListIndex = new Random().nextInt(4);

			item.serial_number = k + 1;
			item.play_url = audiolist[nListIndex];
			item.media_type = 1;
			item.repeat = true;
			item.volume_level = 20;
			item.play_length = 3;
			mediaList.add(item);
		}

		// Always adds three audio items whose url is a tone spec such as "HZ=350" (300 to 399) and
		// whose length is between 100 and 1099.
		for (int k = 1; k < 4; ++k) {
			Media_item item = new Media_item();
			int nListIndex = new Random().nextInt(1000);

			item.serial_number = k;
			item.play_url = String.format("HZ=%d", 300 + new Random().nextInt(100));
			item.media_type = 1;
			item.repeat = true;
			item.volume_level = 15;
			item.play_length = 100 + new Random().nextInt(1000);
			mediaList.add(item);
		}

		String[] picture_list = { "http://www.filebuzz.com/software_screenshot/full/tropic_island___animated_wallpaper-47841.jpg",
				"http://i.stack.imgur.com/lnBef.jpg", "http://i13.tietuku.com/a860806b28949927.jpg",
				"http://pic.uumeitu.com/2015/1019/%E7%A9%BA%E5%A7%90%E5%AB%A9%E6%A8%A1%E5%BE%90%E6%A2%93%E9%9B%AF%E5%86%99%E7%9C%9F/20.jpg",
				"http://img.cjdby.com/data/attachment/forum/201510/10/092604pgtsg9e3t9gpt9ce.jpg",
				"http://img.cjdby.com/data/attachment/forum/201510/10/092602afahu7xafbhbbm37.jpg",
				"http://img.cjdby.com/data/attachment/forum/201510/10/092601hqxkzqt4qkee0pqb.jpg",
				"http://img.cjdby.com/data/attachment/forum/201510/10/092600kzzg4p9pl1mhzlgf.jpg",
				"http://img.cjdby.com/data/attachment/forum/201510/10/092559gwqo2p7zplvrlc72.jpg",
				"http://img.cjdby.com/data/attachment/forum/201510/10/092559o0kj000ikr22oj9i.jpg",
				"http://img.cjdby.com/data/attachment/forum/201510/10/092557qmop2162wroweo2g.jpg" };

		for (int k = nSerialNumber; k < nPicListCount; ++k) {
			Media_item item = new Media_item();
			int nListIndex = new Random().nextInt(10);

			item.serial_number = k + 1;
			item.play_url = picture_list[nListIndex];
			item.media_type = 4;
			item.repeat = true;
			item.play_length = 1;
			mediaList.add(item);
		}

		return mediaList;
	}

	public String getYoutubeVideoId(String youtubeUrl) {
		String video_id = null;

		Pattern compiledPattern = Pattern.compile(reg, Pattern.CASE_INSENSITIVE);
		Matcher matcher = compiledPattern.matcher(youtubeUrl);

		if (matcher.find()) {
			video_id = matcher.group(1);
		}
		return video_id;
	}

	/**
	 * Returns null when the response is not a List or is empty; otherwise it returns one item per
	 * non-null row, even if none of that row's fields parsed.
	 */
	public synchronized ArrayList<Media_item> get_media_playlist(int session_no, int first_time_logging, int playlist_number) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("storeprocedure", "GetAudioVideoAndPicturePlayList");
		params.put("param1", String.valueOf(session_no));
		params.put("param2", String.valueOf(first_time_logging));
		params.put("param3", String.valueOf(playlist_number));

		Object callRet = HttpHelper.create().postForTable(AppState.databaseUrl, params, List.class);
		if (callRet != null && callRet instanceof List<?>) {
			List listRet = (List) callRet;
			if (DeviceUtils.isNullOrEmpty(listRet)) {
				return null;
			}
			ArrayList<Media_item> mediaList = new ArrayList<Media_item>();
			for (int i = 0; i < listRet.size(); i++) {
				JSONObject jsonItem = (JSONObject) listRet.get(i);
				if (jsonItem != null) {
					Media_item item = new Media_item();
					try {
						if (jsonItem.has("serial_number")) {
							try {
								// A value that is not an Integer, such as a numeric string, fails
								// the cast, is logged and leaves the default in place; the other
								// fields are still read.
								item.serial_number = (Integer) jsonItem.get("serial_number");
							}
							catch (Exception e) {
								Log.e("TrainingCmd", "Failed to parse media play list", e);
							}
						}

						if (jsonItem.has("play_length")) {
							try {
								item.play_length = (Integer) jsonItem.get("play_length");
							}
							catch (Exception e) {
								Log.e("TrainingCmd", "Failed to parse media play list", e);
							}
						}

						// The url fields are read in the order audio, video, picture, each setting
						// both play_url and media_type, so a row with several urls ends up with
						// the last one present.
						if (jsonItem.has("audio_url_west")) {
							try {
								item.play_url = jsonItem.get("audio_url_west").toString();
								item.media_type = 1;
							}
							catch (Exception e) {
								Log.e("TrainingCmd", "Failed to parse media play list", e);
							}
						}

						if (jsonItem.has("repeat_mode")) {

							try {
								String repeat = jsonItem.get("repeat_mode").toString();
								if (repeat != null && repeat.equalsIgnoreCase("n")) {
									item.repeat = false;
								}
								else {
									item.repeat = true;
								}
							}
							catch (Exception e) {
								Log.e("TrainingCmd", "Failed to parse media play list", e);
							}
						}

						// When both are present, display_length overwrites play_length.
						if (jsonItem.has("display_length")) {
							try {
								item.play_length = (Integer) jsonItem.get("display_length");
							}
							catch (Exception e) {
								Log.e("TrainingCmd", "Failed to parse media play list", e);
							}
						}

						if (jsonItem.has("video_url_west")) {
							try {
								String videoUrl = jsonItem.get("video_url_west").toString();
								String youtbe_id = null;
								if (videoUrl != null) {
									youtbe_id = this.getYoutubeVideoId(videoUrl);
									if (youtbe_id != null) {
										item.play_url = youtbe_id;
										item.media_type = 3;
									}
									else {
										item.media_type = 2;
										item.play_url = videoUrl;
									}
								}

							}
							catch (Exception e) {
								Log.e("TrainingCmd", "Failed to parse media play list", e);
							}
						}
						if (jsonItem.has("picture_url_west")) {
							try {
								item.play_url = jsonItem.get("picture_url_west").toString();
								item.media_type = 4;
							}
							catch (Exception e) {
								Log.e("TrainingCmd", "Failed to parse media play list", e);
							}
						}

						if (jsonItem.has("volume_level")) {
							try {
								item.volume_level = (Integer) jsonItem.get("volume_level");

								// Negative values are raised to 0, and values above 100 fall back
								// to 50 rather than 100; for example, 150 becomes 50.
								if (item.volume_level < 0) {
									item.volume_level = 0;
								}
								else if (item.volume_level > 100) {
									item.volume_level = 50;
								}
							}
							catch (Exception e) {
								Log.e("TrainingCmd", "Failed to parse media play list", e);
							}
						}

						mediaList.add(item);
					}
					catch (Exception e) {
						Log.e("TrainingCmd", "Failed to parse media play list", e);
					}
				}
			}
			return mediaList;

		}
		return null;
	}

	/**
	 * Returns null when there is no first row. Media numbers equal to the last seen ones come back
	 * as -1, and the command is acknowledged only when something is new.
	 */
	public synchronized Cmd_Property get_training_command() {

		Map<String, String> params = new HashMap<String, String>();
		params.put("storeprocedure", "Get_Training_Command");
		params.put("param1", String.valueOf(AppState.userNumber));
		params.put("param2", "w");

		Object cmdRet = AppState.firstElement(HttpHelper.create().postForObject(AppState.databaseUrl, params, List.class));
		if (cmdRet == null) {
			return null;
		}

		Cmd_Property cmdResult = new Cmd_Property();	
		Map<String, Object> map = (Map<String, Object>) cmdRet;
			
		cmdResult.audio_no = this.Object2int(map.get("audio_number"));
		cmdResult.video_no = this.Object2int(map.get("video_clip_number"));
		cmdResult.pic_no = this.Object2int(map.get("picture_number"));
		cmdResult.command_type = this.Object2int(map.get("command_type"));
		cmdResult.command_data = "";
		if (map.get("command_data") != null) {
			cmdResult.command_data = map.get("command_data").toString();
		}

		cmdResult.logutTimer = 0;
		cmdResult.serial_no = this.Object2int(map.get("serial_number"));
		// Any missing media number (-2) returns the raw values at once, without updating the
		// history or acknowledging.
		if (cmdResult.audio_no == -2 || cmdResult.video_no == -2 || cmdResult.pic_no == -2) {

			return cmdResult;
		}
		else {
			int timer = this.Object2int(map.get("logout_timer"));
			// A timer is reported only when it is positive and differs from the stored one; for
			// example, a stored 30 and a received 30 leave logutTimer at 0.
			if (this.m_cmdHistory.logout_timer != timer && timer > 0) {
				this.m_cmdHistory.logout_timer = timer;
				cmdResult.logutTimer = timer;
			}

			if (map.get("Screen_background_color") != null) {
				String colorStr = map.get("Screen_background_color").toString();
				if (colorStr != null) {
					// The hex digits after removing "#" are parsed and full alpha is set; for
					// example, "#336699" gives 0x336699, which becomes 0xFF336699.
					int color = Integer.parseInt(colorStr.replace("#", ""), 16);
					color = color | (0XFF << 24);
					cmdResult.bkColor = color;
				}
			}

			// Each number that is unchanged is reported as -1, and a changed one becomes the new
			// history value.
			if (m_cmdHistory.audio_no == cmdResult.audio_no) {
				cmdResult.audio_no = -1;
			}
			else {
				m_cmdHistory.audio_no = cmdResult.audio_no;
			}

			if (m_cmdHistory.video_no == cmdResult.video_no) {
				cmdResult.video_no = -1;
			}
			else {
				m_cmdHistory.video_no = cmdResult.video_no;
			}

			if (m_cmdHistory.pic_no == cmdResult.pic_no) {
				cmdResult.pic_no = -1;
			}
			else {
				m_cmdHistory.pic_no = cmdResult.pic_no;
			}

			// Command data shorter than 3 characters forces type 0, which then goes through the
			// same unchanged check.
			if (cmdResult.command_data.length() < 3) {
				cmdResult.command_type = 0;
			}
			if (m_cmdHistory.command_type == cmdResult.command_type) {
				cmdResult.command_type = -1;
			}
			else {
				m_cmdHistory.command_type = cmdResult.command_type;
			}

			// Check new camera command
			cmdResult.hasNewCameraCommand = true;
			// The comparison ignores case, and the history is updated either way.
			if (m_cmdHistory.command_data.equalsIgnoreCase(cmdResult.command_data)) {
				cmdResult.hasNewCameraCommand = false;
			}
			m_cmdHistory.command_data = cmdResult.command_data;

			// Check new list
			if (cmdResult.audio_no > 0 || cmdResult.video_no > 0 || cmdResult.pic_no > 0 || cmdResult.command_type > 0 || cmdResult.hasNewCameraCommand) {
				cmdResult.hasNewPlayList = true;
			}
			else {
				cmdResult.hasNewPlayList = false;
				return cmdResult;
			}

			cmdResult.map_cmd = map;

			this.notify_training_command_done(cmdResult.serial_no);

			return cmdResult;
		}

	}

	/**
	 * Sends the serial number back to the server; the response is ignored.
	 */
	public synchronized void notify_training_command_done(int serial_number) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("storeprocedure", "Training_Command_Done");
		params.put("param1", String.valueOf(serial_number));
		HttpHelper.create().postForObject(AppState.databaseUrl, params, List.class);
	}

	/**
	 * Returns at most three items, in the order audio, picture, video, each taking its serial
	 * number from the matching number field. Its field reads match the map that
	 * get_training_command stores in map_cmd.
	 */
	public synchronized ArrayList<Media_item> parseMediaFromTrainingCmd(Map<String, Object> map) {
	
		Media_item item = new Media_item();
		ArrayList<Media_item> mediaList = new ArrayList<Media_item>();
		int audioNo = this.Object2int(map.get("audio_number"));
		int videoNo = this.Object2int(map.get("video_clip_number"));
		int picNo = this.Object2int(map.get("picture_number"));
		if (audioNo > 0) {
			item.serial_number = audioNo;
			item.media_type = 1;
			item.play_url = map.get("audio_url").toString();
			String repeat = map.get("audio_repeat_mode").toString();
			if (repeat != null && repeat.equalsIgnoreCase("n")) {
				item.repeat = false;
			}
			else {
				item.repeat = true;
			}

			mediaList.add(item);
		}

		if (picNo > 0) {
			item = new Media_item();
			item.serial_number = picNo;
			item.media_type = 4;
			item.play_url = map.get("picture_url").toString();
			mediaList.add(item);
		
		}

		// A video url with a recognizable YouTube id is stored as that id with type 3; any other
		// url is stored unchanged with type 2.
		if (videoNo > 0) {
			item = new Media_item();
			item.serial_number = videoNo;
			String videoUrl = map.get("video_url").toString();
			String youtbe_id = null;
			if (videoUrl != null) {
				youtbe_id = this.getYoutubeVideoId(videoUrl);
				if (youtbe_id != null) {
					item.play_url = youtbe_id;
					item.media_type = 3;
				}
				else {
					item.media_type = 2;
					item.play_url = videoUrl;
				}
				
				String repeat = map.get("video_repeat_mode").toString();
				if (repeat != null && repeat.equalsIgnoreCase("n")) {
					item.repeat = false;
				}
				else {
					item.repeat = true;
				}
				
				mediaList.add(item);
			}
		}
		return mediaList;
	}
}
