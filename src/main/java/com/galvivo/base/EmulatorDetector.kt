/*
 * Scores the running device against known Android emulator families by reading Build fields, input
 * device and sensor names, marker files, installed packages, and Wi-Fi and network state. Each
 * check method builds a fresh Emulator whose rate is its number of matched clues times a fixed
 * weight for that family. checkEmulator runs every check, sorts the named families by rate and
 * returns the top one, falling back to the network and generic checks only when no named family
 * matched. getDeviceListing is separate: it assembles a plain-text dump of build, device, path,
 * feature, environment and property data without scoring anything.
 */
package com.galvivo.base

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.FeatureInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.opengl.GLES20
import android.os.Build
import android.os.Build.VERSION_CODES
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.InputDevice
import androidx.core.content.ContextCompat
import com.galvivo.core.Logger
import java.io.File
import java.net.NetworkInterface
import java.util.Arrays
import java.util.Collections
import java.util.Locale

/**
 * Uses the activity for the package manager, system services and permission checks. The check
 * methods keep no state between calls, so any one of them can be called alone or repeated.
 */
class EmulatorDetector(private val _activity: Activity) {
    private lateinit var _logger: java.util.logging.Logger

    /**
     * Returns true only when the path exists. Any throw from File, such as a SecurityException, is
     * logged and treated as absent, so an unreadable path never counts as a clue.
     */
    private fun FileExist(filepath: String): Boolean {
        try {
            val fv = File(filepath)
            if (fv.exists()) {
                return true
            }
        } catch (e: Throwable) {
            Logger.w("[EmulatorDetector] FileExist()\ne: " + e.message)
        }
        return false
    }

    @Throws(Exception::class)
    private fun getSystemProperty(name: String): String {
        val clazz = Class.forName("android.os.SystemProperties")
        val method = clazz.getMethod("get", String::class.java)
        return method.invoke(clazz, name) as String
    }

    /**
     * A package counts as installed when getPackageInfo returns without throwing.
     * NameNotFoundException or any other failure is caught by runCatching and reads as not
     * installed.
     */
    private fun isAppInstalled(packageName: String): Boolean {
        return runCatching {
            val packageManager = _activity.packageManager
            // From TIRAMISU on, the PackageInfoFlags overload is used because the int-flags
            // overload is deprecated there.
            if (Build.VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION") packageManager.getPackageInfo(packageName, 0)
            }
        }.exceptionOrNull() == null
    }

    /**
     * Weight 5 with seven possible clues, so a full match gives rate 35 and a lone product match
     * gives 5. Product, manufacturer, brand and fingerprint match as substrings, while device and
     * model must be equal.
     */
    fun checkAndyEmulator(): Emulator {
        val emulator = Emulator(5, Andy)

        val build_product = Build.PRODUCT
        if (build_product.contains("Andy")) {
            emulator.increaseRate("Build.PRODUCT = $build_product")
        }

        val build_manufacturer = Build.MANUFACTURER
        if (build_manufacturer.contains("Andy")) {
            emulator.increaseRate("Build.MANUFACTURER = $build_manufacturer")
        }

        val build_brand = Build.BRAND
        if (build_brand.contains("Andy")) {
            emulator.increaseRate("Build.BRAND = $build_brand")
        }

        val build_device = Build.DEVICE
        if (build_device == "Andy") {
            emulator.increaseRate("Build.DEVICE = $build_device")
        }

        val build_model = Build.MODEL
        if (build_model == "Andy") {
            emulator.increaseRate("Build.MODEL = $build_model")
        }

        val build_fingerprint = Build.FINGERPRINT
        if (build_fingerprint.contains("Andy")) {
            emulator.increaseRate("Build.FINGERPRINT = $build_fingerprint")
        }

        val file = "/init.andy.rc"
        if (FileExist(file)) {
            emulator.increaseRate("$file is Exist")
        }

        return emulator
    }

