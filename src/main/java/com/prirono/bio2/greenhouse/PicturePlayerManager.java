/*
 * Shows picture items. play downloads the item's URL on a new thread, decodes a Bitmap and posts
 * it as event 22; setImg scales the Bitmap to the ImageView and starts the stop timer. Each
 * download is stamped with its start time and stop sets the stamp to 0, so a download that
 * finishes after a stop or after a newer play drops its result. A null bitmap skips to the next
 * item, and failures go through onPlayError.
 */
package com.prirono.bio2.greenhouse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

class PicturePlayerManager  extends BasePlayerManager{
    ImageView m_img_view=null;
    Thread m_downloadT=null;
    InputStream m_imageStream=null;
    volatile long m_lTimestamp=0;
    public PicturePlayerManager(int play_msg){
        TYPE="PIC";
        init(play_msg);
    }
    @Override
    public int initPlayer() {
        return 0;
    }

    @Override
    public int releasePlayer() {
        stop();
        return 0;
    }

    @Override
    public void stop() {
        try {
            // Clearing the stamp first makes a running download drop its result even if closing
            // the stream or interrupting the thread fails; closing the stream can end a read that
            // is blocked on the network.
            m_lTimestamp=0;
            if (m_downloadT == null) {
                return;
            }
            if(m_imageStream!=null){
                m_imageStream.close();
            }
            m_downloadT.interrupt();
        }catch (Exception e){
            Log.e(TAG,"Failed to stop thread"+e
            );
        }
    }

    @Override
    public void hidePlayView() {
        stop();
        m_img_view.setVisibility(View.GONE);
    }

    @Override
    protected void showPlayView() {
        m_img_view.setVisibility(View.VISIBLE);
    }

    public void setImg(final Bitmap bp){
        if(bp==null){
            sendPlayNextMsg();
            return;
        }
        if(cur_play_item==null){
            return;
        }
        postEvent2UI(21,0,"Now show pic "+String.valueOf(m_next_media_pos));
        try {
            // The bitmap is scaled to the view's current size, so a view that has not been laid
            // out yet (size 0) makes this throw and the item is marked failed.
            Bitmap processedBitmap = Bitmap.createScaledBitmap( bp, m_img_view.getWidth(), m_img_view.getHeight(), false);
            m_img_view.setImageBitmap(processedBitmap);
        }catch (Exception e)
        {
            onPlayError();
            return;
        }
        // A repeating picture gets no timer and stays on screen until the next request.
        if(!cur_play_item.repeat){
            setStopPlayTimer();
        }

    }
    @Override
    public void play() {
        if(cur_play_item==null){
            m_lTimestamp=0;
            return;
        }
        final long timerID=m_lTimestamp=new Date().getTime();
        m_downloadT =new Thread() {
            @Override
            public void run() {
                if(cur_play_item==null){
                    return;
                }
                String url = cur_play_item.play_url;
                try {
                    URL url1 = new URL(url);
                    URLConnection con = url1.openConnection();
                    InputStream in = con.getInputStream();
                    m_imageStream = in;
                    if(in==null)
                    {
                        onPlayError();
                        return;
                    }
                    Bitmap bp;
                    try {
                        bp = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    // A stamp that has changed means stop or a newer play came after this download
                    // began, so this bitmap is discarded.
                    if(timerID!=m_lTimestamp){
                        return;
                    }
                    postEvent2UI(22,0,bp);
                } catch(OutOfMemoryError e){
                    Log.e(TAG,"Get training cmd faild:"+e);
                    onPlayError();
                }catch (Exception e) {
                    Log.e(TAG,"Error occured while play pic:"+e);
                    onPlayError();
                }
            }
        };
        m_downloadT.start();
    }

}
