/*
 * Shadows AudioRecord for test classes that list it in @Config, so recording code can open and
 * start a recorder on the host.
 */
package com.talmevan.game;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Makes AudioRecord answer as a phone does: a minimum buffer of whole frames (Robolectric's own
 * gives a size that the constructor refuses), and a start that succeeds unless micBusy is set.
 */
@Implements(AudioRecord.class)
public class PhoneAudioRecord {
    static boolean micBusy;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        // Assumes 1024 frames of 2-byte samples: mono gives 2048 bytes, stereo 4096. sampleRate
        // and audioFormat are ignored.
        return 1024 * channelCount * 2;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return micBusy ? AudioRecord.ERROR : AudioRecord.SUCCESS;
    }
}
