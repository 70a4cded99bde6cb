/*
 * Runs a foreground service that keeps one Bluetooth serial (RFCOMM) link open to the device
 * address saved in Settings, and retries five seconds after each drop. configure starts a
 * coroutine worker that builds an SppSession, runs it until it ends, then loops. cancelConnection
 * tears down both the worker and the session. Session updates, adapter on/off events and bond
 * changes all go through report, which publishes a LinkState on the shared status flow and
 * refreshes the ongoing notification. A partial wake lock is held only after the current session
 * has reported an update.
 */
package ru.weldatia.control

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

private const val CHANNEL_ID = "weldatia_connection"
/**
 * This is the standard Serial Port Profile UUID for RFCOMM links.
 */
private val SERIAL_PORT: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

/**
 * BLUETOOTH_CONNECT exists only from API 31; earlier versions count as granted.
 */
internal fun Context.hasBluetoothPermission(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.BLUETOOTH_CONNECT
    ) == PackageManager.PERMISSION_GRANTED

/**
 * Null when the device has no Bluetooth service or adapter.
 */
@Suppress("DEPRECATION")
internal fun Context.adapter(): BluetoothAdapter? =
    getSystemService(BluetoothManager::class.java)?.adapter

internal class WeldatiaService : Service() {
    /**
     * Main.immediate keeps the worker, session, address and wakeRenewal fields on the main thread,
     * so they need no locking. SupervisorJob stops one failed child, such as a worker, from
     * cancelling the wake renewal loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * One client is shared by every session and released in onDestroy. Redirects are refused.
     * OkHttp's ping interval applies to WebSocket and HTTP/2 connections.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(3, TimeUnit.SECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    private lateinit var settings: Settings
    private var worker: Job? = null
    private var wakeRenewal: Job? = null
    /**
     * This is the session treated as live. It is compared by identity so that updates and cleanup
     * from a replaced session are ignored.
     */
    private var session: SppSession? = null
    /**
     * This is the address the current worker was configured for. It is null until the first
     * configure.
     */
    private var address: String? = null

