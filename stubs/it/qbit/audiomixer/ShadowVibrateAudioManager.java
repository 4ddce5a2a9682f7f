// Stand-in for the phone's audio service: Robolectric's AudioManager keeps no vibrate setting, a
// phone's keeps one per vibrate type. Registered in robolectric.properties; volumes and ringer mode
// stay with Robolectric's ShadowAudioManager.
package it.qbit.audiomixer;

import android.media.AudioManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowVibrateAudioManager extends ShadowAudioManager {
    // Indexed by VIBRATE_TYPE_RINGER (0) and VIBRATE_TYPE_NOTIFICATION (1); OFF until set.
    private final int[] vibrateSettings = new int[2];

    @Implementation
    protected int getVibrateSetting(int vibrateType) {
        return vibrateSettings[vibrateType];
    }

    @Implementation
    protected void setVibrateSetting(int vibrateType, int vibrateSetting) {
        // Only stores the value, with no broadcast, unlike a phone's AudioManager, which announces
        // vibrate-setting changes.
        vibrateSettings[vibrateType] = vibrateSetting;
    }
}
