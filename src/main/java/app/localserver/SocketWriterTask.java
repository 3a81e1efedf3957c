package app.localserver;

import android.os.AsyncTask;
import android.util.Log;

import app.protocol.ProtocolMessage;
import app.state.AppState;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Async task for processing messages in network message queue for asynchronous
 * (queued) message write operations.
 *
 */
public class SocketWriterTask extends AsyncTask<Void, Void, Void> {
	
    /**
     * Socket and stream are opened lazily by openStream and reset to null by closeStreams.
     */
    public Socket _socket;
	public DataOutputStream _output;
    /** queued messages */
    public BlockingQueue<ProtocolMessage> _queue;
    /** task is supposed to stop */
    public volatile boolean _stopped;
    /** task is supposed to close */
	public volatile boolean _closing;

    public SocketWriterTask() {
        super();
		_stopped = false;
		_closing = false;
		_socket = null;
		_output = null;
        this._queue = new LinkedBlockingQueue<ProtocolMessage>();
	}

	/**
	 * Stream closes before socket; each field is nulled even if its close fails, so the next
	 * openStream reconnects.
	 */
	public final void closeStreams() {
		if (_output != null) {
			try {
				_output.close();
			} catch (IOException e) {
				Log.e("BVP", "Failed to close DataOutputStream", e);
			} finally {
				_output = null;
			}
		}
		if (_socket != null) {
			try {
				_socket.close();
			} catch (IOException e) {
				Log.e("BVP", "Failed to close socket", e);
			} finally {
				_socket = null;
			}
		}
	}

    /**
     * Returns null when no socket can be opened. The port is parsed from
     * AppState.serverPort, so a non-numeric value leaves the socket null.
     */
    public final DataOutputStream openStream() {
        if (_socket == null) {
            _output = null;

            try {
                _socket = new Socket(AppState.serverHost, Integer.parseInt(AppState.serverPort));
            } catch (NumberFormatException nfe) {
                Log.e("BVP", "NumberFormatException Failed to open socket" + nfe.toString());
            } catch (UnknownHostException uhe) {
                Log.e("BVP", "UnknownHostException Failed to open socket" + uhe.toString());
            } catch (IOException ioe) {
                Log.e("BVP", "IOException Failed to open socket" + ioe.toString());
            }
        }
		// An existing stream is reused; the socket is wrapped only when none is held.
		if (_socket !=null && _output == null)
			try {
				_output = new DataOutputStream(_socket.getOutputStream());
			} catch (IOException e) {
				Log.e("BVP", "Failed to open DataOutputStream", e);
			}
        
		return _output;
    }

    /**
     * The queue is unbounded, so add does not fail for capacity; any failure is only logged.
     */
    public void enqueue(ProtocolMessage message) {
        try {
            _queue.add(message);
        } catch (Exception e) {
            Log.e("SocketAsyncTask", " _queue.add:" + e);
        }
    }

	@Override
	public Void doInBackground(Void... params) {
		return writeQueue(params);
	}

    /**
     * Polls the queue until stopped and writes each message's payload to the socket.
     * After a close request the rest of the queue is written and the task ends.
     */
    public Void writeQueue(Void... params) {
        // Sleeps 20 ms while idle instead of blocking on the queue, so the stop and close flags
        // are rechecked.
        while (!_stopped) {
            // Wait for queue
			if (_queue.isEmpty()) {
				try {
                    Thread.sleep(20);
				} catch (InterruptedException e) {
					Log.e("BVP", "", e);
				}
			}

            while (!_queue.isEmpty() && !_stopped) {
                ProtocolMessage message = _queue.remove();

				try {
                    OutputStream output = openStream();
					// With no connection the message is dropped and the next message retries the
					// connect.
					if (output != null)
                        output.write(message.payload);
					else
                        closeStreams();
                } catch (Exception e) {
                    closeStreams();
                    Log.e("BVP", "Failed to write to socket", e);
				}
			}

			if (_closing) {
				// Drain remaining queue in closing mode
                while (!_queue.isEmpty() && !_stopped) {
                    ProtocolMessage message = _queue.remove();

					try {
						OutputStream output = openStream();
                        // A null stream throws here, and the catch drops the message and resets
                        // the connection.
                        output.write(message.payload);
					} catch (Exception e) {
						closeStreams();
						Log.e("BVP", "Failed to write to socket", e);
					}
				}
				
				// Anything still queued is discarded, not written.
				if (!_queue.isEmpty())  //If there are still things left in the queue
					_queue.clear();
                closeStreams();
				return null;
			}
        }
		// Messages left after a stop are discarded, not written.
		if (!_queue.isEmpty()) //If there are still things left in the queue
			_queue.clear();
        closeStreams();
		return null;
	}

	/**
	 * Only clears the flag; a close already under way in writeQueue still ends the task.
	 */
	public void cancelClose() {
		_closing = false;
		
	}

	/**
	 * Takes effect after writeQueue finishes its current batch.
	 */
	public void requestClose() {
		_closing = true;
		
	}
}
