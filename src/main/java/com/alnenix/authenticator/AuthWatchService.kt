package com.alnenix.authenticator

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.alnenix.authenticator.data.AuthRepository
import com.alnenix.authenticator.data.SecureStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground watch: while the phone is paired it polls the CRM, and when a login waits while the
 * app is not on screen it has LoginNotifier post the login request. It stops once unpaired.
 */
class AuthWatchService : Service() {
    companion object {
        private const val WATCH_ID = 1

        fun start(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, AuthWatchService::class.java))

        fun stop(context: Context) {
            context.stopService(Intent(context, AuthWatchService::class.java))
        }
    }

    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private var watch: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LoginNotifier.ensureChannels(this)
        val notification = NotificationCompat.Builder(this, LoginNotifier.WATCH_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notify_watch_text))
            .setOngoing(true)
            .build()
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        ServiceCompat.startForeground(this, WATCH_ID, notification, type)
        if (watch?.isActive != true) watch = scope.launch { poll() }
        return START_STICKY
    }

    private suspend fun poll() {
        val repo = AuthRepository(SecureStore(this))
        while (repo.isPaired()) {
            repo.ping().onSuccess { r ->
                if (!r.waiting) LoginNotifier.cancelLoginRequest(this)
                else if (!AppVisibility.isResumed()) LoginNotifier.showLoginRequest(this)
            }
            delay(4000)
        }
        LoginNotifier.cancelLoginRequest(this)
        stopSelf()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
