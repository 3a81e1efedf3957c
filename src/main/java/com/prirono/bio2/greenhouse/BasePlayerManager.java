/*
 * Holds the state and flow shared by the audio, video and picture players: a play list, the
 * current item and its position, a stop timer and the saved device volume. Every step posts
 * messages to a shared static Handler, and a PLAY_MSG message is how the next item gets requested;
 * completion, errors and the stop timer all send it. onPlayNext then stops the current item, picks
 * the next one unless the current one repeats, shows the view, sets the volume and calls the
 * subclass's play. m_hostView and m_msgHandler are static and must be set before any player posts
 * an event or changes the volume.
 */
package com.prirono.bio2.greenhouse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.prirono.bio2.activities.GreenHouseActivity;
import com.prirono.bio2.model.SessionEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

abstract class BasePlayerManager {
    protected final static String TAG="PlayerManager";
    static Activity m_hostView=null;
    static Handler m_msgHandler=null;
    protected  int PLAY_MSG=0;
    protected int m_sysMaxVol=-1;
    protected int m_sysVol=-1;
    protected String TYPE="Unkonw";
    protected Timer m_mediaStopTime=null;

    /**
     * Shared by all players so that adjustVolume can keep the louder of the audio and video
     * levels; the audio and video stop methods zero their own level.
     */
    static int m_iVideoVol=0;
    static int m_iAudioVol=0;
    List<Media_item> media_play_list=new ArrayList<Media_item>();
    Media_item cur_play_item=null;
    public int m_next_media_pos=0;
    public abstract int releasePlayer();
    public abstract int initPlayer();
    public abstract void play();
    protected abstract void stop();
    protected abstract void hidePlayView();
    protected abstract void showPlayView();
    /**
     * Clearing repeat and setting error makes onPlayNext move past the failed item instead of
     * playing it again, and lets getPlayState detect a list in which every item failed.
     */
    protected void onPlayError(){
        postEvent2UI(21,0,"Play "+TYPE+" failed");
        if(!GreenHouseActivity.suppressEventReport) {
            reportEvent(SessionEventType.GH_EVT_FAILED_TO_PLAY_MEDIA,"Play Error");
        }
        if(cur_play_item!=null){
            cur_play_item.repeat=false;
            cur_play_item.error=true;
        }
        sendPlayNextMsg();
    }
    /**
     * Messages go through m_msgHandler, so the work they trigger runs on that handler's thread,
     * even when they are posted from timers or download threads.
     */
    public static void postEvent2UI(int event,int arg,Object obj){
        Message m=new Message();
        m.what=event;
        m.arg1=arg;
        m.obj=obj;
        m_msgHandler.sendMessage(m);
    }

    public void reportEvent(SessionEventType eventType, String comment){

        Intent event_i=new Intent();
        event_i.setAction("biosignal.GH.APP.EVT");
        event_i.putExtra("eventType",eventType.getValue());
        event_i.putExtra("comment",comment);
        m_hostView.sendBroadcast(event_i);
    }
    protected void init(int playMsg){
        PLAY_MSG=playMsg;
    }
    /**
     * Only one stop timer stays pending, because the old one is cancelled first. A play_length of
     * 30 schedules the next-item request after 30000 ms; a length of 0 leaves the item playing
     * until it ends or fails.
     */
    protected void  setStopPlayTimer(){
        if(m_mediaStopTime!=null){
            m_mediaStopTime.cancel();
        }
        if(cur_play_item==null || cur_play_item.play_length==0){
            return;
        }
        m_mediaStopTime=new Timer();
        m_mediaStopTime.schedule(new TimerTask() {
            @Override
            public void run() {
                sendPlayNextMsg();
            }
        },cur_play_item.play_length*1000);
    }
    public void sendPlayNextMsg()
    {
        Log.e(TAG,"sendPlayNextMsg");
        postEvent2UI(PLAY_MSG,0,null);
    }
    public void onPlayNext() {
        stop();
        if(m_mediaStopTime!=null){
            m_mediaStopTime.cancel();
        }
        // A repeating item is played again; get_next_item clears repeat on every item except the
        // last, so only the last item can loop.
        if(cur_play_item==null || !cur_play_item.repeat){
            cur_play_item=get_next_item();
        }
        // At the end of the list no view is shown; only the video and picture players post event
        // 26.
        if(cur_play_item==null){
            if(!TYPE.equals("AUDIO")) {
                postEvent2UI(26,0,null);
            }
            return;
        }
        showPlayView();
        postEvent2UI(21,0,String.format("Will play %s,length %d, %d of %d",TYPE,cur_play_item.play_length,m_next_media_pos,media_play_list.size()));
        // Type 1 sets the audio level, type 4 keeps both stored levels, and every other type sets
        // the video level; adjustVolume then combines them.
        if(cur_play_item.media_type==1){
            m_iAudioVol=cur_play_item.volume_level;
        } else if(cur_play_item.media_type ==4){
            // media type 4 leaves the stored volumes unchanged
        } else {
            m_iVideoVol=cur_play_item.volume_level;
        }
        adjustVolume();
        play();
    }

