/*
 * A VPN service that, when started with one or two IPv4 DNS addresses, builds a TUN interface
 * whose only routes are those addresses, then gives the descriptor to a pump thread. A STOP
 * action, revocation or destruction all go through stopTunnel. stopTunnel clears the active flag,
 * interrupts the pump, shuts down the worker pool, closes the descriptor and leaves the foreground
 * state, in that order. Every start calls stopTunnel first, so the service holds at most one
 * tunnel at a time. The state is published in the companion's volatile fields and also posted to
 * the main handler.
 */
package com.galneren.changer

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import notification.NotificationHelper
import app.sytetec.task.DnsActionTask
import app.dns.InputRunnable
import app.dns.UiDispatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tunnel VPN local sans root : on installe un TUN qui route uniquement les DNS
 * choisis. Tout le reste du trafic n'est jamais capturé.
 */
class DnsVpnService : VpnService() {

    companion object {
        /**
         * These fields are volatile, so threads other than the writer see the latest values that
         * publishState stored.
         */
        @JvmField @Volatile var running: Boolean = false
        @JvmField @Volatile var statusLabel: String? = null
        /**
         * Both fields are written before the runnable is posted, and the UI work runs through the
         * main handler, so any thread can call this.
         */
        fun publishState(active: Boolean, label: String?) {
            running = active
            statusLabel = label
            UiDispatch.mainHandler.post(InputRunnable(active, label))
        }
    }

    /**
     * This is set only after establish() succeeds, and stopTunnel closes it and sets it back to
     * null.
     */
    var tunnel: ParcelFileDescriptor? = null
    @JvmField val outputLock = Any()
    var pumpThread: Thread? = null
    @JvmField var executor: ExecutorService? = null
    /**
     * The flag is set to true once a tunnel exists. stopTunnel clears it before it interrupts the
     * pump and closes the descriptor.
     */
    @JvmField val active = AtomicBoolean(false)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "com.galneren.changer.action.STOP") {
            stopTunnel()
            stopSelf()
            return START_NOT_STICKY
        }

        val dns1 = intent?.getStringExtra("dns1")
        // A missing second server becomes blank here, and the filter below then drops it.
        val dns2 = intent?.getStringExtra("dns2").orEmpty()
        val label = intent?.getStringExtra("label") ?: getString(R.string.app_name)
        if (dns1.isNullOrBlank()) { stopSelf(); return START_NOT_STICKY }

        // Closing the previous tunnel, its thread and its pool first keeps a restart from leaking
        // them.
        stopTunnel() // ferme le tunnel précédent avant d'en établir un nouveau

        val servers = listOf(dns1.trim(), dns2.trim())
            .filter { it.isNotBlank() && it.trim().split(".").size == 4 && it.trim().split(".").all { o -> o.toIntOrNull()?.let { n -> n in 0..255 && (o.length == 1 || !o.startsWith("0")) } ?: false } }
        if (servers.isEmpty()) { stopSelf(); return START_STICKY }

        // The interface gets its own single /32 address, so no subnet is claimed beyond that one
        // address.
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(1500)
            .addAddress("10.111.222.2", 32)
        for (dns in servers) {
            builder.addDnsServer(dns)
            // Each server gets a /32 route, so only packets sent to that exact DNS address enter
            // the tunnel.
            builder.addRoute(dns, 32) // ne capture QUE le DNS choisi, pas le trafic général
        }
        val launchIntent = Intent(this, MainActivity::class.java)
        // This lets the system's VPN settings open MainActivity for this session.
        builder.setConfigureIntent(
            PendingIntent.getActivity(this, 0, launchIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT)
        )

        // establish() returns null when the app is not prepared for VPN or has lost permission,
        // and an exception is logged and treated the same way.
        val pfd = try { builder.establish() } catch (e: Exception) {
            Log.e("DnsVpnService", "establish() a echoue", e)
            null
        }
        // Publishing the inactive state here clears any stale label left by the earlier stopTunnel
        // call.
        if (pfd == null) { publishState(false, null); stopSelf(); return START_STICKY }
        tunnel = pfd
        active.set(true)

        // Pool de workers borné (et non un thread par paquet).
        executor = Executors.newFixedThreadPool(8)

        // Notification de premier plan dans un try/catch séparé : une exception ici
        // n'empêche pas le thread de pompage ci-dessous de démarrer.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                NotificationHelper.prepareChannel()
                val channel = NotificationHelper.createChannel(getString(R.string.channel_name))
                NotificationHelper.configureChannel(channel)
                nm.createNotificationChannel(channel)
            }
            // Request code 1 keeps this PendingIntent separate from the configure intent, which
            // uses code 0 for the same activity.
            val openApp = PendingIntent.getActivity(this, 1, Intent(this, MainActivity::class.java),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT)
            val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationHelper.newBuilder(this) else Notification.Builder(this))
                .setContentTitle(getString(R.string.tile_service_name))
                .setContentText(getString(R.string.vpn_active_for, label))
                .setSmallIcon(R.drawable.ic_dns)
                .setContentIntent(openApp)
                .setOngoing(true)
                .build()
            startForeground(1001, notification)
        } catch (e: Exception) {
            Log.w("DnsVpnService", "startForeground indisponible", e)
        }

        // The pump task receives this service, the value 2 and the descriptor. It is a daemon
        // thread, so it does not keep the process alive by itself.
        val pump = Thread(DnsActionTask(this, 2, pfd), "dns-pump")
        pump.isDaemon = true
        pump.start()
        pumpThread = pump

        // The active state is published last, so running becomes true only after the pump thread
        // has started.
        publishState(true, label)
        return START_STICKY
    }

    /** Ferme le tunnel, arrête les workers et publie l'état inactif. */
    @Suppress("DEPRECATION")
    fun stopTunnel() {
        active.set(false)
        pumpThread?.interrupt()
        pumpThread = null
        executor?.shutdownNow()
        executor = null
        try {
            tunnel?.close()
        } catch (e: Exception) {
            Log.w("DnsVpnService", "fermeture du tunnel", e)
        }
        tunnel = null
        try {
            // The boolean stopForeground form is deprecated from N onward, which is why the method
            // suppresses deprecation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE)
            else stopForeground(true)
        } catch (e: Exception) {
        }
        publishState(false, null)
    }

    override fun onDestroy() {
        stopTunnel()
        super.onDestroy()
    }

    /**
     * The tunnel is closed and the service stops itself before the superclass is notified.
     */
    override fun onRevoke() {
        // L'utilisateur a retiré le VPN depuis les réglages Android.
        stopTunnel()
        stopSelf()
        super.onRevoke()
    }
}
