/*
 * Plays audio file paths one at a time from a queue on a single background handler thread, reusing
 * one MediaPlayer for every track. Callers register a callback per path and are told when that
 * path starts, finishes or fails to load. The queue, the callback map and the current path are
 * read and changed under the monitor of playQueue. activeQueue must run first, because queueing
 * calls return early while the player is null, and inactiveQueue tears the thread and player down.
 * When a track completes, process is called again, so playback chains through the queue until it
 * is empty.
 */
package cn.ac.alvario.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import java.io.IOException;
import java.util.LinkedList;

public class AudioPlayQueue
{
    /**
     * Pending paths in play order; its monitor is also the lock that guards the other shared state
     * in this class.
     */
    private final LinkedList<String> playQueue = new LinkedList<>();

    /**
     * One callback per path; a second observeTask call for the same path replaces the earlier
     * callback.
     */
    private final ArrayMap<String, PlayCallback> callbackMap = new ArrayMap<>();

    private volatile MediaPlayer player;

    /**
     * Path last polled by process; it is the key used to find the callback for start, finish and
     * error events.
     */
    private volatile String currentPlay;

    /**
     * Because there is a single worker thread, posted process runs happen one after another and
     * never overlap.
     */
    private HandlerThread workerThread;

    private Handler mWorker;

    public interface PlayCallback
    {
        void onStart(String filePath);

        void onFinish(String filePath);

        void onError(String filePath);

        String getPath();
    }


    /**
     * The holder idiom creates the instance on first call, relying on the JVM's thread-safe class
     * initialisation.
     */
    public static final AudioPlayQueue getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    public static final class SingletonHolder
    {
        private static final AudioPlayQueue INSTANCE = new AudioPlayQueue();
    }

    private AudioPlayQueue()
    {

    }

    /**
     * Must run before add2Queue or playTaskNowAndCleanQueue can do anything; the completion
     * listener sends each finished track to playComplete.
     */
    public void activeQueue()
    {
        LogUtils.LOGE("AudioPlayQueue activeQueue ");


        synchronized (playQueue)
        {
            workerThread = new HandlerThread("voice-worker");

            workerThread.start();

            mWorker = new Handler(workerThread.getLooper());

            player = new MediaPlayer();
            player.setOnCompletionListener(mp -> playComplete(mp));
        }
    }

    /**
     * Does nothing if the queue was never activated; registered callbacks are dropped without
     * receiving onFinish.
     */
    public void inactiveQueue()
    {
        LogUtils.LOGE("AudioPlayQueue inactiveQueue ");

        synchronized (playQueue)
        {
            if (player == null)
            {
                return;
            }
            // Quitting the looper discards any process runs that are still queued but have not yet
            // run.
            workerThread.quit();

            playQueue.clear();

            player.stop();

            player.release();

            player = null;

            workerThread = null;

            mWorker = null;

            callbackMap.clear();
        }
    }


    /**
     * Always returns true; if the path is already playing, onStart fires at once, so an observer
     * that registers late still sees the current state.
     */
    public boolean observeTask(String filePath, PlayCallback callback)
    {
        LogUtils.LOGE("AudioPlayQueue observeTask \n" + filePath);

        synchronized (playQueue)
        {
            callbackMap.put(filePath, callback);

            if (TextUtils.equals(filePath, currentPlay)
                    && player != null
                    && player.isPlaying())
            {
                callback.onStart(filePath);
            }
            return true;
        }
    }

    /**
     * False while the track is still preparing or after it ends, even if the path matches
     * currentPlay.
     */
    public boolean isCurrentPlaying(String filePath)
    {
        LogUtils.LOGE("AudioPlayQueue isCurrentPlaying \n" + filePath);

        synchronized (playQueue)
        {
            return TextUtils.equals(currentPlay, filePath) && player != null && player.isPlaying();
        }
    }

    /**
     * Removes whatever callback is mapped to callback.getPath(), which may be a different object
     * than the one passed in.
     */
    public void unObserveTask(PlayCallback callback)
    {
        LogUtils.LOGE("AudioPlayQueue unObserveTask \n" + callback);

        if (callback == null)
        {
            return;
        }
        synchronized (playQueue)
        {
            callbackMap.remove(callback.getPath());
        }
    }

