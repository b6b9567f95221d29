package de.telvebex.screencast

import android.Manifest
import android.content.Intent
import android.media.MediaRouter
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.WifiP2pWfdInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import de.telvebex.screencast.miracast.RtspMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager
import java.net.InetAddress
import java.net.ServerSocket

/** Wi-Fi Direct in Reichweite: Robolectrics Schatten beantwortet Suche und Geraeteliste nicht selbst. */
@Implements(WifiP2pManager::class)
class NearbyP2pShadow : ShadowWifiP2pManager() {
    @Implementation
    fun discoverPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
        listener?.onSuccess()
    }

    @Implementation
    fun stopPeerDiscovery(channel: WifiP2pManager.Channel?, listener: WifiP2pManager.ActionListener?) = Unit

    @Implementation
    fun requestPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.PeerListListener) =
        listener.onPeersAvailable(WifiP2pDeviceList(ArrayList(nearbyPeers)))

    @Implementation
    override fun requestConnectionInfo(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ConnectionInfoListener) =
        listener.onConnectionInfoAvailable(connectionInfo)

    companion object {
        var nearbyPeers = listOf<WifiP2pDevice>()
        var connectionInfo = WifiP2pInfo()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NearbyP2pShadow::class])
class DeviceActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val router = app.getSystemService(MediaRouter::class.java)!!
    private val controller = Robolectric.buildActivity(DeviceActivity::class.java).setup()
    private val activity = controller.get()
    private val rows get() = activity.view<LinearLayout>(R.id.device_list)
    private val log get() = activity.view<TextView>(R.id.text_log).text.toString()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun tv(rtspPort: Int) = WifiP2pDevice().apply {
        deviceName = "Wohnzimmer-TV"
        deviceAddress = "02:11:22:33:44:55"
        status = WifiP2pDevice.AVAILABLE
        wfdInfo = WifiP2pWfdInfo().apply { isEnabled = true; controlPort = rtspPort }
    }

    private fun displayRoute(name: String, enabled: Boolean) = router.createUserRoute(router.createRouteCategory("Displays", false)).apply {
        setName(name)
        setStatus("bereit")
        for ((field, value) in listOf("mSupportedTypes" to MediaRouter.ROUTE_TYPE_LIVE_VIDEO, "mEnabled" to enabled)) {
            MediaRouter.RouteInfo::class.java.getDeclaredField(field).apply { isAccessible = true }.set(this, value)
        }
        router.addUserRoute(this)
    }

    private fun search(vararg peers: WifiP2pDevice) {
        NearbyP2pShadow.nearbyPeers = peers.toList()
        activity.click(R.id.button_search)
        idle()
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION))
        idle()
    }

    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)

    @Test
    fun searchListsPeersAndRoutesAndLogs() {
        assertEquals(View.VISIBLE, activity.view<View>(R.id.text_empty).visibility)
        displayRoute("Projektor", enabled = false)
        search(tv(7236))
        assertEquals(View.GONE, activity.view<View>(R.id.text_empty).visibility)
        assertEquals(log, 2, rows.childCount)
        assertEquals("Wohnzimmer-TV (Fernseher)\nverfuegbar", (rows.getChildAt(0) as TextView).text)
        assertEquals("Projektor\nbereit", (rows.getChildAt(1) as TextView).text)
        assertFalse(rows.getChildAt(1).isEnabled)
        assertTrue(log, log.contains("Suche laeuft ..."))

        // Die naechste Meldung ersetzt die Liste.
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).also { NearbyP2pShadow.nearbyPeers = emptyList() })
        idle()
        assertEquals(1, rows.childCount)
    }

    @Test
    fun routeIsSelectedAndDisconnected() {
        val route = displayRoute("Bildschirm", enabled = true)
        search()
        rows.getChildAt(0).performClick()
        idle()
        assertEquals(route, router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO))
        assertEquals("Bildschirm (verbunden)\nbereit", (rows.getChildAt(0) as TextView).text)

        activity.click(R.id.button_disconnect)
        assertEquals(router.defaultRoute, router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO))
    }

    @Test
    fun connectedTvGetsRtspFromThePipeline() {
        val tvServer = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        search(tv(tvServer.localPort))
        rows.getChildAt(0).performClick()
        idle()
        assertTrue(log, log.contains("Verbindungsanfrage an Wohnzimmer-TV gesendet"))

        NearbyP2pShadow.connectionInfo = WifiP2pInfo().apply {
            groupFormed = true
            isGroupOwner = false
            groupOwnerAddress = InetAddress.getLoopbackAddress()
        }
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
        idle()
        val socket = tvServer.accept().apply { soTimeout = 5000 }
        val m1 = RtspMessage.read(socket.getInputStream().buffered())!!
        assertEquals("OPTIONS", m1.method)
        assertTrue(log, log.contains("Verbunden. Gruppenbesitzer: 127.0.0.1, wir sind Gast"))

        // Trennen beendet die Sitzung: der Fernseher sieht das Ende der Verbindung.
        activity.click(R.id.button_disconnect)
        assertEquals(-1, socket.getInputStream().read())
        tvServer.close()
    }

    @Test
    fun systemSettingsOpenCastSettings() {
        activity.click(R.id.button_system_settings)
        assertEquals(Settings.ACTION_CAST_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun leavingStopsTheSearch() {
        search(tv(7236))
        controller.destroy()
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).also { NearbyP2pShadow.nearbyPeers = emptyList() })
        idle()
        assertEquals(1, rows.childCount)
    }
}
