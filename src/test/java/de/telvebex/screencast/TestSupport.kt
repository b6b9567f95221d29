/*
 * Helpers shared by the Robolectric tests: a result intent like the one the capture prompt
 * returns, a MediaProjection built from it, and shorthands for finding and clicking views by id.
 */
package de.telvebex.screencast

import android.app.Activity
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.view.View
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

/**
 * Die Freigabe, die sonst der Systemdialog liefert: ein IMediaProjection-Binder im Ergebnis-Intent,
 * wie ihn MediaProjectionManager.getMediaProjection erwartet.
 */
fun projectionResult(): Intent {
    // attachInterface makes queryLocalInterface on this Binder return the proxy, so the AIDL
    // stub's asInterface hands back the proxy directly.
    val binder = Binder()
    // The proxy answers each interface call by return type: asBinder gives the binder, boolean
    // methods true, int methods 0, and everything else null.
    val impl = Proxy.newProxyInstance(
        IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)
    ) { _, method, _ ->
        when {
            method.name == "asBinder" -> binder
            method.returnType == Boolean::class.javaPrimitiveType -> true
            method.returnType == Int::class.javaPrimitiveType -> 0
            else -> null
        }
    } as IMediaProjection
    binder.attachInterface(impl, IMediaProjection.Stub.DESCRIPTOR)
    return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder) })
}

/** Eine Freigabe wie die des laufenden CastService: mit angemeldetem Callback. */
fun testProjection(): MediaProjection {
    // getMediaProjection takes the binder from the intent extra under EXTRA_MEDIA_PROJECTION.
    val manager = RuntimeEnvironment.getApplication().getSystemService(MediaProjectionManager::class.java)!!
    return manager.getMediaProjection(Activity.RESULT_OK, projectionResult())
        .also { it.registerCallback(object : MediaProjection.Callback() {}, null) }
}

/**
 * The !! makes a missing id fail with a NullPointerException at lookup time.
 */
fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

/**
 * Returns performClick's result, which tells whether a click listener ran.
 */
fun Activity.click(id: Int) = view<View>(id).performClick()
