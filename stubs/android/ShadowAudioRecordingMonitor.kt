/*
 * Stand-in for the device's audio service (stubs/): a Robolectric shadow of the monitor behind
 * AudioRecord.getActiveRecordingConfiguration. Robolectric's AudioRecord stands in for the
 * microphone, but no audio service answers the recording configurations, so the monitor reports
 * none, as for a recording the service does not track.
 */
package stubs.android

import android.media.AudioRecordingConfiguration
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "android.media.AudioRecordingMonitorImpl", isInAndroidSdk = false)
class ShadowAudioRecordingMonitor {
    @Implementation
    fun getActiveRecordingConfiguration(): AudioRecordingConfiguration? = null
}
