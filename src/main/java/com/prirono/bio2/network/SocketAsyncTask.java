/*
 * Runs a background writer for packets. Producers call send to put ProtocolMessage packets into a
 * bounded queue, and doInBackground polls that queue and writes each packet's bytes to a lazily
 * opened socket. A failed connect or write closes the socket and loses that packet; the next
 * packet triggers a new connection attempt. The volatile flags let other threads end the loop:
 * stop writes what is queued before returning, while destroy discards the rest.
 */
package com.prirono.bio2.network;

import android.os.AsyncTask;
import android.util.Log;

import app.state.AppState;
import com.prirono.bio2.model.ProtocolMessage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Background sender. send() queues packets from any thread, and this task writes them in order to
 * one TCP socket, opened lazily from AppState.serverHost and AppState.serverPort.
 */
public class SocketAsyncTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Checked between packets, so destroy takes effect after the current write; volatile makes
     * writes from other threads visible to the loop.
     */
    private volatile boolean mustDestroyNow = false;
    /**
     * Read once per outer pass; when set, the loop flushes the queue, closes the socket and ends
     * the task.
     */
    private volatile boolean userHasStopped = false;
    
    private Socket socket = null;
    private DataOutputStream dataoutPutStream = null;
    
    private BlockingQueue<ProtocolMessage> _queue = null;
    
    public SocketAsyncTask()
    {
        // setup queue with limited capacity
        _queue = new ArrayBlockingQueue<>(1024);
    }
    
    public void destroy()
    {
        mustDestroyNow = true;
    }
    
    public void stop()
    {
        userHasStopped = true;
    }
    
    /**
     * Clearing the flag before the loop sees it cancels a pending stop; once doInBackground has
     * returned, this does not resume sending.
     */
    public void start()
    {
        userHasStopped = false;
    }
    
    
    public void send(ProtocolMessage packet)
    {
        try {
            // add throws IllegalStateException when all 1024 slots are full; the catch logs it and
            // the packet is lost rather than blocking the caller.
            _queue.add(packet);
        } catch (Exception e) {
            Log.e("SocketAsyncTask", " _queue.add:" + e);
        }
    }
    
    @Override
    protected Void doInBackground(Void... params)
    {
        ProtocolMessage packet;
        
        while (!mustDestroyNow)
        {
            // Polls every 20 ms while idle, and the flags are checked again after each sleep.
            if (_queue.isEmpty())
            {
                try
                {
                    Thread.sleep(20);
                }
                catch (InterruptedException e)
                {
                    Log.e("BVP", "", e);
                }
            }

            // drain the queue
            while ((!_queue.isEmpty()) && (!mustDestroyNow))
            {
                // Removed before writing, so a failed write loses this packet; there is no retry.
                packet = _queue.remove();
                
                try
                {
                    DataOutputStream outputStream = getDataOutputStream();
                    if (outputStream != null)
                    {
                        outputStream.write(packet.buffer);
                    }
                    else 
                    {
                        // A null stream means the connection attempt failed; closing resets state
                        // so the next packet tries to connect again.
                        closeSocket();
                    }
                }
                catch (Exception e)
                {
                    closeSocket();
                    Log.e("BVP", "Failed to write to socket", e);
                }
            }
            
            // Stop path: flush whatever arrived since the drain above, then close the socket and
            // end the task.
            if (userHasStopped)
            {
                while ((!_queue.isEmpty()) && (!mustDestroyNow))
                {
                    packet = _queue.remove();
                    
                    try
                    {
                        DataOutputStream outputStream = getDataOutputStream();
                        outputStream.write(packet.buffer);
                    }
                    catch (Exception e)
                    {
                        closeSocket();
                        Log.e("BVP", "Failed to write to socket", e);
                    }
                    
                }
                
                // discard any remaining elements
                if (!_queue.isEmpty())
                {
                    // Only non-empty here if destroy was set during the flush.
                    _queue.clear();
                }

                closeSocket();
                return null;
            }
        }
        
        // discard any remaining elements

        if (!_queue.isEmpty())
        {
            // Destroy path: queued packets are discarded, not sent.
            _queue.clear();
        }
        
        closeSocket();

        return null;
    }
    
    
    /**
     * Returns null when the socket can't be opened. The port string is parsed on each attempt, so
     * a non-numeric port is logged and yields null.
     */
    private DataOutputStream getDataOutputStream()
    {
        if (socket == null)
        {
            // A new socket needs a new stream, so the old stream reference is dropped first.
            dataoutPutStream = null;
            
            try
            {
                socket = new Socket(AppState.serverHost, Integer.parseInt(AppState.serverPort));
            }
            catch (NumberFormatException e)
            {
                Log.e("BVP", "NumberFormatException Failed to open socket" + e.toString());
            }
            catch (UnknownHostException e)
            {
                Log.e("BVP", "UnknownHostException Failed to open socket" + e.toString());
            }
            catch (IOException e)
            {
                Log.e("BVP", "IOException Failed to open socket" + e.toString());
            }
        }
        
        if (socket != null && dataoutPutStream == null)
        {
            try
            {
                dataoutPutStream = new DataOutputStream( socket.getOutputStream() );
            }
            catch (IOException e)
            {
                Log.e("BVP", "Failed to open DataOutputStream", e);
            }
        }
        
        return dataoutPutStream;
    }
    
    
    /**
     * Both fields are nulled in finally even when close fails, so the next getDataOutputStream
     * opens a fresh connection.
     */
    private void closeSocket()
    {
        if (dataoutPutStream != null)
        {
            try
            {
                dataoutPutStream.close();
            }
            catch (IOException e)
            {
                Log.e("BVP", "Failed to close DataOutputStream", e);
            }
            
            finally
            {
                dataoutPutStream = null;
            }
        }
        
        
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                Log.e("BVP", "Failed to close socket", e);
            }
            
            finally
            {
                socket = null;
            }
        }
    }
    

}
