/*
 * Holds the process-wide SDK lifecycle state: the current account, the device id kept in the
 * Property store, the init and setup flags, and whether a network is available. Callers drive it
 * through the on* methods. Each one updates that state, persists anything needed through
 * Property.INSTANCE, and then notifies every registered listener in registration order. The init
 * block registers a connectivity callback that keeps networkAvailable current and forwards each
 * change through onNetworkAvailable.
 */
package com.galvivo.standalone

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.core.content.ContextCompat
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.OauthToken
import com.galvivo.core.Platform
import com.galvivo.core.asBytes
import com.galvivo.logger.LoggerImpl
import java.io.Serializable
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object HiveLifecycle {
    //#region [Property]
    private const val hlcKey_did = "hlc.did"
    private const val hlcKey_recentHiveAccount = "hlc.recent_hive_account"

    /**
     * The JvmName renames the generated getter, which would otherwise also compile to
     * isStandAlone() and clash on the JVM with the explicit function below.
     */
    @get:JvmName("standAlone")
    var isStandAlone: Boolean = false

    fun isStandAlone(): Boolean = isStandAlone

    open class HiveAccount : DataModel(), Serializable {
        companion object {
            private const val serialVersionUID: Long = 35228372852124L

            /**
             * Derives a fixed namespace by joining the 16 bytes of a constant UUID with the bytes
             * of a label and hashing the result into a name-based UUID. Only that UUID's 16 bytes
             * are kept, as a prefix for accountUuid.
             */
            private val namespace: ByteArray = UUID
                .fromString("6ba7b811-9dad-11d1-80b4-00c04fd430c8").asBytes()
                .let { it + "HiveSDK".toByteArray() }
                .let { UUID.nameUUIDFromBytes(it) }.asBytes()
        }

        open var vid: String? = null
        open var vidType: String? = null
        open var vidSession: String? = null
        open var uid: String? = null
        open var uidSession: String? = null
        open var did: String? = null
        open var oauthToken: OauthToken? = null

        /**
         * Prefers vid over uid. For example, vid null and uid "123" gives "123".
         */
        val accountId: String?
            get() = (vid ?: uid)

        /**
         * The same accountId always maps to the same UUID string, because namespace is constant
         * and nameUUIDFromBytes is deterministic. It is null when both ids are null.
         */
        val accountUuid: String?
            get() = accountId?.let { UUID.nameUUIDFromBytes(namespace + it.toByteArray()) }?.toString()

        /**
         * Leaves did and vidType untouched, so the device id and id type survive a reset.
         */
        internal fun reset() {
            vid = null
            uid = null
            vidSession = null
            uidSession = null
            oauthToken = null
        }
    }

    /**
     * Reads and writes go straight to the Property store through getDid and setDid, with no cached
     * value here.
     */
    @get:JvmName("did") @set:JvmName("did")
    var did: String?
        get() = getDid()
        set(value) = setDid(value)

    /**
     * Built in init. setAccount replaces it, and the other on* methods mutate it in place.
     */
    @get:JvmName("account")
    var account: HiveAccount
        private set

    fun getAccount(): HiveAccount = account

    @get:JvmName("initializeSdkV1")
    var isInitializeSdkV1: Boolean = false
        private set

    fun isInitializeSdkV1(): Boolean = isInitializeSdkV1

    var isInitializeSdkV4: Boolean = false
        private set

    @get:JvmName("setup")
    var isSetup: Boolean = false
        private set

    fun isSetup(): Boolean = isSetup

    /**
     * Starts from a snapshot taken when the object is first initialized. Only the network callback
     * updates it afterwards.
     */
    var networkAvailable: Boolean = Platform.readNetworkType() != "notConnected"

    @get:JvmName("hiveConfigProviders")
    var hiveConfigProviders: JSONObject? = null

    fun getHiveConfigProviders(): JSONObject? = hiveConfigProviders

    interface HiveLifecycleListener {
        fun onAgreement() {}
        fun onInitializeFinished() {}
        fun onNetworkAvailable(isAvailable: Boolean) {}
        fun onProcessUri(uri: String) {}
        fun onReset() {}
        fun onSetupFinished() {}
        fun onSignIn(hiveAccount: HiveAccount) {}
        fun onSignOut() {}
    }

    /**
     * A ConcurrentLinkedQueue lets listeners register or unregister while a dispatch loop is
     * iterating, without a ConcurrentModificationException. Adding the same listener twice makes
     * it fire twice, and each remove drops one occurrence.
     */
    private val hiveLifecycleList: ConcurrentLinkedQueue<HiveLifecycleListener> =
        ConcurrentLinkedQueue<HiveLifecycleListener>()

    @JvmStatic
    fun registerHiveLifecycleListeners(listener: HiveLifecycleListener) {
        this.hiveLifecycleList.add(listener)
    }

    @JvmStatic
    fun unregisterActivityLifecycleListeners(listener: HiveLifecycleListener) {
        this.hiveLifecycleList.remove(listener)
    }

    // Must be initialized before the init block registers it
    private val networkCallback: ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                LoggerImpl.d("[HiveLifecycle] The default network is now: ${network} (${Platform.readNetworkType()})")
                networkAvailable = true
                onNetworkAvailable(networkAvailable)
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                LoggerImpl.d("[HiveLifecycle] The application no longer has a default network. The last default network was ${network} (${Platform.readNetworkType()})")
                networkAvailable = false
                onNetworkAvailable(networkAvailable)
            }
        }

    /**
     * Registers the callback first; the existing comment covers the field ordering. The starting
     * account has no ids, the stored did and vidType "v0".
     */
    init {
        registerNetworkCallback()

        this.isStandAlone = true

        this.account = with(HiveAccount()) {
            did = this@HiveLifecycle.getDid()
            vidType = "v0"
            this
        }
    }
    //#endregion

    //#region [Fun]
    fun getDid(): String? {
        // A blank stored value is reported as null, the same as a missing one.
        return Property.INSTANCE.getValue(key = hlcKey_did)
            ?.takeIf { it.isNotBlank() }
    }

    fun setDid(value: String?) {
        // Null or blank input is ignored, so this setter never clears a stored did. A valid value
        // is persisted and written out before being mirrored into the live account.
        if (value.isNullOrBlank()) return

        Property.INSTANCE.setValue(key = hlcKey_did, value = value)
        Property.INSTANCE.writeProperties()

        this.account.did = value
    }

    /**
     * Any deserialization failure, or a stored object that is not a HiveAccount, yields null
     * instead of throwing.
     */
    fun getRecentHiveAccount(): HiveAccount? {
        return try { Property.INSTANCE.getValue(key = hlcKey_recentHiveAccount)
            ?.let { Android.deserialize(it) as? HiveAccount } }
        catch (_: Throwable) { null }
    }

    fun isSdkSetup(): Boolean {
        return isInitializeSdkV1 || isInitializeSdkV4 || isSetup
    }

    fun isSignIn(): Boolean = !isSignOut()

    /**
     * Signed out only when both ids are blank. For example, vid "" with uid "42" still counts as
     * signed in.
     */
    fun isSignOut(): Boolean {
        return (account.vid.isNullOrBlank()) && (account.uid.isNullOrBlank())
    }

    fun onAgreement() {
        for (e in this.hiveLifecycleList) {
            e.onAgreement()
        }
    }

    /**
     * vidType becomes "v0" while still standalone, and "v1" after onSetupFinished has cleared
     * isStandAlone.
     */
    fun onInitializeFinished(isSdkV1: Boolean = false) {
        if (isSdkV1) {
            isInitializeSdkV1 = true
        } else {
            isInitializeSdkV4 = true
        }

        with(this.account) {
            did = this@HiveLifecycle.getDid()
            vidType = if (isStandAlone) "v0" else "v1"
        }

        for (e in this.hiveLifecycleList) {
            e.onInitializeFinished()
        }
    }

    fun onNetworkAvailable(isAvailable: Boolean) {
        for (e in this.hiveLifecycleList) {
            e.onNetworkAvailable(isAvailable)
        }
    }

    fun onProcessUri(uri: String) {
        for (e in this.hiveLifecycleList) {
            e.onProcessUri(uri)
        }
    }

    fun onReset() {
        this.account.reset()

        for (e in this.hiveLifecycleList) {
            e.onReset()
        }
    }

    /**
     * Leaving standalone mode here changes the vidType that later onInitializeFinished calls
     * assign.
     */
    fun onSetupFinished() {
        this.isStandAlone = false
        this.isSetup = true

        with(this.account) {
            did = this@HiveLifecycle.getDid()
            vidType = "v4"
        }

        for (e in this.hiveLifecycleList) {
            e.onSetupFinished()
        }
    }

    /**
     * The live account becomes a copy with the stored did. The caller's original object, with its
     * own did and vidType, is what gets serialized as the recent account.
     */
    fun onSignIn(hiveAccount: HiveAccount) {
        this.setAccount(value = hiveAccount)

        Property.INSTANCE.setValue(
            key = hlcKey_recentHiveAccount,
            value = Android.serialize(hiveAccount)
        )
        Property.INSTANCE.writeProperties()

        for (e in this.hiveLifecycleList) {
            e.onSignIn(hiveAccount)
        }
    }

    /**
     * Clears the same fields as reset. Unlike onReset, it also deletes the persisted recent
     * account and writes the store.
     */
    fun onSignOut() {
        with(this.account) {
            vid = null
            uid = null
            vidSession = null
            uidSession = null
            oauthToken = null
        }

        Property.INSTANCE.removeValue(key = hlcKey_recentHiveAccount)
        Property.INSTANCE.writeProperties()

        for (e in this.hiveLifecycleList) {
            e.onSignOut()
        }
    }

    /**
     * did always comes from the store, never from value. A blank incoming vidType keeps the
     * current one. For example, current "v4" and incoming "" gives "v4", while incoming "v1" gives
     * "v1".
     */
    fun setAccount(value: HiveAccount) {
        val vidType = this.account.vidType
        this.account = HiveAccount().also {
            it.vid = value.vid
            it.uid = value.uid
            it.did = this.getDid()
            it.vidType = value.vidType?.takeIf { e -> e.isNotBlank() } ?: vidType
            it.vidSession = value.vidSession
            it.uidSession = value.uidSession
            it.oauthToken = value.oauthToken
        }
    }
    //#endregion

    //#region NetworkCallback
    private fun registerNetworkCallback(
        context: Context = HiveCoreInitializer.initContext,
        callback: ConnectivityManager.NetworkCallback = this.networkCallback
    ) {
        try {
            // Checked before touching ConnectivityManager. A denial is thrown into the catch
            // below, which only logs it.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_DENIED) {
                throw Exception("ACCESS_NETWORK_STATE Permission denied.")
            }

            ContextCompat.getSystemService(context, ConnectivityManager::class.java)?.run {
                // On API 24 and above it tracks the system default network. Older versions get
                // callbacks for any network with internet capability on one of the listed
                // transports.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    this.registerDefaultNetworkCallback(callback)
                } else {
                    this.registerNetworkCallback(
                        NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                            .addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                            .build(),
                        callback
                    )
                }
            } ?: throw Exception("getSystemService(ConnectivityManager) failed.")
        } catch (e: Throwable) {
            // A failure is only logged. networkAvailable then keeps its initial snapshot for the
            // rest of the process.
            LoggerImpl.w("[HiveLifecycle] registerNetworkCallback failed. ${e}")
        }
    }

    /**
     * Uses the same permission and service checks as registration and logs failures the same way.
     * The default arguments unregister the object's own callback.
     */
    internal fun unregisterNetworkCallback(
        context: Context = HiveCoreInitializer.initContext,
        callback: ConnectivityManager.NetworkCallback = this.networkCallback
    ) {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_DENIED) {
                throw Exception("ACCESS_NETWORK_STATE Permission denied.")
            }

            ContextCompat.getSystemService(context, ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(callback) ?: throw Exception("getSystemService(ConnectivityManager) failed.")
        } catch (e: Throwable) {
            LoggerImpl.w("[HiveLifecycle] unregisterNetworkCallback failed. ${e}")
        }
    }
    //#endregion
}