    /**
     * Weight 10, so one BlueStacks clue (rate 10) outranks one clue from a weight-5 family and
     * ties with two.
     */
    fun checkBlueStacks(): Emulator {
        val emulator = Emulator(10, BlueStacks)

        // GLES20.GL_RENDERER
        Handler(Looper.getMainLooper()).post {
            try {
                // A null renderer string gives no hit, and any throw inside the posted block is
                // only logged.
                val GL_RENDERER = GLES20.glGetString(GLES20.GL_RENDERER)
                if (GL_RENDERER != null && GL_RENDERER.contains("Bluestacks")) {
                    emulator.increaseRate("GLES20.GL_RENDERER = $GL_RENDERER")
                }
            } catch (e: Throwable) {
                Logger.w("[EmulatorDetector] checkBlueStacks()\ne: " + e.message)
            }
        }

        try {
            // Builds the path <external storage>/windows/BstSharedFolder. Failures from the
            // storage call are logged and add no hit.
            val path = Environment.getExternalStorageDirectory().toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder"
            if (File(path).exists()) {
                emulator.increaseRate("Environment.getExternalStorageDirectory() has \"windows/BstShredFolder\"")
            }
        } catch (e: Exception) {
            Logger.w("[EmulatorDetector] checkBlueStacks()\ne: " + e.message)
        }

        val inputDeviceIds = InputDevice.getDeviceIds()
        // Each input device whose name contains "BlueStacks" adds its own hit, so two such devices
        // alone give rate 20.
        for (id in inputDeviceIds) {
            val device = InputDevice.getDevice(id)
            if (device != null && device.name.contains("BlueStacks")) {
                emulator.increaseRate("InputDevice contain " + device.name)
            }
        }

        // Needs one of the two account or billing packages and also the launcher package. Either
        // side alone adds nothing.
        if (isAppInstalled("gg.now.accounts") || isAppInstalled("gg.now.billing.service2")) {
            if (isAppInstalled("com.uncube.launcher3")) {
                emulator.increaseRate("App Install Package ('gg.now.accounts' or 'gg.now.billing.service2') and 'com.uncube.launcher3'")
            }
        }

        // The SSID is read only when ACCESS_WIFI_STATE is granted, Wi-Fi is on and the SDK is
        // below S, where the deprecated connectionInfo is used. Lower-casing with Locale.ROOT
        // makes the match case-insensitive.
        if (_activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            val wifiManager: WifiManager = _activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (wifiManager.isWifiEnabled && Build.VERSION.SDK_INT < VERSION_CODES.S) {
                @Suppress("DEPRECATION") val wifiInfo = wifiManager.connectionInfo
                if (wifiInfo.ssid.lowercase(Locale.ROOT).contains("bluestacks")) {
                    emulator.increaseRate("wifi SSID is BlueStacks")
                }
            }
        }

        return emulator
    }

    fun checkDefaultAndroidEmulator(): Emulator {
        // Weight 5. The brand and device step below adds two hits at once, so a generic brand and
        // device score 10 from that step alone.
        val emulator = Emulator(5, Default)

        val build_product = Build.PRODUCT
        if (build_product.contains("sdk")) {
            emulator.increaseRate("Build.PRODUCT = $build_product")
        }

        val build_brand = Build.BRAND
        if (build_brand.startsWith("generic")) {
            val build_device = Build.DEVICE
            if (build_device.startsWith("generic")) {
                emulator.increaseRate("Build.BRAND = $build_brand")
                emulator.increaseRate("Build.DEVICE = $build_device")
            }
        }

        val build_model = Build.MODEL
        // Besides the four exact models, "Emulator" anywhere in the model also matches.
        if (build_model == "sdk" ||
            build_model == "google_sdk" ||
            build_model == "Android SDK built for x86_64" ||
            build_model == "Android SDK built for x86" ||
            build_model.contains("Emulator")
        ) {
            emulator.increaseRate("Build.MODEL = $build_model")
        }

        // This pair adds two more hits. Because its product also contains "sdk", such a device
        // already has one hit from the product step, giving 3 hits (rate 15) before the device and
        // board checks.
        if (build_model == "sdk_gphone64_x86_64" && build_product == "sdk_gphone64_x86_64") {
            emulator.increaseRate("Build.MODEL = $build_model")
            emulator.increaseRate("Build.PRODUCT = $build_product")
        }

        val build_device = Build.DEVICE
        if (build_device == "emu64x") {
            emulator.increaseRate("Build.DEVICE = $build_device")
        }

        val build_board = Build.BOARD
        if (build_board == "goldfish_x86_64") {
            emulator.increaseRate("Build.BOARD = $build_board")
        }

        return emulator
    }

