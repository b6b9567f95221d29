/*
 * Drives MainActivity under Robolectric and checks what the user sees and what it starts. The
 * tests cover the first screen and its notification permission request, and the capture prompt
 * round trip that ends in a START intent for CastService carrying the chosen quality and frame
 * rate. They also cover copying CastState.url to the clipboard and the hint that follows the
 * active network's Wi-Fi transport. Each test builds a fresh activity with setup(), which takes it
 * through create, start and resume. CastState.url is shared static state, so the copy test puts it
 * back to empty when it finishes.
 */
package de.telvebex.screencast

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The Robolectric application, used to reach system services and to inspect services started
     * through it.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startShowsSettingsAndAsksForNotifications() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Before any cast runs, the settings group is shown and the address card stays hidden.
        assertEquals(View.VISIBLE, activity.view<View>(R.id.group_settings).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.card_address).visibility)
        // single() fails if no permission or more than one permission was requested at startup.
        assertEquals(
            Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single()
        )
    }

    @Test
    fun toggleAsksForCaptureAndStartsServiceWithChoice() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click(R.id.button_toggle)
        // The toggle starts an activity for result; feeding its own intent back with a result code
        // plays the user's answer to that prompt.
        val prompt = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_CANCELED, null)
        // A cancelled prompt must start no service and must show the refusal toast instead.
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("Ohne Freigabe kann der Bildschirm nicht uebertragen werden", ShadowToast.getTextOfLatestToast())

        // The chips are clicked before the second toggle so the service intent carries FHD and 60
        // fps rather than the defaults.
        activity.click(R.id.chip_fhd)
        activity.click(R.id.chip_fps60)
        activity.click(R.id.button_toggle)
        shadowOf(activity).receiveResult(
            shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, projectionResult()
        )
        val service = shadowOf(app).nextStartedService
        assertEquals("de.telvebex.screencast.START", service.action)
        // Quality travels as the enum ordinal, so reordering CastService.Quality changes the
        // number the service receives.
        assertEquals(CastService.Quality.FHD.ordinal, service.getIntExtra("quality", -1))
        assertEquals(60, service.getIntExtra("fps", -1))
        // The default of 0 equals RESULT_CANCELED, so this passes only if the activity really
        // forwarded RESULT_OK (-1).
        assertEquals(Activity.RESULT_OK, service.getIntExtra("resultCode", 0))
    }

    @Test
    fun copyPutsAddressOnClipboard() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With an empty address, copying must leave the clipboard without any clip.
        CastState.url.value = ""
        activity.click(R.id.button_copy)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertNull(clipboard.primaryClip)

        CastState.url.value = "http://10.0.0.5:8080"
        // Clicking the address text copies just as the copy button does.
        activity.click(R.id.text_url)
        assertEquals("http://10.0.0.5:8080", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Adresse kopiert", ShadowToast.getTextOfLatestToast())
        // Reset the shared state so later tests do not start with an address.
        CastState.url.value = ""
    }

    @Test
    fun hintTellsWhetherWifiIsThere() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Fresh capabilities have no transport, so the active network does not count as Wi-Fi.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val hint = controller.get().view<android.widget.TextView>(R.id.text_hint)
        assertEquals(app.getString(R.string.hint_no_wifi), hint.text)

        // The same capabilities object is changed in place; a pause and resume followed by idling
        // the main looper must be enough for the hint to switch to the ready text.
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        controller.pause().resume()
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.hint_ready), hint.text)
    }
}
