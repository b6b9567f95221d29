package de.telvebex.screencast

import android.app.Activity
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import java.io.InputStream
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class CastServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private var service: ServiceController<CastService>? = null

    private val sps = byteArrayOf(0x67, 0x42, 0xC0.toByte(), 0x1E, 0xDA.toByte(), 0x01, 0x40, 0x16, 0xE8.toByte())
    private val pps = byteArrayOf(0x68, 0xCE.toByte(), 0x3C, 0x80.toByte())
    private val idr = byteArrayOf(0x65, 0x88.toByte(), 0x84.toByte()) + ByteArray(400) { (it % 200 + 1).toByte() }

    /** Wie ein Nutzer: Knopf, Freigabe erteilt, der Dienst bekommt MainActivitys Intent. */
    private fun startCasting(): CastService {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click(R.id.button_toggle)
        val prompt = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, projectionResult())
        service = Robolectric.buildService(CastService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        idle()
        return service!!.get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("Zeit abgelaufen", System.currentTimeMillis() < end)
            Thread.sleep(10)
            idle()
        }
    }

    private fun get(path: String): Pair<String, InputStream> {
        val socket = Socket("127.0.0.1", 8080)
        socket.getOutputStream().write("GET $path HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
        val input = socket.getInputStream()
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().toChar())
        return head.toString() to input
    }

    private fun InputStream.readBytes(n: Int) = ByteArray(n).also { var i = 0; while (i < n) i += read(it, i, n - i) }

    @After
    fun stop() {
        service?.get()?.onStartCommand(Intent(app, CastService::class.java).setAction("de.telvebex.screencast.STOP"), 0, 9)
        idle()
    }

    @Test
    fun runningCastIsForegroundAndShownOnMainScreen() {
        val cast = startCasting()
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, cast.foregroundServiceType)
        assertNotNull(shadowOf(cast).lastForegroundNotification)
        assertNotNull(CastService.projection)
        assertEquals(true, CastState.running.value)
        assertEquals("http://${NetworkUtil.localAddress(app)}:8080", CastState.url.value)
        // Robolectrics Bildschirm ist 320x470: 720 Zeilen hoch, Breite nach Seitenverhaeltnis und gerade.
        assertEquals("490x720 @ 30 fps", CastState.resolution.value)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.card_address).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.group_settings).visibility)
        assertEquals(app.getString(R.string.hint_running), activity.view<TextView>(R.id.text_hint).text)
        assertEquals("${CastState.url.value}/stream.ts", activity.view<TextView>(R.id.text_url_ts).text)
    }

    @Test
    fun viewerGetsTablesThenFramesAndIsCounted() {
        val cast = startCasting()
        val (head, input) = get("/stream.ts")
        assertTrue(head, head.startsWith("HTTP/1.1 200"))
        assertTrue(head, head.contains("Content-Type: video/mp2t"))
        await { CastState.viewers.value == 1 }
        assertEquals("1 Zuschauer", activity.view<TextView>(R.id.text_viewers).text)

        cast.onConfig(sps, pps, 490, 720)
        cast.onFrame(listOf(idr), 40_000, true)
        val expected = TsMuxer(sps, pps).let { it.tables() + it.frame(listOf(idr), 40_000, true) }
        assertArrayEquals(expected, input.readBytes(expected.size))
    }

    @Test
    fun pageNotFoundAndDroppedViewer() {
        val cast = startCasting()
        cast.onConfig(sps, pps, 490, 720)
        val (page, body) = get("/")
        assertTrue(page, page.startsWith("HTTP/1.1 200"))
        assertTrue(body.bufferedReader().readText().contains("stream.ts"))
        assertTrue(get("/other").first.startsWith("HTTP/1.1 404"))

        val (_, input) = get("/stream.ts")
        // Wer nach der Konfiguration kommt, bekommt sofort PAT und PMT (die zweiten des Muxers).
        assertArrayEquals(TsMuxer(sps, pps).also { it.tables() }.tables(), input.readBytes(376))
        await { CastState.viewers.value == 1 }
        input.close()
        await {
            cast.onFrame(listOf(idr), 0, true)
            CastState.viewers.value == 0
        }
    }

    @Test
    fun toggleStopsEverything() {
        val cast = startCasting()
        activity.click(R.id.button_toggle)
        cast.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        idle()
        assertEquals(false, CastState.running.value)
        assertEquals("", CastState.url.value)
        assertEquals(0, CastState.viewers.value)
        assertNull(CastService.projection)
        assertTrue(shadowOf(cast).isStoppedBySelf)
        assertTrue(shadowOf(cast).isForegroundStopped)
        ServerSocket(8080).close()
        assertEquals(app.getString(R.string.start_casting), activity.view<TextView>(R.id.button_toggle).text)
    }

    @Test
    fun busyPortIsReportedAndNothingRuns() {
        ServerSocket(8080).use {
            startCasting()
        }
        assertEquals(false, CastState.running.value)
        assertNull(CastService.projection)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Port 8080 ist belegt"))
    }
}
