/*
 * Intent actions arriving in onStartCommand drive it. START moves the service to the foreground
 * with a microphone notification and opens a recorder. PAUSE and RESUME toggle that recorder while
 * keeping a total of paused time. STOP finalizes the file and reports its path, start instant and
 * active duration. The single recorder field decides whether an action has anything to act on, and
 * every outcome, failure included, goes out as an ACTION_STATE broadcast.
 */
package com.bravonor.biographer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import com.bravonor.biographer.R
import java.io.File
import java.time.Instant

/**
 * Records one memory at a time with MediaRecorder (MPEG-4/AAC) into the app's files folder and
 * tells each change of state back as a broadcast that MainActivity hands to the view model.
 */
class RecordingService : Service() {
    /**
     * Non-null from a successful start until stop or onDestroy; every action checks it to tell
     * whether a recording is active.
     */
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    /**
     * Wall-clock start as an ISO-8601 instant string, sent only with the finished broadcast.
     */
    private var recordedAt: String? = null
    /**
     * These three use elapsedRealtime, which keeps counting through sleep and ignores clock
     * changes; a pausedAtMs of 0 means not paused.
     */
    private var startedAtMs = 0L
    private var pausedAtMs = 0L
    private var pausedTotalMs = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start()
            // Pause and resume are ignored when no recorder exists, and then no broadcast goes
            // out.
            ACTION_PAUSE -> recorder?.let {
                it.pause()
                pausedAtMs = SystemClock.elapsedRealtime()
                broadcast(STATE_PAUSED)
            }
            ACTION_RESUME -> recorder?.let {
                it.resume()
                // Adds this pause's length to the running total: paused at 10000 ms and resumed at
                // 13000 ms adds 3000 ms.
                pausedTotalMs += SystemClock.elapsedRealtime() - pausedAtMs
                pausedAtMs = 0L
                broadcast(STATE_RECORDING)
            }
            ACTION_STOP -> stop()
        }
        // The system does not restart the service after killing it, so an interrupted recording is
        // not picked up again.
        return START_NOT_STICKY
    }

    private fun start() {
        // Runs before the guard so every START puts the service in the foreground, even one that
        // arrives while a recording is already running.
        startForegroundNow()
        if (recorder != null) return
        // Files go under filesDir/recordings, created on first use, and are named by the start
        // time in milliseconds.
        val file = File(filesDir, "recordings/memory_${System.currentTimeMillis()}.m4a")
        file.parentFile?.mkdirs()
        try {
            // The setters follow the order MediaRecorder's state machine requires: source, format,
            // encoder and output before prepare, then start.
            recorder = MediaRecorder(this).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
        } catch (e: Exception) {
            recorder?.release()
            recorder = null
            // A failed start is broadcast, then the notification is removed and the service stops
            // itself.
            broadcast(STATE_FAILED)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        // Session fields are set only after the recorder has really started, and each start resets
        // the pause bookkeeping.
        outputFile = file
        recordedAt = Instant.now().toString()
        startedAtMs = SystemClock.elapsedRealtime()
        pausedAtMs = 0L
        pausedTotalMs = 0L
        broadcast(STATE_RECORDING)
    }

    private fun stop() {
        val active = recorder
        if (active != null) {
            val now = SystemClock.elapsedRealtime()
            val pausedNow = if (pausedAtMs > 0L) now - pausedAtMs else 0L
            // Active time is elapsed time minus all pauses, including one still running. Started
            // at 0 and stopped at 20000 while paused since 18000, with 3000 paused earlier, gives
            // 20000 - 3000 - 2000 = 15000 ms.
            val durationMs = now - startedAtMs - pausedTotalMs - pausedNow
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured.
                active.stop()
            } catch (_: RuntimeException) {
                // A recording stopped right after it started has no data; the note is still saved.
            }
            active.release()
            recorder = null
            // Sent even when stop threw, with the path of the file that was being written.
            broadcast(STATE_FINISHED, outputFile?.absolutePath, recordedAt, durationMs)
        }
        // Runs even without an active recorder, so a STOP on its own still takes the service out
        // of the foreground and ends it.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // Covers destruction without STOP; no finished broadcast is sent on this path.
        recorder?.release()
        recorder = null
        super.onDestroy()
    }

    private fun startForegroundNow() {
        // Creating a channel whose id already exists does not recreate it, so this can run on
        // every START; low importance keeps the notification silent.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.recording_notification_title), NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.recording_notification_title))
            .setContentText(getString(R.string.recording_notification_text))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
        // From R on, the microphone foreground service type is passed explicitly; earlier versions
        // use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * setPackage limits delivery to receivers in this app; states other than finished carry a null
     * path and start time and a duration of 0.
     */
    private fun broadcast(state: String, filePath: String? = null, recordedAt: String? = null, durationMs: Long = 0L) {
        sendBroadcast(
            Intent(ACTION_STATE).setPackage(packageName)
                .putExtra(EXTRA_STATE, state)
                .putExtra(EXTRA_FILE_PATH, filePath)
                .putExtra(EXTRA_RECORDED_AT, recordedAt)
                .putExtra(EXTRA_DURATION_MS, durationMs)
        )
    }

    /**
     * The action strings are what senders put on the service intent; the EXTRA_ and STATE_ values
     * are what MainActivity's receiver reads back.
     */
    companion object {
        const val ACTION_START = "com.bravonor.biographer.action.START_RECORDING"
        const val ACTION_PAUSE = "com.bravonor.biographer.action.PAUSE_RECORDING"
        const val ACTION_RESUME = "com.bravonor.biographer.action.RESUME_RECORDING"
        const val ACTION_STOP = "com.bravonor.biographer.action.STOP_RECORDING"
        const val ACTION_STATE = "com.bravonor.biographer.action.RECORDING_STATE"
        const val EXTRA_STATE = "state"
        const val EXTRA_FILE_PATH = "filePath"
        const val EXTRA_RECORDED_AT = "recordedAt"
        const val EXTRA_DURATION_MS = "durationMs"
        const val STATE_RECORDING = "recording"
        const val STATE_PAUSED = "paused"
        const val STATE_FINISHED = "finished"
        /** Shown as the recording state; START already showed "recording". */
        const val STATE_FAILED = "failed"
        private const val CHANNEL_ID = "recording"
        private const val NOTIFICATION_ID = 1
    }
}