    /**
     * This takes the loudest of the item's level and both stored levels, so one stream does not
     * turn down another. Levels are percentages: 50 with a maximum of 15 gives 7 after integer
     * division. The device volume is saved only on the first call after the start or after
     * restoreVolume.
     */
    void adjustVolume() {
        if(cur_play_item==null ||cur_play_item.volume_level==0){
            return;
        }
        int vol=cur_play_item.volume_level;
        if(vol<m_iVideoVol){
            vol=m_iVideoVol;
        }
        if(vol<m_iAudioVol){
            vol=m_iAudioVol;
        }

        AudioManager audioManager = (AudioManager) m_hostView.getSystemService(Context.AUDIO_SERVICE);
        if(m_sysVol==-1){
            m_sysVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            m_sysMaxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); // Get the maximum device volume
        }
        // volume levels are percentages of the device maximum
        vol=vol*m_sysMaxVol/100;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public void restoreVolume(){
        if(m_sysVol==-1){
            return;
        }
        AudioManager audioManager = (AudioManager) m_hostView.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_sysVol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        // Set back to -1 so that the next adjustVolume saves the device volume again.
        m_sysVol=-1;
    }

    synchronized void push_media_item(Media_item mi){
        media_play_list.add(mi);
    }
    synchronized void clear_media_list(){
        // Stops first, so nothing keeps playing an item that has been removed from the list.
        stop();
        media_play_list.clear();
        m_next_media_pos=0;
        cur_play_item=null;
    }
    /**
     * Returns 0 for an empty list or one in which every item failed, 1 once the list has run past
     * its end, and 2 otherwise. With 3 items the position is 3 after the last item; the next
     * get_next_item call sets it to 4, and only then does the state become 1.
     */
    public synchronized int getPlayState(){
        int res=0;
        if(media_play_list.size()==0){
            return 0;
        }
        boolean error_all=true;
        for(int i=0;i<media_play_list.size();i++){
            if(media_play_list.get(i).error){
                continue;
            }
            error_all=false;
            break;
        }
        if(error_all){
            return 0;
        }
        if(m_next_media_pos>media_play_list.size()){
            res=1;
        } else{
            res=2;
        }
        return res;
    }
    synchronized Media_item get_next_item(){
        if(media_play_list.size()<=m_next_media_pos){
            // Moving the position past size marks the list as finished for getPlayState, which a
            // position equal to size would not do.
            m_next_media_pos=media_play_list.size()+1;
            return null;
        }
        Media_item mi=media_play_list.get(m_next_media_pos);

        // Repeat is kept only on the last item.
        if(m_next_media_pos<media_play_list.size()-1){
            mi.repeat=false;
        }

        m_next_media_pos++;

        return mi;
    }

}
