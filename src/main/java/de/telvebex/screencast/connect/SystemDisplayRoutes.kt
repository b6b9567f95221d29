package de.telvebex.screencast.connect

import android.content.Context
import android.media.MediaRouter
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Kapselt [MediaRouter] so, dass der restliche Code nur mit
 * einfachen Datenklassen und dem Verbinden-/Trennen-Aufruf arbeitet.
 */
class SystemDisplayRoutes(context: Context) {

    /** Abstraktion eines entdeckten Display-Routes. [id] setzt sich aus Listenposition und Name zusammen. */
    data class Route(
        val id: String,
        val name: String,
        val status: String,
        val enabled: Boolean,
        /** true, wenn dies die derzeit aktiv verbundene Route ist. */
        val connected: Boolean,
        internal val info: MediaRouter.RouteInfo,
    )

    private val router = context.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter
    private val handler = Handler(Looper.getMainLooper())
    private var callback: MediaRouter.Callback? = null

    /** Wird (im Hauptthread) aufgerufen, sobald sich die Liste der Routen oder deren Status geaendert hat. */
    var onRoutesChanged: ((List<Route>) -> Unit)? = null

    /** Beginnt mit der Suche nach Display-Routes. */
    fun startScan() {
        // Repeated calls are no-ops while a callback is set, so only one listener is ever
        // registered with the router.
        if (callback != null) return
        val cb = object : MediaRouter.SimpleCallback() {
            override fun onRouteAdded(router: MediaRouter, info: MediaRouter.RouteInfo) = publish()
            override fun onRouteRemoved(router: MediaRouter, info: MediaRouter.RouteInfo) = publish()
            override fun onRouteChanged(router: MediaRouter, info: MediaRouter.RouteInfo) = publish()
            override fun onRouteSelected(router: MediaRouter, type: Int, info: MediaRouter.RouteInfo) =
                publish()
            override fun onRouteUnselected(router: MediaRouter, type: Int, info: MediaRouter.RouteInfo) =
                publish()
        }
        // The callback is stored before registering. If addCallback throws, further startScan
        // calls return early until stopScan clears it.
        callback = cb
        try {
            // Aktive Suche anstossen, damit auch Displays in der Umgebung gefunden werden.
            router.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, cb, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)
        } catch (e: Exception) {
            Log.w(TAG, "Routensuche nicht moeglich", e)
        }
        // Sends the current list right away, so listeners don't have to wait for the first router
        // event.
        publish()
    }

    /** Stoppt die Suche wieder. */
    fun stopScan() {
        val cb = callback
        if (cb != null) {
            try {
                router.removeCallback(cb)
            } catch (_: Exception) {
            }
        }
        callback = null
    }

    /** Liefert die aktuell entdeckten Routen (ohne die interne Standard-System-Route). */
    fun routes(): List<Route> {
        val result = mutableListOf<Route>()
        val defaultRoute = try {
            router.defaultRoute
        } catch (_: Exception) {
            null
        }
        val selected = try {
            router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO)
        } catch (_: Exception) {
            null
        }
        for (i in 0 until router.routeCount) {
            val info = router.getRouteAt(i)
            // The default route is hidden because disconnect() uses it as the way back, so it is
            // never offered as a target.
            if (info == defaultRoute) continue
            if ((info.supportedTypes and MediaRouter.ROUTE_TYPE_LIVE_VIDEO) == 0) continue
            // The id includes the list index, so two routes with the same name get different ids.
            // The same route can get a new id when earlier entries appear or disappear.
            result += Route(
                id = "route:$i:${info.name}",
                name = info.name?.toString() ?: "Unbenannt",
                status = info.status?.toString() ?: "",
                enabled = info.isEnabled,
                connected = info == selected,
                info = info,
            )
        }
        return result
    }

    /** Verbindet (waehlt) die uebergebene Route. */
    fun select(route: Route): Boolean = try {
        router.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, route.info)
        true
    } catch (e: Exception) {
        Log.w(TAG, "Route liess sich nicht waehlen", e)
        false
    }

    /** Trennt das Casting durch Zurueckwaehlen der System-Standard-Route. */
    fun disconnect() {
        try {
            // Disconnecting means selecting the default route; MediaRouter has no separate
            // "unselect" here.
            router.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, router.defaultRoute)
        } catch (_: Exception) {
        }
    }

    private fun publish() {
        // Posting to the main looper makes listeners always run on the main thread. routes() is
        // read when the post runs, not when the event fired, so a burst of events delivers the
        // latest state each time.
        handler.post { onRoutesChanged?.invoke(routes()) }
    }

    companion object {
        private const val TAG = "SystemDisplayRoutes"
    }
}
