/*
 * Hosts the Compose UI and connects it to platform services. A receiver that is not exported
 * passes RecordingService state broadcasts to MainViewModel, along with the typed draft of the
 * moment. Recording requests from the UI first ask only for the permissions still missing, and the
 * view model starts recording once the microphone is granted. URLs the view model posts are opened
 * with ACTION_VIEW and then reported as handled. Biometric sign-in is offered only when weak
 * biometrics can authenticate. The top-level picker helpers copy chosen content into cacheDir, so
 * callers receive a File rather than a content Uri.
 */
package com.bravonor.biographer

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.MimeTypeMap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.bravonor.biographer.service.RecordingService
import com.bravonor.biographer.ui.BiometricPromptCallback
import com.bravonor.biographer.ui.LifeStoryNavHost
import com.bravonor.biographer.ui.theme.LifeStoryTheme
import com.bravonor.biographer.viewmodel.MainViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers

class MainActivity : FragmentActivity() {
    /**
     * Obtained through viewModels(), so the receiver, the permission callback and the composables
     * all share one instance that outlives configuration changes of this activity.
     */
    private val viewModel: MainViewModel by viewModels()

    /** Hands every state RecordingService reports to the view model. */
    private val recordingReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing state extra becomes an empty string and a missing duration becomes 0,
            // while a missing path or start time stays null.
            viewModel.onRecordingBroadcast(
                state = intent.getStringExtra(RecordingService.EXTRA_STATE).orEmpty(),
                filePath = intent.getStringExtra(RecordingService.EXTRA_FILE_PATH),
                recordedAt = intent.getStringExtra(RecordingService.EXTRA_RECORDED_AT),
                durationMs = intent.getLongExtra(RecordingService.EXTRA_DURATION_MS, 0L),
                // The memory typed beside the recording goes with it as its on-device transcript.
                onDeviceTranscript = viewModel.onDeviceTranscriptDraft.value,
            )
        }
    }

    // Recording starts once the microphone is granted; a denied notification permission only
    // hides the recording notification.
    private val recordingPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted[Manifest.permission.RECORD_AUDIO] == true) viewModel.startRecording(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so state broadcasts reach the view model
        // only while this activity exists; being not exported fits RecordingService addressing its
        // broadcasts to this app's package.
        ContextCompat.registerReceiver(
            this,
            recordingReceiver,
            IntentFilter(RecordingService.ACTION_STATE),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Read once per onCreate, so the flag given to the UI reflects biometric enrollment at
        // creation and changes only when the activity is recreated.
        val canUseBiometric = BiometricManager.from(this)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
        setContent {
            LifeStoryTheme {
                val pendingExternalUrl by viewModel.pendingExternalUrl.collectAsState(Dispatchers.Main)
                // Keyed on the URL, so the effect runs again only when the pending value changes;
                // a null value means nothing is waiting to be opened.
                LaunchedEffect(pendingExternalUrl) {
                    val url = pendingExternalUrl ?: return@LaunchedEffect
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    // Reported back after the launch so the view model can clear the pending URL.
                    viewModel.consumePendingExternalUrl()
                }
                LifeStoryNavHost(
                    viewModel = viewModel,
                    canUseBiometric = canUseBiometric,
                    launchBiometricPrompt = ::launchBiometricPrompt,
                    onStartRecording = ::startRecordingWithPermissions,
                )
            }
        }
    }

    override fun onDestroy() {
        unregisterReceiver(recordingReceiver)
        super.onDestroy()
    }

    /**
     * Builds a new prompt on each call, and results go to BiometricPromptCallback with the view
     * model. The negative button is required when device credentials are not allowed, and pressing
     * it ends the prompt with an error rather than a success.
     */
    private fun launchBiometricPrompt() {
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), BiometricPromptCallback(viewModel))
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Sign in to LifeStory")
                .setNegativeButtonText("Use email and password")
                .build()
        )
    }

    private fun startRecordingWithPermissions() {
        // Lists only what is still ungranted; POST_NOTIFICATIONS is a runtime permission only from
        // API 33, so older devices are asked for the microphone alone. On API 33 with neither
        // granted, both go into one dialog.
        val needed = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // With nothing missing, recording starts at once without a dialog; otherwise
        // recordingPermissions decides after the user answers.
        if (needed.isEmpty()) viewModel.startRecording(this) else recordingPermissions.launch(needed.toTypedArray())
    }
}

/** Copies the picked content into a new file in cacheDir, keeping the extension of its type. */
private fun Context.copyToCacheFile(uri: Uri, prefix: String): File? {
    // getType may return null or a type MimeTypeMap does not know, and both give the extension
    // bin; image/jpeg gives jpg.
    val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri)) ?: "bin"
    // The millisecond stamp keeps successive picks from overwriting each other; the prefix is the
    // one passed by rememberImagePicker or rememberAudioPicker.
    val file = File(cacheDir, "$prefix-${System.currentTimeMillis()}.$extension")
    // When the provider cannot open the content, null comes back and no file is written, so the
    // picker never calls onPicked.
    val input = contentResolver.openInputStream(uri) ?: return null
    // use closes both streams even when the copy throws; the exception itself is not caught here
    // and reaches the caller.
    input.use { source -> file.outputStream().use { source.copyTo(it) } }
    return file
}

@Composable
private fun rememberFilePicker(prefix: String, onPicked: (File) -> Unit): ManagedActivityResultLauncher<String, Uri?> {
    val context = LocalContext.current
    // A cancelled pick returns a null Uri and nothing happens; otherwise the copy runs inside the
    // result callback and onPicked gets the cached file.
    return rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { context.copyToCacheFile(it, prefix) }?.let(onPicked)
    }
}

/** Image picker (note photos, cover images); launch it with an image MIME type. */
@Composable
fun rememberImagePicker(onPicked: (File) -> Unit): ManagedActivityResultLauncher<String, Uri?> =
    rememberFilePicker("image", onPicked)

/** Audio picker (the voice sample of an audiobook order); launch it with an audio MIME type. */
@Composable
fun rememberAudioPicker(onPicked: (File) -> Unit): ManagedActivityResultLauncher<String, Uri?> =
    rememberFilePicker("audio", onPicked)
