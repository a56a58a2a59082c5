package com.galvivo.core

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import com.galvivo.core.Logger.LogType
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking

/**
 * 기기 정보와 관련된 기능 모음입니다.
 */
object Platform {
    /**
     * 디바이스 국가입니다. ("KR" or "US")
     */
    private var deviceCountry: String? = null

    /**
     * 디바이스 언어입니다. ("ko" or "en")
     */
    private var deviceLanguage: String? = null

    /**
     * Platform String
     */
    val platform: String
        get() {
            return "A"
        }


    /**
     * 기기 모델이름
     */
    val deviceModel: String?
        get() {
            return Build.MODEL
        }

    /**
     * 디바이스 GL버전을 불러옵니다..
     */
    val deviceGlVersion: String by lazy {
        // Blocks the first thread that reads this until the GL version is known. Later reads
        // return the cached value without blocking.
        runBlocking { deviceGlVersionBlock() }
    }

    /**
     * The OpenGL ES version the device supports, e.g. "3.2"; "" when it cannot be read.
     */
    private suspend fun deviceGlVersionBlock(): String = try {
        (HiveCoreInitializer.initContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .deviceConfigurationInfo.glEsVersion.orEmpty()
    } catch (e: Exception) {
        Logger.coreLog("[Platform] deviceGlVersion Exception : $e", LogType.Warning)
        ""
    }

    /**
     * 디바이스 디스크 용량을 불러옵니다. (GB)
     */
    val deviceDiskSpace: Float by lazy {
        val dataStat = StatFs(Environment.getDataDirectory().path)
        val dataBytes = dataStat.blockSizeLong * dataStat.blockCountLong
        val rootStat = StatFs(Environment.getRootDirectory().path)
        val rootBytes = rootStat.blockSizeLong * rootStat.blockCountLong

        val totalSize = dataBytes + rootBytes
        // Keeps two decimals in decimal gigabytes (10^9 bytes, not 2^30). For example,
        // 128,000,000,000 bytes gives 12800.0, which rounds and divides back to 128.0. The data
        // and system partitions are summed, so other partitions are not counted.
        val totalGb = totalSize.toDouble() / 1000000000 * 100
        val roundiedTotalGb = totalGb.roundToInt() / 100.0

        roundiedTotalGb.toFloat()
    }

    /**
     * 디바이스 RAM 용량을 불러옵니다. (getRam)<br>
     * (GB)
     */
    val deviceMemorySize: Float by lazy {
        val memoryInfo = ActivityManager.MemoryInfo()
        (HiveCoreInitializer.initContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)

        // Same two-decimal rounding as the disk size. For example, totalMem 5,905,580,032 gives
        // 590.558..., which rounds to 591 and returns 5.91.
        val totalGb = memoryInfo.totalMem.toDouble() / 1000000000 * 100
        val roundiedTotalGb = totalGb.roundToInt() / 100.0

        roundiedTotalGb.toFloat()
    }

    /**
     * 기기의 UDID 값들을 가지고 오는 기능
     *
     * @return UDID (ANDROID_ID)
     */
    val androidId: String?
        get() {
            return try {
                Settings.Secure.getString(HiveCoreInitializer.initContext.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (e: Exception) {
                Logger.coreLog("[Platform] getAndroidId() Exception : $e", LogType.Warning)
                null
            }
        }

    /**
     * mdn값 호출 하지 않고 null 리턴
     */
    @Deprecated("4.15.3")
    val mdn: String?
        get() {
            Logger.coreLog("[Platform] getMdn() default null")
            return null
        }

    /**
     * MAC address 호출 하지 않고 null 리턴
     */
    @Deprecated("4.0.0")
    val macAddress: String?
        get() {
            Logger.coreLog("[Platform] getMacAddress() default null")
            return null
        }

    /**
     * 디바이스의 국가 정보를 가지고옵니다. ("KR" or "US")
     */
    val country: String?
        get() {
            // Only a null or blank value is re-read, so a non-blank value is cached for the
            // process lifetime. A later locale change is not picked up.
            if (deviceCountry.isNullOrBlank()) {
                try {
                    deviceCountry = Locale.getDefault().country.uppercase(Locale.US)

                    if (deviceCountry.isNullOrBlank()) {
                        Logger.coreLog("[Platform] getCountry() Error : Country is Empty")
                    }
                } catch (e: Exception) {
                    Logger.coreLog("[Platform] getCountry() Exception : $e", LogType.Warning)
                }
            }
            return deviceCountry
        }

    /**
     * 디바이스의 언어 정보를 가지고옵니다. ("ko" or "en")
     */
    val language: String?
        get() {
            if (deviceLanguage.isNullOrBlank()) {
                try {
                    deviceLanguage = Locale.getDefault().language.lowercase(Locale.US)

                    if (deviceLanguage.isNullOrBlank()) {
                        Logger.coreLog("[Platform] getLanguage() Error : Language is Empty")
                    }

                    // in(인도네시아)로 반환되는 경우 id로 변경
                    if (deviceLanguage == "in")
                        // The locale reports Indonesian as the legacy code "in", and callers
                        // receive "id" instead. This runs after the blank check, so the
                        // substitution does not affect that log.
                        deviceLanguage = "id"
                } catch (e: Exception) {
                    Logger.coreLog("[Platform] getLanguage() Exception : $e", LogType.Warning)
                }
            }

            return deviceLanguage
        }

    /**
     * OS 버전을 가지고옵니다.
     */
    val osVersion: String?
        get() {

            return Build.VERSION.RELEASE
        }

    /**
     * OS API 버전을 가지고옵니다.
     */
    val osAPILevel: Int
        get() {

            return Build.VERSION.SDK_INT
        }

    /**
     * CPU 유형 (armeabi-v7a, armeabi, x86, mips, aarch64, armv7, unknown)
     */
    val cpuType: String
        get() {
            var type = "unknown"
            val abi = System.getProperty("os.arch")
            if (abi != null) {
                type = when {
                    // Order matters: "armeabi-v7" must be tested before the broader "armeabi". Any
                    // value containing "86", including x86_64, maps to "x86".
                    abi.contains("armeabi-v7") -> "armeabi-v7a"

                    abi.contains("armeabi") -> "armeabi"

                    abi.contains("86") -> "x86"

                    abi.contains("mips") -> "mips"

                    abi.contains("aarch64") || abi.contains("arm64-v8a") -> "aarch64"

                    abi.contains("armv7") -> "armv7"

                    else -> "unknown"
                }
            }

            return type
        }

    /**
     * Permission 획득 여부.
     *
     * @param permission Android Permission String
     */
    fun isGrantedPermission(permission: String): Boolean {
        var result = false
        try {
            // Any exception is logged and reported as not granted, so callers cannot tell a denial
            // from a failure.
            result = PermissionChecker.checkCallingOrSelfPermission(HiveCoreInitializer.initContext, permission) == PackageManager.PERMISSION_GRANTED
        } catch (e: Exception) {
            Logger.coreLog("[Platform] isGrantedPermission() Exception : $e", LogType.Warning)
        }
        return result
    }

    /**
     * 현재 기기의 네트워크 타입을 읽어옵니다.
     * @return
     * notConnected	- 활성화된 네트워크가 없음.<br>
     * unknown	- 네트워크 상태를 알수 없거나 권한이 없는 등의 경우.<br>
     * wifi	- Wifi 로 네트워크 연결.<br>
     * cellular		 - 3G/LTE 등 데이터 통신으로 네트워크 연결.<br>
     * bluetooth - Bluetooth 로 네트워크 연결.<br>
     * ethernet	- 이더넷 등으로 네트워크 연결.<br>
     * vpn			 - VPN 으로 네트워크 연결.<br>
     * usb			 - usb 으로 네트워크 연결.<br>
     * other		 - ETC.
     */
    fun readNetworkType(context: Context = HiveCoreInitializer.initContext): String {
        val networkType = try {
            // 권한 체크
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_DENIED) {
                // Thrown only to reach the catch below, which turns a missing permission into
                // "unknown".
                throw Exception("ACCESS_NETWORK_STATE Permission denied.")
            }
            // service 가져오기
            val cManager = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
                ?: throw Exception("getSystemService(ConnectivityManager) failed.")

            // 네트워크가 연결되어 있는지 체크 (Api23 이상부터)
            val activeNetwork = cManager.activeNetwork
            // No active network means "notConnected". Missing capabilities for an active network
            // mean "unknown".
            if (activeNetwork == null) {
                "notConnected"
            } else {
                val capabilities = cManager.getNetworkCapabilities(activeNetwork)

                when {
                    capabilities == null -> "unknown"
                    // The first matching transport wins. VPN is checked before wifi and cellular,
                    // so a VPN over wifi reports "vpn".
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB) -> "usb"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "bluetooth"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    else -> "other"
                }
            }
        } catch (throwable: Throwable) {
            Logger.coreLog("[Platform] readNetworkType failed. $throwable", LogType.Warning)
            "unknown"
        }
        Logger.coreLog("[Platform] readNetworkType: $networkType")
        return networkType
    }
}
