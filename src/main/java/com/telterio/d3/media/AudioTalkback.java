/*
 * Captures 16-bit mono microphone audio at 8000 Hz and streams it to a JPlayer talkback channel.
 * Either start overload prepares an AudioRecord, sets the player's encoder and talk mode, then
 * runs mEncodeTask on a new thread. The matching stop clears the volatile mRecording flag, which
 * ends that thread's read loop, and turns talk mode off. Each chunk read is sent as raw PCM with a
 * rising sequence number. When a VolumeListener is set, the chunk's peak amplitude is also
 * reported as a level from 0 to 50.
 */
package com.telterio.d3.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.telterio.d3.net.TelterioHttpApi;
import com.qihoo.jplayer.JPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioTalkback {
    String mCamSN;
    private static final String TAG = "AudioTalkback";
    private static final int FRAME_RATE = 25;
    private static final int SAMPLE_RATE = 8000;
    /**
     * 16384 bytes hold 8192 16-bit samples, about 1.02 s of mono audio at 8000 Hz.
     */
    private static final int packageSize = 1024 * 16;
    private AudioRecord mAudioRecord;
    private int mPlayerId;
    private JPlayer mPlayer;
    /**
     * Volatile, so the encode thread sees the false written by stop or initAudio on another
     * thread.
     */
    private volatile boolean mRecording;
    private Thread mEncodeThread;
    /**
     * The buffers are static, so every instance shares them.
     */
    private static byte audioPackage[] = new byte[packageSize];
    private static short[] volumeArray = new short[(packageSize / 2)];
    private static final boolean DEBUG_RECORD = false;

    public interface VolumeListener {
        void onUpdateVolume(int volume);
    }

    private VolumeListener mVolumeListener;

    public AudioTalkback(JPlayer player, VolumeListener l) {
        mPlayer = player;
        mVolumeListener = l;
    }

    public boolean isRecording() {
        return mRecording;
    }

    Runnable mEncodeTask = new Runnable() {
        @Override
        public void run() {
            try {
                long seq = 0;
                mAudioRecord.startRecording();
                while (mRecording) {
                    // ret is the number of bytes read, or a negative error code.
                    int ret = mAudioRecord.read(audioPackage, 0, packageSize);
                    // Only these two codes break the loop, which then falls through to the stop
                    // and release below.
                    if (ret == AudioRecord.ERROR_INVALID_OPERATION || ret == AudioRecord.ERROR_BAD_VALUE) {
                        Log.e(TAG, "----- recorder start failed!");
                        break;
                    }
                    if (mVolumeListener != null) {
                        // The whole buffer is decoded as little-endian shorts, bytes past ret
                        // included, so the loop below reads only the first ret/2 samples.
                        ByteBuffer.wrap(audioPackage).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(volumeArray);
                        int v = 0;
                        for (int i = 0; i < ret / 2 && i < volumeArray.length; i++) {
                            int tmp = Math.abs(volumeArray[i]);
                            if (tmp > v)
                                v = tmp;
                        }
                        // The peak is scaled as v*100/65536. For example, a peak of 16384 gives
                        // 25, and full scale, an abs of 32768, gives 50.
                        v = (v * 100) >> 16;
                        mVolumeListener.onUpdateVolume(v);
                    }
                    // encoder type 2: raw PCM
                    mPlayer.talkBack(mPlayerId, seq++, 2, true, audioPackage, ret,
                            System.currentTimeMillis());
                }
                // The recorder is released and nulled, so the next initAudio builds a fresh one.
                mAudioRecord.stop();
                mAudioRecord.release();
                mAudioRecord = null;
            } catch (Exception e) {
                e.printStackTrace();
                // A failed read or send still releases the recorder, so the next start builds a new one.
                if (mAudioRecord != null) {
                    mAudioRecord.release();
                    mAudioRecord = null;
                }
            }
        }
    };

    /**
     * initAudio must run first: it clears mRecording and joins any earlier thread before
     * mRecording is set true for the new one.
     */
    public void start(int playerId) {
        initAudio();
        mPlayerId = playerId;
        mRecording = true;
        mPlayer.setAudioEncoder(playerId, SAMPLE_RATE, FRAME_RATE);
        mPlayer.setTalk(mPlayerId, true);
        mEncodeThread = new Thread(this.mEncodeTask);
        mEncodeThread.start();
    }

    /**
     * Does not wait for the thread, which ends after its current read and then releases the
     * recorder.
     */
    public void stop() {
        mRecording = false;
        mPlayer.setTalk(mPlayerId, false);
    }

    /**
     * Same sequence as start(int), except that talk mode is switched through the given
     * TelterioHttpApi.
     */
    public void start(TelterioHttpApi httpApi, int playerId) {
        initAudio();
        mPlayerId = playerId;
        mRecording = true;
        mPlayer.setAudioEncoder(playerId, SAMPLE_RATE, FRAME_RATE);
        mPlayer.setTalk(httpApi, true);
        mEncodeThread = new Thread(this.mEncodeTask);
        mEncodeThread.start();
    }

    public void stop(TelterioHttpApi httpApi) {
        mRecording = false;
        mPlayer.setTalk(httpApi, false);
    }

    private void initAudio() {
        // An earlier encode thread is stopped and waited for, as it releases the recorder that
        // this start would otherwise share with it.
        mRecording = false;
        if (mEncodeThread != null) {
            try {
                mEncodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        int channel = AudioFormat.CHANNEL_IN_MONO;

        // The buffer is the larger of the device minimum and one frame. One frame is 8000/25
        // samples × 2 bytes = 640 bytes, or 40 ms.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, channel, AudioFormat.ENCODING_PCM_16BIT);
        int targetSize = getMinTargetBufferSize(AudioFormat.ENCODING_PCM_16BIT, SAMPLE_RATE, FRAME_RATE);
        if (targetSize < bufferSize)
            targetSize = bufferSize;

        // Only created when null, which after the join means the previous thread has released its
        // recorder.
        if (mAudioRecord == null)
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, channel,
                    AudioFormat.ENCODING_PCM_16BIT, targetSize);
    }

    /**
     * Returns the bytes in one frame: sample_rate/frame_rate samples times bytes per sample.
     * 16-bit counts 2, and 8-bit or any other format counts 1.
     */
    private int getMinTargetBufferSize(int format, int sample_rate, int frame_rate) {
        int channel_rate = 1;
        switch (format) {
            case AudioFormat.ENCODING_PCM_16BIT: {
                channel_rate = 2;
            }
                break;
            case AudioFormat.ENCODING_PCM_8BIT: {
                channel_rate = 1;
            }
                break;
        }
        // The division runs first, on integers: 8000/25 = 320, then × 2 = 640.
        return sample_rate / frame_rate * channel_rate;
    }
}
