/*
 * Checks that RealtimeAudio's permission method reports RECORD_AUDIO and asks the activity for it
 * only when it is missing.
 */
package com.gartadex.realtimeaudio

import ai.telterio.app.AppHarness
import android.Manifest.permission.RECORD_AUDIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RealtimeAudioTest {
    @Test
    fun checkAndRequestAudioPermissionsRequestsOnlyWhenMissing() {
        val activity = AppHarness.launch().get()
        shadowOf(AppHarness.app).grantPermissions(RECORD_AUDIO)
        assertEquals(true, AppHarness.call("RealtimeAudio", "checkAndRequestAudioPermissions").value)
        // With the permission already granted, no request reaches the activity.
        assertNull(shadowOf(activity).lastRequestedPermission)

        shadowOf(AppHarness.app).denyPermissions(RECORD_AUDIO)
        assertEquals(false, AppHarness.call("RealtimeAudio", "checkAndRequestAudioPermissions").value)
        assertArrayEquals(arrayOf(RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