    /**
     * All twelve checks always run, even after an early match, so their package queries, file
     * probes and the posted GL task happen on every call. Returns null when nothing scored.
     */
    fun checkEmulator(): Emulator? {
        val Genymotion = checkGenymotion()
        val BlueStacks = checkBlueStacks()
        val Andy = checkAndyEmulator()
        val Nox = checkNoxEmulator()
        val MEmu = checkMemuEmulator()
        val KoPlayer = checkKoPlayerEmulator()
        val LDPlayer = checkLDPlayerEmulator()
        val MuMu = checkMuMuEmulator()
        val Default = checkDefaultAndroidEmulator()
        val Gpg = checkGPGEmulator()
        val Network = checkIrreguarNetwork()
        val Unknown = checkUnknownEmulator()

        // Only these ten named families compete first. Arrays.asList gives a fixed-size list
        // backed by an array, which Collections.sort can still reorder.
        val emulators = Arrays.asList(Genymotion, BlueStacks, Andy, Nox, MEmu, KoPlayer, LDPlayer, MuMu, Default, Gpg)
        // compareTo puts higher rates first, so index 0 holds the top family. Example: Andy with 2
        // hits (10) sorts ahead of Nox with 1 hit (5).
        Collections.sort(emulators)
        val errors = Arrays.asList(Unknown, Network)
        Collections.sort(errors)
        // A named family wins whenever its rate is above zero, even if the fallbacks score higher.
        // For example, Nox at 5 beats Unknown at 6.
        if (0 < emulators[0].rate) {
            return emulators[0]
        }
        // The fallbacks are compared the same way. Unknown with 2 hits (rate 2) loses to Network
        // with 1 hit (rate 3).
        if (0 < errors[0].rate) {
            return errors[0]
        }
        return null
    }

    fun checkGPGEmulator(): Emulator {
        // Weight 50, so a single hit (rate 50) outranks any weight-5 family with fewer than ten
        // hits.
        val emulator = Emulator(50, Gpg)

        if (Android.isGPGEmulator()) {
            emulator.increaseRate("Has System Feature com.google.android.play.feature.HPE_EXPERIENCE")
        }

        val model = Build.MODEL
        if (model.contains("HPE")) {
            emulator.increaseRate("Build.MODEL = $model")
        }

        return emulator
    }

    fun checkGenymotion(): Emulator {
        // Weight 5 with seven fixed clues plus one hit per matching input device and sensor, so
        // the rate has no fixed maximum.
        val emulator = Emulator(5, Genymotion)

        val build_product = Build.PRODUCT
        if (build_product == "vbox86p") {
            emulator.increaseRate("Build.PRODUCT = $build_product")
        }

        val build_manufacturer = Build.MANUFACTURER
        if (build_manufacturer.contains("Genymotion") || build_manufacturer.contains("Genymobile")) {
            emulator.increaseRate("Build.MANUFACTURER = $build_manufacturer")
        }

        val build_device = Build.DEVICE
        if (build_device == "vbox86p") {
            emulator.increaseRate("Build.DEVICE = $build_device")
        }

        val build_hardware = Build.HARDWARE
        if (build_hardware == "vbox86") {
            emulator.increaseRate("Build.HARDWARE = $build_hardware")
        }

        val build_fingerprint = Build.FINGERPRINT
        if (build_fingerprint.contains("vbox86p")) {
            emulator.increaseRate("Build.FINGERPRINT = $build_fingerprint")
        }

        val inputDeviceIds = InputDevice.getDeviceIds()
        for (id in inputDeviceIds) {
            val device = InputDevice.getDevice(id)
            if (device != null && device.name.contains("Genymotion")) {
                emulator.increaseRate("InputDevice contain " + device.name)
            }
        }

        val sensorManager = _activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        for (s in sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            // Null sensor entries are skipped.
            if (s != null && s.name.contains("Genymotion")) {
                emulator.increaseRate("Sensor contain " + s.name)
            }
        }

        val file1 = "/init.vbox86.rc"
        if (FileExist(file1)) {
            emulator.increaseRate("$file1 is Exist")
        }

        val file2 = "/init.vbox86p.rc"
        if (FileExist(file2)) {
            emulator.increaseRate("$file2 is Exist")
        }

        return emulator
    }

