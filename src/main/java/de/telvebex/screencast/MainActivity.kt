/*
 * Runs the start screen for screen casting. The toggle button either asks the system for
 * screen-capture consent or sends CastService a stop action. On consent, the service is started in
 * the foreground with the consent result, the chosen quality and the chosen frame rate. The button
 * label, address card, settings group, viewer count, resolution and error toasts are all driven by
 * CastState LiveData, observed with this activity as lifecycle owner, so they follow whatever the
 * service publishes. onResume only sets the hint text while nothing is running.
 */
package de.telvebex.screencast

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import de.telvebex.screencast.databinding.ActivityMainBinding

/**
 * Startbildschirm: Qualität wählen, übertragen starten, Adresse ablesen.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    /**
     * The launcher is created as a field initializer because the Activity Result API requires
     * registration before the activity reaches STARTED. The service is started only when the
     * result is OK and carries a data Intent; anything else just shows a toast.
     */
    private val projectionRequest =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            if (result.resultCode == RESULT_OK && data != null) {
                val intent = Intent(this, CastService::class.java).apply {
                    action = CastService.ACTION_START
                    putExtra("resultCode", result.resultCode)
                    putExtra("resultData", data)
                    // Quality travels as an enum ordinal, so its meaning depends on the
                    // declaration order of CastService.Quality.
                    putExtra("quality", selectedQuality())
                    putExtra("fps", selectedFps())
                }
                // ContextCompat uses startForegroundService on API 26 and later and plain
                // startService below that.
                ContextCompat.startForegroundService(this, intent)
            } else {
                toast("Ohne Freigabe kann der Bildschirm nicht uebertragen werden")
            }
        }

    /**
     * The result is ignored, so casting can proceed whether or not notifications are allowed.
     */
    private val notificationRequest =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* egal ob erteilt */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.buttonToggle.setOnClickListener {
            // A running value of null, meaning nothing has been published yet, counts as not
            // running, so the first tap starts casting.
            if (CastState.running.value == true) stopCasting() else startCasting()
        }
        binding.buttonFindTv.setOnClickListener {
            startActivity(Intent(this, DeviceActivity::class.java))
        }
        binding.buttonCopy.setOnClickListener { copyUrl() }
        binding.textUrl.setOnClickListener { copyUrl() }

        observeState()
        askForNotificationPermission()
    }

    override fun onResume() {
        super.onResume()
        // Ohne WLAN und ohne laufende Übertragung einen Hinweis anzeigen.
        val onWifi = NetworkUtil.isOnWifi(this)
        // Both hints are skipped while casting, because the running observer has already set the
        // hint text.
        if (!onWifi && CastState.running.value != true) {
            binding.textHint.text = getString(R.string.hint_no_wifi)
        } else if (CastState.running.value != true) {
            binding.textHint.text = getString(R.string.hint_ready)
        }
    }

    private fun observeState() {
        CastState.running.observe(this) { running ->
            binding.buttonToggle.text = getString(if (running) R.string.stop_casting else R.string.start_casting)
            // The card needs both a running cast and a non-empty url. This check is repeated in
            // the url observer because either value can change first.
            binding.cardAddress.visibility = if (running && !CastState.url.value.isNullOrEmpty()) View.VISIBLE else View.GONE
            binding.groupSettings.visibility = if (running) View.GONE else View.VISIBLE
            binding.textHint.text = getString(if (running) R.string.hint_running else R.string.hint_ready)
        }
        CastState.url.observe(this) { url ->
            binding.textUrl.text = url
            // For a url U the second field shows U/stream.ts. An empty url clears both fields.
            binding.textUrlTs.text = if (url.isEmpty()) "" else "$url/stream.ts"
            binding.cardAddress.visibility =
                if (CastState.running.value == true && url.isNotEmpty()) View.VISIBLE else View.GONE
        }
        CastState.viewers.observe(this) { count ->
            binding.textViewers.text = resources.getQuantityString(R.plurals.viewers, count, count)
        }
        CastState.resolution.observe(this) { res -> binding.textResolution.text = res }
        // A null or empty error means no error, so no toast is shown.
        CastState.error.observe(this) { err -> if (!err.isNullOrEmpty()) toast(err) }
    }

    private fun startCasting() {
        val manager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // The consent dialog's answer arrives in the projectionRequest callback.
        projectionRequest.launch(manager.createScreenCaptureIntent())
    }

    private fun stopCasting() {
        // The UI does not change here; it only updates once CastState.running changes.
        startService(Intent(this, CastService::class.java).setAction(CastService.ACTION_STOP))
    }

    /**
     * An unchecked group, or any chip other than SD and FHD, results in HD.
     */
    private fun selectedQuality(): Int = when (binding.chipGroupQuality.checkedChipId) {
        R.id.chip_sd -> CastService.Quality.SD.ordinal
        R.id.chip_fhd -> CastService.Quality.FHD.ordinal
        else -> CastService.Quality.HD.ordinal
    }

    /**
     * Only chip_fps60 gives 60; every other state, including no selection, gives 30.
     */
    private fun selectedFps(): Int =
        if (binding.chipGroupFps.checkedChipId == R.id.chip_fps60) 60 else 30

    private fun copyUrl() {
        // Copying is skipped while the url is null or empty.
        val url = CastState.url.value ?: return
        if (url.isEmpty()) return
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Stream", url))
        toast("Adresse kopiert")
    }

    private fun askForNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}
