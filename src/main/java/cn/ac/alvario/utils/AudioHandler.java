/*
 * Records microphone audio on a background thread and writes it to a WAV file. startRecord makes a
 * new token and starts a thread that keeps reading while that token is still current, so both
 * stopRecord and a newer startRecord end it. The thread writes a blank header, then the PCM data,
 * then the real header. It ends with exactly one call to onStop or onError.
 */
package cn.ac.alvario.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records 16-bit mono PCM from the microphone at the given frequency into a WAV file. Each
 * recording runs on its own thread, where all RecordListener callbacks arrive.
 */
public class AudioHandler {

    public static final int ERROR_INIT = 1;
    public static final int ERROR_RECORD = 2;
    public static final int ERROR_FILE = 3;

    /**
     * The size of a plain PCM WAV header. Space for it is written first and filled in once the
     * data length is known.
     */
    private static final int WAV_HEADER_SIZE = 44;

    public enum Frequency {
        F_8000(8000);

        private final int frequency;

        Frequency(int frequency) {
            this.frequency = frequency;
        }

        public int getFrequency() {
            return frequency;
        }
    }

    public interface RecordListener {
        void onStart();

        String getFilePath();

        void onVolume(double volume);

        void onStop(File file);

        void onError(int errorId);
    }

    private final int frequency;
    /**
     * The recording in progress; a recorder thread runs while it is still the current one.
     */
    private volatile Object current;

    private AudioHandler(int frequency) {
        this.frequency = frequency;
    }

    public static AudioHandler createHandler(Frequency frequency) {
        return new AudioHandler(frequency.getFrequency());
    }

    /**
     * Replacing the token ends the loop of any earlier recording, which then finishes its own file
     * and calls its own listener.
     */
    public synchronized void startRecord(RecordListener listener) {
        Object token = new Object();
        current = token;
        new Thread(() -> record(token, listener), "audio-recorder").start();
    }

    /**
     * Ends the recording in progress; its thread then finishes the file and calls onStop.
     */
    public synchronized void stopRecord() {
        current = null;
    }

    public void release() {
        stopRecord();
    }

    private void record(Object token, RecordListener listener) {
        int bufferSize = AudioRecord.getMinBufferSize(frequency, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0) {
            listener.onError(ERROR_INIT);
            return;
        }
        // Keeps at least a tenth of a second of samples, at two bytes each. At 8000 Hz that is
        // 8000 / 10 * 2 = 1600 bytes.
        bufferSize = Math.max(bufferSize, frequency / 10 * 2);
        AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (RuntimeException e) {
            LogUtils.LOGE("AudioHandler", "create AudioRecord", e);
            listener.onError(ERROR_INIT);
            return;
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            listener.onError(ERROR_INIT);
            return;
        }
        File file = new File(listener.getFilePath());
        RandomAccessFile out = null;
        int error = 0;
        try {
            out = new RandomAccessFile(file, "rw");
            out.setLength(0);
            out.write(new byte[WAV_HEADER_SIZE]);
            audioRecord.startRecording();
            listener.onStart();
            byte[] buffer = new byte[bufferSize];
            long dataSize = 0;
            while (current == token) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                // A negative read is an AudioRecord error code. The loop stops, the header is
                // still written, and the listener gets ERROR_RECORD instead of onStop.
                if (read < 0) {
                    error = ERROR_RECORD;
                    break;
                }
                if (read > 0) {
                    out.write(buffer, 0, read);
                    dataSize += read;
                    listener.onVolume(volume(buffer, read));
                }
            }
            audioRecord.stop();
            writeWavHeader(out, dataSize);
        } catch (IOException | RuntimeException e) {
            LogUtils.LOGE("AudioHandler", "record", e);
            error = ERROR_FILE;
        } finally {
            audioRecord.release();
            FileTool.closeIO(out);
        }
        if (error != 0) {
            listener.onError(error);
        } else {
            listener.onStop(file);
        }
    }

    /**
     * The loudness of a chunk of little-endian 16-bit samples in decibels (0 for silence).
     */
    private static double volume(byte[] buffer, int length) {
        double sum = 0;
        int samples = length / 2;
        for (int i = 0; i + 1 < length; i += 2) {
            // The low byte is masked so that its sign does not spread. The high byte keeps its
            // sign, which gives the signed 16-bit value.
            short sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
            sum += sample * sample;
        }
        double mean = samples == 0 ? 0 : sum / samples;
        // This is the mean square in decibels. With every sample at 100, the mean is 10000 and the
        // result is 40. Full scale (32767) gives about 90.3.
        return mean < 1 ? 0 : 10 * Math.log10(mean);
    }

    private void writeWavHeader(RandomAccessFile out, long dataSize) throws IOException {
        // Mono 16-bit audio takes two bytes per sample, so 8000 Hz gives 16000 bytes per second.
        int byteRate = frequency * 2;
        out.seek(0);
        out.writeBytes("RIFF");
        // RandomAccessFile writes big-endian, while WAV fields are little-endian, so each number
        // is byte-reversed. The RIFF size is the whole file minus 8 bytes, so 16000 data bytes
        // give 16036.
        out.writeInt(Integer.reverseBytes((int) (dataSize + 36)));
        out.writeBytes("WAVE");
        out.writeBytes("fmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(frequency));
        out.writeInt(Integer.reverseBytes(byteRate));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes((int) dataSize));
    }
}