    /**
     * Empty paths are ignored, and paths added before activeQueue are dropped.
     */
    public void add2Queue(String filePath)
    {
        LogUtils.LOGE("AudioPlayQueue add2Queue \n" + filePath);

        if (TextUtils.isEmpty(filePath))
        {
            return;
        }

        synchronized (playQueue)
        {
            if (player == null)
            {
                return;
            }

            // Removing first moves an already queued path to the tail, so it appears only once.
            // process starts it when nothing is playing; else the running track's completion does.
            playQueue.remove(filePath);

            playQueue.add(filePath);

            process();
        }
    }

    /**
     * Example: while x plays with a and b queued, x gets onFinish, a and b are dropped, and
     * filePath plays next. Every callback is cleared, so observers must call observeTask again for
     * the new path.
     */
    public void playTaskNowAndCleanQueue(String filePath)
    {
        LogUtils.LOGE("AudioPlayQueue playTaskNowAndCleanQueue \n" + filePath);

        synchronized (playQueue)
        {
            if (player == null)
            {
                return;
            }
            playQueue.clear();

            PlayCallback callback = callbackMap.get(currentPlay);
            if (callback != null)
            {
                callback.onFinish(currentPlay);
            }
            callbackMap.clear();

            if (player.isPlaying())
            {
                player.stop();
            }

            playQueue.addFirst(filePath);
            process();
        }
    }

    /**
     * Same clearing as playTaskNowAndCleanQueue but queues nothing; the player is kept for later
     * use.
     */
    public void stopPlay()
    {
        synchronized (playQueue)
        {
            LogUtils.LOGE("AudioPlayQueue stopPlay");

            playQueue.clear();

            PlayCallback callback = callbackMap.get(currentPlay);
            if (callback != null)
            {
                callback.onFinish(currentPlay);
            }
            callbackMap.clear();

            if (player != null && player.isPlaying())
            {
                player.stop();
            }
        }
    }

    /**
     * Runs on the worker thread; prepare loads the file outside the lock so other callers are not
     * blocked meanwhile.
     */
    private void process()
    {
        mWorker.post(() ->
        {
            try
            {
                LogUtils.LOGE("AudioPlayQueue process ");
                MediaPlayer player = AudioPlayQueue.this.player;
                synchronized (playQueue)
                {

                    if (player == null)
                    {
                        return;
                    }


                    // While a track is playing, the queue is left alone; that track's completion
                    // calls process again.
                    if (player.isPlaying())
                    {
                        return;
                    }

                    currentPlay = playQueue.poll();

                    LogUtils.LOGE("AudioPlayQueue process currentPlay \n" + currentPlay);

                    // An empty queue ends the chain and leaves currentPlay null.
                    if (TextUtils.isEmpty(currentPlay))
                    {
                        return;
                    }

                    // reset returns the player to idle so a new data source can be set after a
                    // stop or completion.
                    player.reset();

                    player.setDataSource(currentPlay);

                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                player.prepare();

                synchronized (playQueue)
                {
                    // the queue may have been deactivated while preparing
                    if (player != AudioPlayQueue.this.player)
                    {
                        return;
                    }

                    // The callback is looked up after prepare, so observers registered during
                    // loading still receive onStart.
                    PlayCallback callback = callbackMap.get(currentPlay);

                    LogUtils.LOGE("AudioPlayQueue process get callback \n" + (callback == null ? "null" : currentPlay));

                    if (callback != null)
                    {
                        callback.onStart(currentPlay);
                    }

                    player.start();

                    LogUtils.LOGE("AudioPlayQueue process start play");
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();

                // A file that fails to load is reported and skipped, and the next queued path is
                // tried, unless the queue was deactivated meanwhile.
                synchronized (playQueue)
                {
                    PlayCallback callback = callbackMap.get(currentPlay);
                    if (callback != null)
                    {
                        callback.onError(currentPlay);
                    }

                    // The failed path's callback is dropped so it receives no further events.
                    callbackMap.remove(currentPlay);

                    if (mWorker != null)
                    {
                        process();
                    }
                }
            }
        });
    }

    /**
     * Each observer gets one onFinish per play, after which its callback is removed. If the player
     * has been replaced or released since the track started, the chain stops here.
     */
    private void playComplete(MediaPlayer mediaPlayer)
    {
        synchronized (playQueue)
        {
            PlayCallback callback = callbackMap.get(currentPlay);

            if (callback != null)
            {
                callback.onFinish(currentPlay);

                callbackMap.remove(callback.getPath());
            }

            if (player != mediaPlayer)
            {
                return;
            }

            process();
        }
    }
}