    fun checkIrreguarNetwork(): Emulator {
        // Weight 3. One hit requires both an interface whose name starts with "eth" and an active
        // network reporting Wi-Fi transport. For example, eth0 present while on Wi-Fi gives rate
        // 3.
        val emulator = Emulator(3, Network)

        var bEthernet = false
        var bWiFi = false

        try {
            // If enumeration throws, the failure is logged and bEthernet stays false, so no hit
            // can follow.
            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            while (networkInterfaces.hasMoreElements()) {
                val networkInterface = networkInterfaces.nextElement()
                if (networkInterface.getName().startsWith("eth")) {
                    bEthernet = true
                } else if (networkInterface.getName().startsWith("wlan")) {
                }
            }
        } catch (e: Exception) {
            Logger.w("[EmulatorDetector] checkIrreguarNetwork()\ne: " + e.message)
        }

        // Without ACCESS_NETWORK_STATE, bWiFi stays false and the method returns rate 0.
        if (ContextCompat.checkSelfPermission(_activity, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            val connectivityManager = ContextCompat.getSystemService(_activity, ConnectivityManager::class.java)
            if (connectivityManager != null) {
                val activeNetwork: Network? = connectivityManager.activeNetwork
                if (activeNetwork != null) {
                    val caps = connectivityManager.getNetworkCapabilities(activeNetwork)
                    if (caps != null) {
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        bWiFi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    }
                }
            }
        }

        if (bEthernet && bWiFi) {
            emulator.increaseRate("Connect WIFI on Ethernet Adapter")
        }

        return emulator
    }

    fun checkKoPlayerEmulator(): Emulator {
        // Weight 5. Input device names are upper-cased with Locale.ROOT, so "ttvm" in any case
        // matches.
        val emulator = Emulator(5, KoPlayer)

        val build_bootloader = Build.BOOTLOADER
        if (build_bootloader.contains("Hdragon")) {
            emulator.increaseRate("Build.BOOTLOADER = $build_bootloader")
        }

        val build_hardware = Build.HARDWARE
        if (build_hardware.contains("androidVM_x86")) {
            emulator.increaseRate("Build.HARDWARE = $build_hardware")
        }

        val inputDeviceIds = InputDevice.getDeviceIds()
        for (id in inputDeviceIds) {
            val device = InputDevice.getDevice(id)
            if (device != null && device.name.uppercase(Locale.ROOT).contains("TTVM")) {
                emulator.increaseRate("InputDevice contain " + device.name)
            }
        }

        val sensorManager = _activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        for (s in sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            if (s != null && s.name.contains("TiantianVM")) {
                emulator.increaseRate("Sensor contain " + s.name)
            }
        }

        val files = arrayOf(
            "/ueventd.ttVM_x86.rc",
            "/init.ttVM_x86.rc",
            "fstab.ttVM_x86",
            "/ueventd.androidVM_x86.rc",
            "/init.androidVM_x86.rc"
        )

        // Each file that exists adds its own hit, so all five present give 5 hits (rate 25) from
        // this loop.
        for (file in files) {
            if (FileExist(file)) {
                emulator.increaseRate("$file is Exist")
            }
        }

        if (isAppInstalled("com.koplay.launcher")) {
            emulator.increaseRate("App Install Package 'com.koplay.launcher'")
        }

        return emulator
    }

    fun checkLDPlayerEmulator(): Emulator {
        // The android_x86_64 fingerprint with device exactly "aosp" adds two hits (rate 10). The
        // aosp_marlin fingerprint below adds one more on its own.
        val emulator = Emulator(5, LDPlayer)
        val build_fingerprint = Build.FINGERPRINT
        if (build_fingerprint.contains("android_x86_64")) {
            val build_device = Build.DEVICE
            if (build_device == "aosp") {
                emulator.increaseRate("Build.FINGERPRINT = $build_fingerprint")
                emulator.increaseRate("Build.DEVICE = $build_device")
            }
        }

        if (build_fingerprint.contains("aosp_marlin")) {
            emulator.increaseRate("Build.FINGERPRINT = $build_fingerprint")
        }

        return emulator
    }

    fun checkMemuEmulator(): Emulator {
        // Either launcher package gives a single hit, not two.
        val emulator = Emulator(5, MEmu)
        val build_bootloader = Build.BOOTLOADER
        if (build_bootloader.contains("uboot")) {
            emulator.increaseRate("Build.BOOTLOADER = $build_bootloader")
        }
        val inputDeviceIds = InputDevice.getDeviceIds()
        for (id in inputDeviceIds) {
            val device = InputDevice.getDevice(id)
            if (device != null && device.name.uppercase(Locale.ROOT).contains("MEMU")) {
                emulator.increaseRate("InputDevice contain " + device.name)
            }
        }
        if (isAppInstalled("com.microvirt.launcher") ||
            isAppInstalled("com.microvirt.launcher2")
        ) {
            emulator.increaseRate("App Install Package 'com.microvirt.launcher'")
        }

        return emulator
    }

    fun checkMuMuEmulator(): Emulator {
        // Only the package probe runs here, so the rate is either 0 or 5.
        val emulator = Emulator(5, MuMu)

        if (isAppInstalled("com.mumu.launcher") || isAppInstalled("com.mumu.store")) {
            emulator.increaseRate("App Install Package 'com.mumu.launcher' or 'com.mumu.store'")
        }

        return emulator
    }

    fun checkNoxEmulator(): Emulator {
        val emulator = Emulator(5, Nox)

        // Upper-casing with Locale.ROOT makes "nox" match in any case, and each matching device
        // adds a hit.
        val inputDeviceIds = InputDevice.getDeviceIds()
        for (id in inputDeviceIds) {
            val device = InputDevice.getDevice(id)
            if (device != null && device.name.uppercase(Locale.ROOT).contains("NOX")) {
                emulator.increaseRate("InputDevice contain " + device.name)
            }
        }

        val init_nox = "/init.nox.rc"
        if (FileExist(init_nox)) {
            emulator.increaseRate("$init_nox is Exist")
        }

        // This hit needs a non-null id from Android.internalGetAndroidId, Wi-Fi permission, Wi-Fi
        // on and SDK below S. The SSID must contain that id as a substring.
        val androidId = Android.internalGetAndroidId()
        if (androidId != null &&
            _activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
        ) {
            val wifiManager = _activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (wifiManager.isWifiEnabled &&
                Build.VERSION.SDK_INT < VERSION_CODES.S
            ) {
                @Suppress("DEPRECATION")
                if (wifiManager.connectionInfo.ssid.contains(androidId)) {
                    emulator.increaseRate("wifi SSID contain ANDROID_ID")
                }
            }
        }

        if (isAppInstalled("com.vphone.launcher")) {
            emulator.increaseRate("com.vphone.launcher")
        }

        return emulator
    }

    fun checkUnknownEmulator(): Emulator {
        // Weight 1, the lowest. checkEmulator returns this family only when all ten named families
        // score 0 and it outranks Network. Each step below adds at most one hit.
        val emulator = Emulator(1, Unknown)

        val build_product = Build.PRODUCT
        if (build_product.contains("ttVM_Hdragon") || build_product.contains("Droid4X")) {
            emulator.increaseRate("Build.PRODUCT = $build_product")
        }

        val build_manufacturer = Build.MANUFACTURER
        if (build_manufacturer.contains("unknown") || build_manufacturer.contains("TiantianVM")) {
            emulator.increaseRate("Build.MANUFACTURER = $build_manufacturer")
        }

        val build_brand = Build.BRAND
        if (build_brand == "generic" || build_brand == "generic_x86") {
            emulator.increaseRate("Build.BRAND = $build_brand")
        }

        val build_device = Build.DEVICE
        if (build_device == "Droid4X" || build_device == "ttVM_Hdragon") {
            emulator.increaseRate("Build.DEVICE = $build_device")
        }

        val build_model = Build.MODEL
        if (build_model == "Droid4X" || build_model == "TiantianVM") {
            emulator.increaseRate("Build.MODEL = $build_model")
        }

        val build_hardware = Build.HARDWARE
        if (build_hardware == "goldfish" || build_hardware.contains("ttVM_x86")) {
            emulator.increaseRate("Build.HARDWARE = $build_hardware")
        }

        val build_fingerprint = Build.FINGERPRINT
        // Any one of the three substrings gives one hit, not three.
        if (build_fingerprint.contains("ttVM_Hdragon") ||
            build_fingerprint.contains("generic") ||
            build_fingerprint.contains("test-keys")
        ) {
            emulator.increaseRate("Build.FINGERPRINT = $build_fingerprint")
        }

        try {
            if (System.getProperty("os.version")?.contains("") == true) {
            }
        } catch (e: Exception) {
            Logger.w("[EmulatorDetector] checkUnknownEmulator()\ne: " + e.message)
        }

        // Each marker file that exists adds its own hit.
        val files = arrayOf("/ueventd.android_x86_64.rc", "/init.android_x86_64.rc")
        for (file in files) {
            if (FileExist(file)) {
                emulator.increaseRate("$file is Exist")
            }
        }

        // An x86 or i686 arch counts only when the model doesn't start with "SM-" and neither
        // brand nor manufacturer contains "samsung" in lower case. For example, arch x86_64 on
        // brand "Samsung" adds nothing.
        try {
            // If os.arch is absent, the NullPointerException from contains is caught and only
            // logged.
            val os_arch = System.getProperty("os.arch")
            if ((os_arch.contains("x86") || os_arch.contains("i686")) &&
                build_model.startsWith("SM-") == false &&
                build_brand.lowercase(Locale.ROOT).contains("samsung") == false &&
                build_manufacturer.lowercase(Locale.ROOT).contains("samsung") == false
            ) {
                emulator.increaseRate("Architecture and manufacturer do not match")
            }
        } catch (e: Exception) {
            Logger.w("[EmulatorDetector] checkUnknownEmulator() check os \ne: " + e.message)
        }

        return emulator
    }

    /**
     * Builds a multi-line report by repeated string concatenation and touches no Emulator.
     * Permission-gated sections print a denied line instead of data.
     */
    fun getDeviceListing(): String {
        var szTxt: String = "\n BuildInfo\n"

        szTxt += "\n  Build.PRODUCT: " + Build.PRODUCT
        szTxt += "\n  Build.MANUFACTURER: " + Build.MANUFACTURER
        szTxt += "\n  Build.BRAND: " + Build.BRAND
        szTxt += "\n  Build.DEVICE: " + Build.DEVICE
        szTxt += "\n  Build.MODEL: " + Build.MODEL
        szTxt += "\n  Build.HARDWARE: " + Build.HARDWARE
        szTxt += "\n  Build.FINGERPRINT: " + Build.FINGERPRINT

        // InputDevice inspection
        szTxt += "\n InputDevice Lists\n"
        val inputDeviceIds: IntArray = InputDevice.getDeviceIds()
        for (id in inputDeviceIds) {
            val device = InputDevice.getDevice(id)
            if (device != null) {
                szTxt += "\n  InputDevice name [" + device.name + "]\n"
            }
        }

        // SensorDevice inspection
        szTxt += "\n SensorDevice Lists\n"
        val sensorManager: SensorManager = _activity.getSystemService(Activity.SENSOR_SERVICE) as SensorManager
        for (s in sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            szTxt += "\n  SensorDevice name [" + s.name + "]"
        }

        szTxt += "\n Network WIFI Info\n"
        if (_activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            szTxt += "\n  ACCESS_WIFI_STATE : PERMISSION_GRANTED"
            val wifiManager: WifiManager = _activity.applicationContext.getSystemService(Activity.WIFI_SERVICE) as WifiManager
            if (wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED) {
                if (Build.VERSION.SDK_INT < VERSION_CODES.S) {
                    @Suppress("DEPRECATION")
                    val wifiInfo: WifiInfo = wifiManager.connectionInfo
                    szTxt += "\n  SSID : " + wifiInfo.ssid
                    szTxt += "\n  BSSID : " + wifiInfo.bssid
                }
            }
        } else {
            szTxt += "\n  ACCESS_WIFI_STATE : PERMISSION_DENIED"
        }

        // File check
        szTxt += "\n RootFile Lists\n"

        try {
            val rootDirectory: File = Environment.getRootDirectory()
            // If list() returns null, the loop throws. The catch below logs it, skips the rest of
            // this file section and lets the report continue.
            for (fsName in rootDirectory.list()) {
                val fileName: String = rootDirectory.path + "/" + fsName
                szTxt += "  " + fileName + "\n"
            }

            // Also lists "/" when the system root differs. The path "/" already ends in a
            // separator, so plain concatenation gives "/name".
            if (rootDirectory.path != "/") {
                val root2Directory: File = File("/")
                for (s in root2Directory.list()) {
                    var fileName: String = root2Directory.path + s
                    szTxt += "  " + fileName + "\n"
                }
            }
        } catch (e: Throwable) {
            Logger.w("[EmulatorDetector] FileExist()\ne: " + e.message)
        }

        szTxt += "\n Context Path Lists\n"
        szTxt += "\n  Context.getFilesDir() : " + _activity.getFilesDir()
        // getDataDir exists from API N, but this check prints it only on later levels.
        if (Build.VERSION.SDK_INT > VERSION_CODES.N) {
            szTxt += "\n  Context.getDataDir() : " + _activity.dataDir
        }
        szTxt += "\n  Context.getCacheDir() : " + _activity.cacheDir
        for (file in _activity.externalMediaDirs) {
            szTxt += "\n  Context.getExternalMediaDirs() : $file"
        }
        szTxt += "\n  Context.getExternalCacheDir()  : " + _activity.externalCacheDir
        szTxt += "\n  Context.getExternalFilesDir(null) : " + _activity.getExternalFilesDir(null)
        szTxt += "\n  Context.getExternalFilesDir(DIRECTORY_PICTURES) : " + _activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        szTxt += "\n  Context.getExternalFilesDir(DIRECTORY_DCIM) : " + _activity.getExternalFilesDir(Environment.DIRECTORY_DCIM)

        szTxt += "\n Environment Path Lists\n"
        val havePermission: Boolean
        // Without READ_EXTERNAL_STORAGE, the storage state and the picture and DCIM listings are
        // skipped entirely.
        if (_activity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            havePermission = true
        } else {
            havePermission = false
        }

        if (havePermission) {
            szTxt += "\n  READ_EXTERNAL_STORAGE : PERMISSION_GRANTED"
        } else {
            szTxt += "\n  READ_EXTERNAL_STORAGE : PERMISSION_DEINED"
        }

        if (havePermission) {
            szTxt += "\n Environment.getDownloadCacheDirectory() : " + Environment.getDownloadCacheDirectory()

            szTxt += "\n Environment.getExternalStorageState() : " + Environment.getExternalStorageState()

            val picPublic: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            szTxt += "\n Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) : " + picPublic
            szTxt += "\n Environment.getExternalStorageState(DIRECTORY_PICTURES) : " + Environment.getExternalStorageState(picPublic)
            if (picPublic.exists()) {
                val children = picPublic.listFiles()
                if (children != null) {
                    for (file in children) {
                        szTxt += "\n  " + file.name
                    }
                }
            }

            val picCamera: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            szTxt += "\n Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) : " + picCamera
            szTxt += "\n Environment.getExternalStorageState(DIRECTORY_DCIM) : " + Environment.getExternalStorageState(picCamera)
            // DCIM is listed one level deep: entries of each child directory follow that
            // directory, indented the same.
            if (picCamera.exists()) {
                val children = picCamera.listFiles()
                if (children != null) {
                    for (file in children) {
                        szTxt += "\n  " + file.name
                        if (file.isDirectory) {
                            val children2 = file.listFiles()
                            if (children2 != null) {
                                for (f in children2) {
                                    szTxt += "\n  " + f.name
                                }
                            }
                        }
                    }
                }
            }
        }

        szTxt += "\n PackageManager.getSystemAvailableFeatures()"
        val packageManager: PackageManager = _activity.getPackageManager()
        val featureInfos: Array<FeatureInfo> = packageManager.getSystemAvailableFeatures()
        // A FeatureInfo with a null name describes an OpenGL ES version, so those entries print
        // their version fields instead of a name.
        for (info in featureInfos) {
            if (info.name != null && packageManager.hasSystemFeature(info.name)) {
                if (info.flags > FeatureInfo.FLAG_REQUIRED) {
                    szTxt += "\n  Requested " + info.name
                } else {
                    szTxt += "\n  Not Requested " + info.name
                }
            } else {
                szTxt += "\n  OpenGL ES : " + info.reqGlEsVersion + "/" + info.glEsVersion
            }
        }
        val am: ActivityManager = _activity.getSystemService(Activity.ACTIVITY_SERVICE) as ActivityManager
        val version = am.deviceConfigurationInfo.reqGlEsVersion
        // reqGlEsVersion packs the major version in the upper 16 bits and the minor in the lower
        // 16. For example, 0x00030002 gives "3.2".
        val glESVersion = ((version and -0x10000) shr 16).toString() + "." + (version and 0xffff).toString()
        szTxt += "\n  OpenGL ES Version: " + glESVersion

        szTxt += "\n System.getenv()"
        // Every environment variable is appended as key = value.
        val env: Map<String, String> = System.getenv()
        for ((key, value) in env.entries) {
            szTxt += "\n  " + key + " = " + value
        }

        szTxt += "\n System.getProperties()"
        val props = System.getProperties()
        // Every string-valued system property is appended, including ones that come from defaults.
        for (key in props.stringPropertyNames()) {
            szTxt += "\n  " + key + " = " + props.getProperty(key)
        }

        return szTxt
    }

    /**
     * Score for one family. iRate counts hits, iWeight is fixed per family, and cause starts with
     * the family name and gains one line per hit. As an inner class, each instance holds a
     * reference to its EmulatorDetector.
     */
    inner class Emulator(private val iWeight: Int, name: String) : Comparable<Any> {
        private var iRate: Int = 0
        var emulatorName = name
        var cause: String = ""

        init {
            cause += name
        }

        /**
         * Returns 1 when this rate is lower, so sorting places higher rates first. A non-Emulator
         * argument compares as 0.
         */
        override fun compareTo(arg0: Any): Int {
            return if (arg0 is Emulator) {
                if (rate < arg0.rate) {
                    1
                } else {
                    -1
                }
            } else {
                0
            }
        }

        /**
         * Computed on each read. For example, weight 5 with 3 hits gives 15.
         */
        val rate: Int
            get() = iRate * iWeight

        /**
         * Appends the clue on a new line. For example, family "Andy" with one product hit gives
         * cause "Andy\nBuild.PRODUCT = …".
         */
        fun increaseRate(cause: String) {
            iRate++
            this.cause += "\n$cause"
        }
    }

    init {
        try {
            _logger = java.util.logging.Logger.getLogger(TAG, null)
        } catch (e: kotlin.Exception) {
            try {
                _logger = java.util.logging.Logger.getAnonymousLogger()
            } catch (e1: kotlin.Exception) {
            }
        }
    }

    /**
     * Family names passed to Emulator and exposed as emulatorName. In checkEmulator, local vals
     * with the same names shadow these.
     */
    companion object {
        private val TAG = "EmulatorDetector"
        val Genymotion: String = "Genymotion"
        val BlueStacks: String = "BlueStacks"
        val Andy: String = "Andy"
        val Nox: String = "Nox"
        val MEmu: String = "MEmu"
        val KoPlayer: String = "KoPlayer"
        val LDPlayer: String = "LDPlayer"
        val MuMu: String = "MuMu"
        val Default: String = "DefaultAndroid"
        val Gpg: String = "GPGEmulator"
        val Unknown: String = "Unknown"
        val Network: String = "IrregularNetwork"
    }
}