    private val bluetoothChanges = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED ->
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        // refresh is needed because turning the adapter off cancelled the worker
                        // while address stayed the same.
                        BluetoothAdapter.STATE_ON -> configure(refresh = true)
                        // TURNING_OFF is handled too, so the link is torn down before the adapter
                        // is fully down.
                        BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF -> {
                            cancelConnection()
                            report(LinkState(running = true, address, bluetooth = "off"))
                        }
                    }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val changed = IntentCompat.getParcelableExtra(
                        intent,
                        BluetoothDevice.EXTRA_DEVICE,
                        BluetoothDevice::class.java,
                    )
                    // Only bond changes for the configured address reconfigure. For example,
                    // pairing the device moves the state from "unpaired" to "connecting".
                    if (this@WeldatiaService.hasBluetoothPermission() && changed?.address == address) configure(refresh = true)
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The companion's instance lets other code call authorize and command on the live session.
        instance = this
        settings = Settings(this)
        ContextCompat.registerReceiver(
            this,
            bluetoothChanges,
            IntentFilter().apply {
                addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            },
            ContextCompat.RECEIVER_EXPORTED,
        )
        // The channel must exist before startForeground posts a notification on
        // "weldatia_connection". Channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW),
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's stop button sends this action.
        if (intent?.action == ACTION_STOP) {
            settings.stop()
            stopSelf()
            return START_NOT_STICKY
        }
        // These are the same preconditions as the companion's start. Without a permission, an
        // enabled flag or an address, the service stops instead of going foreground.
        if (!hasBluetoothPermission() || !settings.enabled || settings.address == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Promotion to foreground happens before any connection work, on every accepted start
        // command.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION,
            notification(status.value),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0,
        )
        // A sticky restart delivers a null intent, so configure runs then only if no worker is
        // active. configure itself still returns early when the address is unchanged.
        if (intent?.action == ACTION_START || worker?.isActive != true) configure()
        return START_STICKY
    }

    private fun configure(refresh: Boolean = false) {
        val selected = settings.address ?: return
        // Without refresh, an unchanged address keeps the running worker. For example, a repeated
        // START for the same device does nothing.
        if (!refresh && address == selected) return
        // The old worker and session are cancelled before address changes, so only one connection
        // loop exists.
        cancelConnection()
        address = selected
        val adapter = adapter()
        if (!hasBluetoothPermission() || adapter?.isEnabled != true) {
            report(LinkState(running = true, selected, bluetooth = "off"))
            return
        }
        // Only bonded devices are tried. An unpaired address waits for ACTION_BOND_STATE_CHANGED.
        val device = adapter.bondedDevices.firstOrNull { it.address == selected } ?: run {
            report(LinkState(running = true, selected, bluetooth = "unpaired"))
            return
        }
        worker = scope.launch {
            var next: SppSession? = null
            try {
                while (true) {
                    report(LinkState(running = true, selected, bluetooth = "connecting"))
                    // next is reset each pass, so the identity checks below only clear a session
                    // this pass created.
                    next = null
                    val error = try {
                        next = SppSession(
                            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT),
                            scope = scope,
                            client = http,
                            nextId = settings::nextId,
                            update = ::onSessionUpdate,
                        )
                        session = next
                        next.run()
                        null
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        e
                    }
                    if (error != null) Log.w("WELDATIA", "SPP disconnected (${error::class.java.simpleName})")
                    // A cancelled worker whose read failed afterwards ends here, so it cannot
                    // report "retrying" over the status that stop or adapter off set.
                    ensureActive()
                    // If cancelConnection or a newer configure already replaced session, that
                    // newer session and its wake lock are left alone.
                    if (session === next) {
                        session = null
                        keepAwake(false)
                    }
                    // An error text is set only when run threw. A normal return reports "retrying"
                    // with no error.
                    report(
                        LinkState(
                            running = true,
                            selected,
                            bluetooth = "retrying",
                            error = error?.let { "Соединение прервано. Повторное подключение через 5 секунд." },
                        ),
                    )
                    delay(5_000)
                }
            } finally {
                // This runs on cancellation and clears session only if it still points at this
                // worker's session.
                if (session === next) {
                    session = null
                    keepAwake(false)
                }
            }
        }
    }

    private fun cancelConnection() {
        worker?.cancel()
        worker = null
        // The session is closed directly as well as cancelling the worker, so its socket does not
        // outlive the cancelled loop.
        session?.close()
        session = null
        keepAwake(false)
    }

    private fun onSessionUpdate(link: SppSession) {
        // Updates from a session that is no longer current are dropped, so they cannot overwrite
        // the status or re-take the wake lock.
        if (session !== link) return
        keepAwake(true)
        report(
            LinkState(
                running = true,
                address,
                bluetooth = "connected",
                authorized = link.authorized,
                enrollment = link.enrollment,
                snapshot = link.snapshot,
                relay = link.relayStatus,
                localError = link.localError,
                relayError = link.relayError,
            ),
        )
    }

    private fun keepAwake(active: Boolean) {
        // Only one renewal loop runs at a time, so repeated true calls during updates do nothing.
        if (active && wakeRenewal?.isActive != true) {
            val lock = getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WELDATIA:SPP")
            // Because the lock is not reference counted, each acquire only resets the timeout and
            // one release frees it.
            lock.setReferenceCounted(false)
            // Renews the 10-minute wake lock every 9 minutes until cancelled.
            wakeRenewal = scope.launch {
                try {
                    while (true) {
                        lock.acquire(10 * 60_000L)
                        delay(9 * 60_000L)
                    }
                } finally {
                    // Cancelling the renewal job lands here and frees the lock.
                    if (lock.isHeld) lock.release()
                }
            }
        } else if (!active) {
            wakeRenewal?.cancel()
            wakeRenewal = null
        }
    }

    /**
     * error throws IllegalStateException when there is no live session.
     */
    internal suspend fun authorize() = (session ?: error("Нет Bluetooth-соединения")).authorize()

    internal suspend fun command(method: Int, args: List<Any?>): ControlReply =
        (session ?: error("Нет Bluetooth-соединения")).command(method, args)

    /**
     * The notification is reposted only when one of the three fields its text depends on changes.
     * Status updates that change only other fields skip the notify call.
     */
    private fun report(value: LinkState) {
        val previous = status.value
        status.value = value
        if (
            previous.bluetooth != value.bluetooth ||
            previous.relay != value.relay ||
            previous.authorized != value.authorized
        ) {
            getSystemService(NotificationManager::class.java).notify(NOTIFICATION, notification(value))
        }
    }

    private fun notification(value: LinkState): Notification {
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Different request codes keep the open and stop PendingIntents distinct.
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, WeldatiaService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The first match wins. For example, a relay that is "connected" shows the relay text even
        // when authorized is true.
        val text = when {
            value.relay == "connected" -> "Реле WSS подключено"
            value.authorized -> "Есть локальный доступ"
            value.bluetooth == "connected" -> "Bluetooth подключён. Ожидается доступ"
            value.bluetooth == "off" -> "Ожидание включения Bluetooth"
            value.bluetooth == "unpaired" -> "Устройство нужно сопрячь"
            else -> "Подключение к устройству"
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .addAction(0, "Остановить", stop)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The receiver is unregistered first so a late broadcast cannot reconfigure during teardown.
     * status is then reset to a default LinkState that keeps only the saved address.
     */
    override fun onDestroy() {
        unregisterReceiver(bluetoothChanges)
        cancelConnection()
        scope.cancel()
        http.dispatcher.cancelAll()
        http.connectionPool.evictAll()
        instance = null
        status.value = LinkState(device = settings.address)
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    internal companion object {
        private const val ACTION_START = "ru.weldatia.control.START"
        private const val ACTION_STOP = "ru.weldatia.control.STOP"
        private const val NOTIFICATION = 1
        /**
         * status outlives the service instance, so observers keep their last value across
         * restarts.
         */
        internal val status = MutableStateFlow(LinkState())
        internal var instance: WeldatiaService? = null
            private set

        internal fun start(context: Context) {
            // The same checks as onStartCommand stop startForegroundService from being called for
            // a service that would stop at once.
            if (!context.hasBluetoothPermission() || Settings(context).address == null || !Settings(context).enabled) return
            ContextCompat.startForegroundService(
                context,
                Intent(context, WeldatiaService::class.java).setAction(ACTION_START),
            )
        }

        internal fun stop(context: Context) {
            // settings.stop() runs before the service is stopped.
            Settings(context).stop()
            context.stopService(Intent(context, WeldatiaService::class.java))
        }
    }
}
