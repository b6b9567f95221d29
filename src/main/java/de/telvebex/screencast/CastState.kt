package de.telvebex.screencast

import androidx.lifecycle.MutableLiveData

/**
 * Zustand der Uebertragung, den [CastService] aus beliebigen Threads meldet und
 * [MainActivity] anzeigt.
 */
object CastState {
    /** Bleibt leer, bis der Dienst zum ersten Mal meldet; leer zaehlt als "laeuft nicht". */
    val running = MutableLiveData<Boolean>()
    val url = MutableLiveData("")
    val viewers = MutableLiveData(0)
    val resolution = MutableLiveData("")
    val error = MutableLiveData<String?>()
}
