/*
 * Plain holder for media counters, a logout timer, and a command's type and data.
 */
package com.prirono.bio2.greenhouse;

class CmdHistory {
    int audio_no=0;
    int video_no=0;
    int pic_no=0;
    int logout_timer=0;
    public int command_type=0;
    public String command_data="";
    public CmdHistory()
    {

    }
}
