package com.galvivo.base

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import com.galvivo.HiveActivity
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Logger
import com.galvivo.core.Platform
import com.galvivo.core.Product
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.GoogleBase
import com.galvivo.standalone.HiveLifecycle
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.lang.reflect.InvocationTargetException
import java.math.BigInteger
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.reflect.KProperty1
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Android {

    /**
     * @desc 앱버전
     */
    @get:JvmName("appVersionValue")
    val appVersion: String?
        get() = Product.buildVersion


    /**
     * @desc 플랫폼 OS 버전 이름 (예. 3.3.1)
     */
    @get:JvmName("OSVersionValue")
    val OSVersion: String?
        get() = Platform.osVersion



    /**
     * @desc 플랫폼 OS 버전 숫자 (예. 30)
     */
    @get:JvmName("OSVersionCodeValue")
    val OSVersionCode: Int
        get() = Platform.osAPILevel

    /**
     * @desc CPU 타입
     */
    @get:JvmName("CPUTypeValue")
    val CPUType: String?
        get() = Platform.cpuType


    /**
     * @desc 전화번호
     * @return new HiveConfiguration.Builder().setAgeGateU13(true); 일 경우 null 리턴
     */
    @get:JvmName("mobileDeviceNumberValue")
    val mobileDeviceNumber: String?
        get() = if (getAgeGateU13("mdn")) null else internalGetMobileDeviceNumber()


    /**
     * @desc Android.mobileDeviceNumber 를 호출 했을 때, 리턴될 값을 리턴 한다.
     */
    fun internalGetMobileDeviceNumber(): String? {
        return Platform.mdn
    }


    /**
     * @desc 안드로이드아이디
     * @return new HiveConfiguration.Builder().setAgeGateU13(true); 일 경우 null 리턴
     */
    @get:JvmName("androidIdValue")
    val androidId: String?
        get() = if (getAgeGateU13("androidId")) null else internalGetAndroidId()

    /**
     * @desc Android.androidId 를 호출 했을 때, 리턴될 값을 리턴 한다.
     */
    internal fun internalGetAndroidId(): String? {
        return Platform.androidId
    }


    /**
     * Per-identifier override of the U13 age gate, keyed by the HW_IDS_* names below. Missing keys
     * defer to Configuration.ageGateU13.
     */
    val hwIds = HashMap<String, Boolean>()
    internal const val HW_IDS_MCC = "mcc"
    internal const val HW_IDS_MNC = "mnc"
    internal const val HW_IDS_DEVICE_MODEL = "deviceModel"
    internal const val HW_IDS_MDN = "mdn"
    internal const val HW_IDS_ANDROID_ID = "androidId"
    internal const val HW_IDS_IMEI = "imei"
    internal const val HW_IDS_ADVERTISING_ID = "advertisingId"
    internal const val HW_IDS_IS_LIMIT_AD_TRACKING = "isLimitAdTracking"
    internal const val HW_IDS_VENDOR_ID = "vendorId"
    internal const val HW_IDS_DEVICE_TOKEN = "deviceToken"

    /**
     * @desc
     * 광고ID
     * new HiveConfiguration.Builder().setAgeGateU13(true); 일 경우 null 리턴
     */
    @get:JvmName("advertisingIdValue")
    var advertisingId: String? = null
        get() = if (getAgeGateU13("advertisingId")) null else field
        private set

    /**
     * @desc
     * 광고ID 추적 거부 여부
     * new HiveConfiguration.Builder().setAgeGateU13(true); 일 경우 false 리턴
     */
    var isLimitAdTracking = false
        get() = if (getAgeGateU13("isLimitAdTracking")) false else field
        private set

    /**
     * @desc 광고ID 와 광고ID 추적 거부 여부를 갱신한다. null 로 전달된 값은 갱신하지 않는다.
     */
    @Synchronized
    fun updateAdvertisingId(advertisingId: String?, isLimitAdTracking: Boolean?) {
        // A null argument leaves the current value untouched, so each field can be updated on its
        // own. Synchronized keeps a pair of updates from interleaving.
        if (advertisingId != null) {
            this.advertisingId = advertisingId
        }
        if (isLimitAdTracking != null) {
            this.isLimitAdTracking = isLimitAdTracking
        }
    }

    private fun getAgeGateU13(hwIdsKey: String?): Boolean {
        var ret: Boolean

        // Null, blank or unlisted keys fall back to the global U13 age gate from Configuration.
        if (hwIdsKey == null || hwIdsKey.isBlank() || !hwIds.containsKey(hwIdsKey)) {
            ret = Configuration.ageGateU13
        } else {
            // A key present in hwIds wins over the global setting: true means the ID may be
            // exposed, so the gate is its negation. A key mapped to null counts as gated.
            ret = hwIds[hwIdsKey]?.not() ?: true
        }

        return ret
    }


    /**
     * @desc 플랫폼언어, ISO-639 2자 문자열 코드(alpha-2) + script Code
     */
    val languageCode: String?
        get() {
            var langCode: String? = Platform.language
            langCode = getLanguageAddScriptCode(langCode)
            return langCode
        }


    /**
     * @desc 플랫폼국가, ISO-3166 2자 문자열 코드(alpha-2)
     */
    @get:JvmName("countryValue")
    val country: String?
        get() {
            return Platform.country
        }


    /**
     * @desc
     *
     * 단말기 모델명을 반환한다.
     * new HiveConfiguration.Builder().setAgeGateU13(true); 일 경우 null 리턴
     */
    @get:JvmName("deviceModelValue")
    val deviceModel: String?
        get() {
            return if (getAgeGateU13("deviceModel")) null else Platform.deviceModel
        }


    /**
     * @desc
     *
     * 해당 Feature 는 동작하지 않습니다. 항상 null 을 반환합니다.
     */
    @Deprecated(message = "4.15.0")
    fun getNetworkCountryIso(context: Context): String? {
        return null
    }


    /**
     * @desc
     * MCC, 이동통신국가코드.
     * 해당 Feature 는 동작하지 않습니다. 항상 null 을 반환합니다.
     */
    @get:Deprecated(message = "4.15.0")
    val mobileCountryCode: String?
        get() {


            return null
        }

    /**
     * @desc
     * MNC, 이동통신사업자코드.
     * 해당 Feature 는 동작하지 않습니다. 항상 null 을 반환합니다.
     */
    @get:Deprecated(message = "4.15.0")
    val mobileNetworkCode: String?
        get() {


            return null
        }


    /**
     * @desc 해당 Feature 는 동작하지 않습니다. 항상 null 을 반환합니다.
     */
    val deviceID: String?
        @Deprecated(message = "4.15.0")
        get () {


            return null
        }


    /**
     * @desc
     * 네트워크 상태의 MAC 주소를 얻는다.
     */
    @get:Deprecated("")
    val macAddress: String?
        get() {


            return Platform.macAddress
        }


    /**
     * @desc
     * 단말기의 APP 버전코드를 반환한다.
     */
    @get:JvmName("appVersionCodeValue")
    val appVersionCode: Long
        get() = Product.appVersionCode


    /**
     * @desc
     * 해시번들 식별자를 반환한다.
     */
    @get:JvmName("packageNameValue")
    val packageName: String?
        get() = Product.appIdentifier


    /**
     * @desc
     * 단말기에 설치된 애플리케이션 이름을 반환한다.
     */
    val applicationName: String?
        get() = Product.applicationName


    /**
     * @desc
     * 앱이 위험 권한 그룹(전화, 저장소, 연락처, 마이크, 위치, 카메라, 캘린더, SMS, 센서)에 속한 권한을 요청하는지 확인한다.
     */
    fun hasDangerousPermissions(context: Context): Boolean {
        var isJailBreak = false

        try {
            val pi = context.applicationContext.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)

            // An app that requests no permissions reports false.
            if (pi.requestedPermissions == null) return false

            for (permission in pi.requestedPermissions!!) {
                try {
                    val info = context.packageManager.getPermissionInfo(permission!!, 0)

                    if (info != null && info.group != null) {
                        val gi = context.packageManager.getPermissionGroupInfo(info.group!!, 0)

                        if (gi != null &&
                            (gi.name == "android.permission-group.PHONE" ||
                                    gi.name == "android.permission-group.STORAGE" ||
                                    gi.name == "android.permission-group.CONTACTS" ||
                                    gi.name == "android.permission-group.MICROPHONE" ||
                                    gi.name == "android.permission-group.LOCATION" ||
                                    gi.name == "android.permission-group.CAMERA" ||
                                    gi.name == "android.permission-group.CALENDAR" ||
                                    gi.name == "android.permission-group.SMS" ||
                                    gi.name == "android.permission-group.SENSORS")
                        ) {

                            // One match in any listed group is enough, but the scan still visits
                            // every permission. A lookup failure for one permission is logged and
                            // skipped.
                            isJailBreak = true

                        }
                    }
                } catch (ex: Exception) {
                    Logger.w("[Android] hasDangerousPermissions()\ne: ${ex.message}")
                }

            }
        } catch (e: Exception) {
            Logger.w("[Android] hasDangerousPermissions()\ne: ${e.message}")
        }

        return isJailBreak
    }

    /**
     * @desc
     * 에뮬레이터 유무를 체크한다.
     *
     * @return 에뮬레이터일 경우 이름을 스트링으로 리턴한다. 못찾을 경우 빈 스트링
     */
    internal var cachedEmulatorResult: String? = null
    fun isEmulator(): String? {
        // The first answer is cached for the process lifetime, including "" after a failure, so
        // detection runs only once.
        if (cachedEmulatorResult != null) {
            return cachedEmulatorResult
        }


        try {
            val detector = EmulatorDetector(HiveActivity.getRecentActivity())

            val res = detector.checkEmulator()

            if (res == null) {
                cachedEmulatorResult = ""
                return ""
            } else {
                val name = res.emulatorName
                cachedEmulatorResult = name
                return name
            }
        } catch (e: Exception) {
            // A failure is cached as "", which reads the same as "not an emulator", and it is
            // never retried.
            cachedEmulatorResult = ""
            Logger.w(e.toString())
        }


        // Reached only after an exception; the successful paths return early.
        return ""
    }

    /**
     * @desc
     * 구글플레이에서 제공하는 가상환경(Google Play Games) 유무를 체크한다.
     */
    fun isGPGEmulator(): Boolean {
        if (HiveActivity.isActivityInitialized()) {
            val pm = HiveActivity.getRecentActivity().packageManager

            return pm.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")
        }

        return false
    }

    /**
     * @desc
     * 루팅 유무를 체크한다.
     */
    fun isRooting(): Boolean {
        var ret = false

        val exs =
            arrayOf("/system/bin/su",
                "/system/xbin/su",
                "/system/app/Superuser.apk",
                "/data/data/com.noshufou.android.su",
                "/sbin/su",
                "/system/bin/failsafe/su",
                "/system/sd/xbin/su",
                "/data/local/su",
                "/data/local/bin/su",
                "/data/local/xbin/su")

        //  루팅 관련 디렉토리 안에 su파일이 있을 경우 인데 하나라도 있으면 루팅에 대한 파일이 있다고 보고 true
        for (i in 0..9) {
            // Every path is checked even after a hit. The loop bound 0..9 must match the ten
            // entries of exs, or the array access goes out of bounds.
            val flag = File(exs[i]).exists()
            ret = ret or flag
        }

        // su 파일이 없더라도 su 실행이 가능하면 루팅된 것으로 본다.
        if (ret == false) {
            try {
                // Any successful exec counts as rooted. The started process is destroyed right
                // away.
                Runtime.getRuntime().exec("su").destroy()
                ret = true
            } catch (e: Exception) {
            }
        }

        return ret
    }


    /**
     * @desc
     *
     * ANDROID 플랫폼의 스크린 내측좌표 size 를 반환한다.
     *
     * @param activity 현재 어플리케이션 액티비티 참조자 (HiveActivity.getRecentActivity() 사용)
     * @return 액티비티 위도우 영역상의 절대좌표 좌측상단의 시작작표 x,y 를 기준으로 x 넓이와 y높이를 나타내는 Point(x;y)
     */
    fun getDisplaySize(activity: Activity): Point {
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return Point(size.x, size.y)
    }

    /**
     * @desc
     *
     * ANDROID 플랫폼의 실제 screen size(including weird things like yellow menu bar for emulator)를 반환한다.
     *
     * @param activity 현재 어플리케이션 액티비티 참조자 (HiveActivity.getRecentActivity() 사용)
     * @return 액티비티 top-most 윈도우 영역상의 절대좌표 좌측상단의 시작작표 x,y 를 기준으로 x 넓이와 y높이를 나타내는 Point(x;y)
     */
    fun getRealDisplaySize(activity: Activity): Point {
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getRealSize(size)

        return Point(size.x, size.y)
    }


    /**
     * @desc
     *
     * ANDROID 플랫폼의 StatusBar의 높이를 반환한다.
     *
     * @return 픽셀 단위의 top area 높이. xlarge 화면이거나 리소스가 없으면 0.
     */
    fun getStatusBarHeight(context: Context): Int {
        val currentActivity = context

        // The screenLayout size bits are masked out. Extra-large screens always report 0 without a
        // resource lookup.
        return if (currentActivity.resources.configuration.screenLayout and android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK != android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            var result = 0
            val resourceId = currentActivity.resources.getIdentifier("status_bar_height", "dimen", "android")
            // getIdentifier returns 0 when the resource does not exist, so 0 is returned then.
            if (resourceId > 0) {
                result = currentActivity.resources.getDimensionPixelSize(resourceId)
            }
            result
        } else {
            0
        }
    }


    /**
     * @desc
     *
     * ANDROID 플랫폼에서 특정이름의 메소드에 매개변수를 전달해서 동작시킨다.
     *
     * @param className 실행파일의 클래스 이름
     * @param methodName 실행될 메소드의 이름
     * @param objList 메소드에 하나의 인자로 전달될 배열(빈 값 가능)
     */
    fun invokeStaticMethod(className: String, methodName: String, objList: Array<Any?>?): Any? {
        try {
            val clazz = Class.forName(className)

            val methods = clazz.methods

            val size = methods.size
            for (i in 0 until size) {
                // The first method whose name matches is invoked, whatever its parameter list.
                // objList is passed as a single argument, not spread.
                if (methods[i].name == methodName) {
                    // void method
                    if (methods[i].returnType.name == "void") {
                        methods[i].invoke(null, objList)
                        return null
                    } else {
                        return methods[i].invoke(null, objList)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.w("[Android] invokeStaticMethod()\ne: $e")
        }

        // "" is returned both when no method matches and on any exception, while a void method
        // yields null, so callers can tell those cases apart.
        return ""
    }


    /**
     * @desc
     *
     * ANDROID 플랫폼의 특정 패키지에 권한이 주어졌는 지확인한다.
     *
     * @param permission 유무를 확인하기 원하는 Permission Package Name
     * @return 권한이 존재할 경우 true, 없을 경우 false 반환
     *
     */
    fun isGrantedPermission(permission: String): Boolean {
        return Platform.isGrantedPermission(permission)
    }


    /**
     * @desc
     *
     * 클립보드에 복사한다
     *
     * @param context 현재 어플리케이션 Context
     * @param label 레이블명
     * @param text 클립보드에 복사가 될 텍스트
     *
     */
    fun copyToClipboard(context: Context, label: String, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
    }


    /**
     * @desc
     *
     * Object to HexString.
     *
     * @param obj  Serialize 가 필요한 어떤 객체 params
     *
     */
    fun serialize(obj: Any): String? {
        try {
            val out = ByteArrayOutputStream()
            val objOut = ObjectOutputStream(out)
            objOut.writeObject(obj)

            // BigInteger treats the bytes as signed two's complement. Java serialization streams
            // start with 0xAC, so the value is negative and toString(16) yields a leading '-'.
            // deserialize round-trips it through the same BigInteger form.
            val retBigInt = BigInteger(out.toByteArray())  // convert to BigInt

            // Example: the bytes 0x01 0x0A become "10a". Leading zero nibbles are not kept, so the
            // hex length can vary.
            return retBigInt.toString(16)
        } catch (e: Exception) {
            Logger.w("[Android] serialize()\ne: " + e.message)
        }

        return null
    }

    /**
     * @desc
     *
     * Deserializing object
     *
     * @param hexString  Deserialize 가 필요한 HexString  params
     *
     */
    fun deserialize(hexString: String): Any? {
        try {
            val retBigInt = BigInteger(hexString, 16)  // convert to BigInt

            // toByteArray returns the minimal two's complement form. It matches the original
            // stream only because the first serialized byte already fixes the sign, so no leading
            // byte is added or dropped.
            val bigIntInByte = retBigInt.toByteArray()  // serialize bigInt to byte

            val ein = ByteArrayInputStream(bigIntInByte)
            val eoin = ObjectInputStream(ein)
            return eoin.readObject()
        } catch (e: Exception) {
            Logger.w("[Android] deserialize()\ne: " + e.message)
        }

        return null
    }


    /**
     * @desc
     *
     * Convert Object to JSONObject
     *
     * @param obj  JSONObject 를 반환할 객체 params
     *
     */
    fun fieldToJSON(obj: Any): JSONObject {
        val retJSONObject = JSONObject()
        // Only public Kotlin properties are read; private and internal state is left out of the
        // JSON.
        val declaredFields = obj::class.memberProperties
                .filter { it.visibility == KVisibility.PUBLIC }

        for (field in declaredFields) {
            try {
                val fieldName = field.name

                @Suppress("UNCHECKED_CAST")
                val value = (field as KProperty1<Any, *>).get(obj)

                if (value is Array<*>) {
                    val arr = JSONArray()
                    for (i in value) {
                        // Null elements are dropped, so the array can be shorter than the source.
                        // DataModel elements are nested through their own toJSON().
                        if (i != null) {
                            if (i is DataModel) {
                                arr.put(i.toJSON())
                            } else {
                                arr.put(i)
                            }
                        } else {
                            continue
                        }
                    }
                    try {
                        retJSONObject.put(fieldName, arr)
                    } catch (e: JSONException) {
                        // ignore
                    }
                } else if (value is List<*>) {
                    val arr = JSONArray()
                    for (i in value) {
                        if (i != null) {
                            if (i is DataModel) {
                                arr.put(i.toJSON())
                            } else {
                                arr.put(i)
                            }
                        } else {
                            continue
                        }
                    }
                    try {
                        retJSONObject.put(fieldName, arr)
                    } catch (e: JSONException) {
                        // ignore
                    }
                } else if (value is Iterable<*>) {
                    val arr = JSONArray()
                    for (i in value) {
                        if (i != null) {
                            if (i is DataModel) {
                                arr.put(i.toJSON())
                            } else {
                                arr.put(i)
                            }
                        } else {
                            continue
                        }
                    }
                    try {
                        retJSONObject.put(fieldName, arr)
                    } catch (e: JSONException) {
                        // ignore
                    }
                } else if (value is Enum<*>) {
                    try {
                        retJSONObject.put(fieldName, value.name)
                    } catch (e: JSONException) {
                        // ignore
                    }
                } else {
                    try {
                        // JSONObject.put with a null value removes the key, so null properties do
                        // not appear in the output.
                        retJSONObject.put(fieldName, value)
                    } catch (e: JSONException) {
                        // ignore
                    }
                }
            } catch (ex: IllegalAccessException) {
                Logger.e("[Android] fieldToJSON()\ne: " + ex.message)
            } catch (ex: IllegalArgumentException) {
                Logger.e("[Android] fieldToJSON()\ne: " + ex.message)
            }

        }

        return retJSONObject
    }

    /**
     * @desc
     *
     * Convert Object to Map
     *
     * @param obj  Map 을 반환할 객체 params
     *
     */
    fun fieldToMap(obj: Any): Map<String, Any?> {
        val retMap = HashMap<String, Any?>()
        val declaredFields = obj::class.memberProperties
                .filter { it.visibility == KVisibility.PUBLIC }
        declaredFields.forEach {
            try {
                val fieldName = it.name
                @Suppress("UNCHECKED_CAST")
                val value: Any? = (it as KProperty1<Any, *>).get(obj)

                if (value is Array<*>) {
                    retMap[fieldName] = value
                } else if (value is List<*>) {
                    retMap[fieldName] = value
                } else if (value is Iterable<*>) {
                    retMap[fieldName] = value
                } else if (value is Enum<*>) {
                    retMap[fieldName] = value.name
                } else if (value != null) {
                    retMap[fieldName] = value
                }
            } catch (ex: IllegalAccessException) {
                Logger.e("[Android] fieldToMap()\ne: " + ex.message)
            } catch (ex: IllegalArgumentException) {
                Logger.e("[Android] fieldToMap()\ne: " + ex.message)
            }
        }
        return retMap
    }


    /**
     * @desc
     *
     * Convert JSONObject to generic T.
     * returnType 은 매개변수 없는 생성자를 가져야 합니다.
     *
     * @param json JSONObject 를 원본 객체 params
     * @param returnType 리턴되어야 할 Class 형태 params
     */
    fun <T> fromJSON(json: JSONObject, returnType: Class<T>): T? {
        // declaredFields covers only fields declared on returnType itself, not inherited ones, so
        // superclass fields stay at their constructor defaults.
        val declaredFields = returnType.declaredFields
        var retObj: T? = null
        try {
            retObj = returnType.getDeclaredConstructor().newInstance()
        } catch (e: IllegalAccessException) {
            Logger.e("[Android] fromJSON()\ne: " + e.message)
            return retObj
        } catch (e: InstantiationException) {
            Logger.e("[Android] fromJSON()\ne: " + e.message)
            return retObj
        }

        for (field in declaredFields) {
            try {
                field.isAccessible = true
                val fieldName = field.name

                val value = json.opt(fieldName)
                val fieldType = field.type

                // Absent keys keep the default from the no-argument constructor.
                if (json.has(fieldName)) {

                    if (fieldType.isArray) {
                        val jsonArry = json.optJSONArray(fieldName)
                        // An empty JSON array leaves the field at its default rather than setting
                        // an empty array.
                        if (jsonArry != null && jsonArry.length() > 0) {
                            val array = java.lang.reflect.Array.newInstance(field.type.componentType!!, jsonArry.length())

                            val size = jsonArry.length()

                            for (idx in 0 until size) {
                                try {
                                    val fieldValue = jsonArry.get(idx)

                                    // Elements whose type does not fit the component type are
                                    // skipped and stay at the array default (null, 0 or false).
                                    java.lang.reflect.Array.set(array, idx, fieldValue)
                                } catch (e: Exception) {
                                    // ignore!
                                }
                            }
                            field.set(retObj, array)
                        }
                    } else if (fieldType.isAssignableFrom(MutableList::class.java) || fieldType.isAssignableFrom(ArrayList::class.java)) {
                        val jsonArry = json.optJSONArray(fieldName)
                        if (jsonArry != null && jsonArry.length() > 0) {
                            val listData = mutableListOf<Any?>()
                            val size = jsonArry.length()

                            for (idx in 0 until size) {
                                try {
                                    val fieldValue = jsonArry.get(idx)
                                    listData.add(fieldValue)
                                } catch (e: JSONException) {
                                    // ignore!
                                }
                            }
                            field.set(retObj, listData as MutableList<*>)
                        }
                    } else if (fieldType.isEnum) {
                        // An enum field given a String is set to the constant of that name; an
                        // unknown name leaves the field at its default.
                        if (fieldType.isInstance(value)) {
                            field.set(retObj, value)
                        } else if (value is String) {
                            enumFromName(fieldType, value)?.let { field.set(retObj, it) }
                        }
                    } else if (Boolean::class.javaPrimitiveType == fieldType) {
                        // optBoolean accepts true/false and the strings "true"/"false" regardless
                        // of case; anything else becomes false.
                        field.set(retObj, json.optBoolean(fieldName))
                    } else {

                        // Values are set as JSON gives them. A type mismatch such as Integer into
                        // a long field throws, is logged, and only that field is skipped.
                        field.set(retObj, value)
                    }
                } else {
                    continue
                }
            } catch (e: IllegalAccessException) {
                Logger.e("[Android] fromJSON()\ne: " + e.message)
            } catch (e: IllegalArgumentException) {
                Logger.e("[Android] fromJSON()\ne: " + e.message)
            } catch (e: ClassCastException) {
                Logger.e("[Android] fromJSON()\ne: " + e.message)
            }

        }
        return retObj
    }

    /**
     * @desc
     *
     * Convert Map to generic T.
     * returnType 은 매개변수 없는 생성자를 가져야 합니다.
     *
     * @param mapData Map 을 원본 객체 params
     * @param returnType 리턴되어야 할 Class 형태 params
     */
    @Throws(NoSuchMethodException::class, InvocationTargetException::class)
    fun <T> fromMap(mapData: Map<String, Any>, returnType: Class<T>): T? {
        val declaredFields = returnType.declaredFields
        var retObj: T? = null

        try {
            retObj = returnType.getDeclaredConstructor().newInstance()
        } catch (e: IllegalAccessException) {
            Logger.e("[Android] fromMap()\ne: " + e.message)
            return retObj
        } catch (e: InstantiationException) {
            Logger.e("[Android] fromMap()\ne: " + e.message)
            return retObj
        }


        for (field in declaredFields) {
            try {
                field.isAccessible = true
                val fieldName = field.name

                if (mapData.containsKey(fieldName)) {
                    val value = mapData[fieldName]
                    val fieldType = field.type

                    // A String[] field accepts either an array or a comma separated String.
                    // TextUtils.split turns "a,b" into ["a","b"].
                    if (fieldType.isArray && Array<String>::class.java == fieldType) {
                        if (value is Array<*>) {
                            field.set(retObj, value)
                        } else if (value is String) {
                            field.set(retObj, TextUtils.split(value, ","))
                        }
                    } else if (fieldType.isEnum) {
                        if (fieldType.isInstance(value)) {
                            field.set(retObj, value)
                        } else if (value is String) {
                            enumFromName(fieldType, value)?.let { field.set(retObj, it) }
                        }
                    } else if (Boolean::class.javaPrimitiveType == fieldType) {
                        // Boolean 또는 문자열로 들어오는 경우
                        if (value is Boolean) {
                            field.set(retObj, value)
                        } else if (value is String) {
                            // toBoolean is true only for "true" ignoring case; every other string
                            // gives false.
                            val data = value.toBoolean()
                            field.set(retObj, data)
                        }
                    }  else {
                        field.set(retObj, value)
                    }

                } else {
                    continue
                }
            } catch (ex: IllegalAccessException) {
                Logger.e("[Android] fromMap()\ne: " + ex.message)
            } catch (ex: IllegalArgumentException) {
                Logger.e("[Android] fromMap()\ne: " + ex.message)
            } catch (cex: ClassCastException) {
                Logger.e("[Android] fromMap()\ne: " + cex.message)
            }

        }

        return retObj
    }


    private fun enumFromName(enumType: Class<*>, name: String): Any? =
        enumType.enumConstants?.firstOrNull { (it as Enum<*>).name == name }

    /**
     * @desc
     *
     * Convert JSON to List contains JSONObject, JSONArray, Primitives Array List content.
     *
     * @param array  List 에 담길 원본 JSONArray params
     */
    fun jsonToList(array: JSONArray?): List<Any?> {
        val list = mutableListOf<Any?>()

        if (array != null) {
            val size = array.length()

            for (idx in 0 until size) {
                var value = array.opt(idx)
                // JSON null is not Kotlin null, so JSONObject.NULL entries are kept as is; only
                // missing values are skipped.
                if (value == null) {
                    continue
                } else {
                    if (value is JSONArray) {
                        // Nested arrays and objects are converted recursively, so the result holds
                        // only Lists, Maps and leaf values.
                        value = this.jsonToList(value)
                    } else if (value is JSONObject) {
                        value = this.jsonToMap(value)
                    }
                    list.add(value)
                }
            }
        }

        return list
    }


    /**
     * @desc
     * Convert JSON to Map contains JSONObject, JSONArray, Primitives Map content.
     * @param inputObj  Map 에 담길 원본 JSONObject params
     */
    fun jsonToMap(inputObj: JSONObject?): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()

        if (inputObj != null) {
            val inputObjKeys = inputObj.keys()

            while (inputObjKeys.hasNext()) {
                val key = inputObjKeys.next()

                var value = inputObj.opt(key)
                if (value == null) {
                    continue
                } else {
                    if (value is JSONArray) {
                        value = this.jsonToList(value)
                    } else if (value is JSONObject) {
                        value = this.jsonToMap(value)
                    }
                    map[key] = value
                }
            }
        }

        return map
    }


    /**
     * @desc
     * Convert List or Map (Parse) to JSON contains JSONObject, JSONArray, Primitives Map content.
     */
    fun mapToJSON(mapObject: Any?): Any? {
        try {
            if (mapObject is Map<*, *>) {
                val jsonObject = JSONObject()

                for ((key, value) in mapObject) {
                    // Keys go through toString(), so non-String map keys become their string form.
                    jsonObject.put(key.toString(), mapToJSON(value))
                }

                return jsonObject
            } else if (mapObject is Iterable<*>) {
                val jsonArray = JSONArray()


                for (value in mapObject) {
                    jsonArray.put(mapToJSON(value))
                }

                return jsonArray
            } else {
                // Leaf values pass through unconverted. JSONObject.put rejects NaN or infinite
                // numbers, which sends the whole call to the catch below.
                return mapObject
            }
        } catch (e: Exception) {
            Logger.e("[Android] mapToJSON()\ne: " + e.message)
        }

        // On any failure an empty JSONObject comes back even when the input was an Iterable.
        return JSONObject()
    }


    /**
     * @desc
     * JSONOBJECT 해당 키 값의 스트링 값을 반환하거나 실패시 기본 값을 반환한다.
     */
    fun jsonOptString(jsonObject: JSONObject?, key: String, defaultValue: String): String {
        if (jsonObject != null) {
            val value = jsonObject.optString(key, defaultValue)

            // optString turns a nested empty object into "{}", which is treated as missing and
            // gives defaultValue.
            if (value ?: "" == "{}") {
                return defaultValue
            } else {
                return value ?: ""
            }
        }

        return defaultValue
    }

    /**
     * Helper method for getting the display language (ISO-639) + script code (ISO-15924)
     */
    fun getLanguageAddScriptCode(argLanguage: String?): String? {
        // 언어(+스크립트/국가) 키를 표시 언어 코드로 매핑하는 테이블
        val jsonDataScriptDisplayLang: String =
            "{" +
                    "\"ko\":\"ko\"," +
                    "\"en\":\"en\"," +
                    "\"ja\":\"ja\"," +
                    "\"zh-hans\":\"zh-hans\"," +
                    "\"zh-hant\":\"zh-hant\"," +
                    "\"ru\":\"ru\"," +
                    "\"de\":\"de\"," +
                    "\"fr\":\"fr\"," +
                    "\"es\":\"es\"," +
                    "\"id\":\"id\"," +
                    "\"th\":\"th\"," +
                    "\"tr\":\"tr\"," +
                    "\"vi\":\"vi\"," +
                    "\"it\":\"it\"," +
                    "\"pt\":\"pt\"," +
                    "\"zh\":\"exception\"," +
                    "\"zh_HK\":\"zh-hant\"," +
                    "\"zh_TW\":\"zh-hant\"," +
                    "\"zh_MO\":\"zh-hant\"," +
                    "\"zh_CN\":\"zh-hans\"," +
                    "\"zh_SG\":\"zh-hans\"" +
                    "}"
        // Languages tagged "exception" in the main table are resolved through this table as a last
        // resort. Example: plain "zh" becomes "zh-hant".
        val jsonDataExceptionLanguageTable: String =
            "{" +
                    "\"zh\":\"zh-hant\"" +
                    "}"

        var retDisplayLang: String?
        var jsonScriptObj: JSONObject? = null
        var jsonExceptionTableObj: JSONObject? = null

        try {
            jsonScriptObj = JSONObject(jsonDataScriptDisplayLang)
        } catch (e: JSONException) {
            // ignore
            Logger.w("[Android] getLanguageAddScriptCode() \ne: " + e.message)
            return argLanguage // fallback
        }

        try {
            jsonExceptionTableObj = JSONObject(jsonDataExceptionLanguageTable)
        } catch (e: JSONException) {
            // ignore
            Logger.w("[Android] getLanguageAddScriptCode() jsonDataExceptionLanguageTable\ne: " + e.message)
        }

        val currentLanguage = argLanguage?.lowercase(Locale.US)
        var scriptCode: String? = null

        try {
            scriptCode = Locale.getDefault().script
        } catch (e: Exception) {
            e.stackTrace
        }

        var countryCode: String? = Locale.getDefault().country.uppercase(Locale.US)

        // sanity check for country code
        if (Locale.getISOCountries().contains(countryCode!!) == false) {
            if (scriptCode == null) {
                scriptCode = countryCode?.lowercase(Locale.US)
            }
            countryCode = null
        }

        // global search for scriptCode first
        if (scriptCode != null) {
            // The script lookup comes first. Example: language "zh" with script "Hans" gives the
            // key "zh-hans" and returns "zh-hans".
            val currentLanguageKey = String.format("%s-%s", currentLanguage, scriptCode)
            val currentLanguageKeyLower = currentLanguageKey.lowercase(Locale.US)

            try {
                retDisplayLang = jsonScriptObj.optString(currentLanguageKeyLower, null)

                if (retDisplayLang != null && retDisplayLang != "exception") {
                    return retDisplayLang
                }
            } catch (e: Exception) {
                Logger.w("[Android] getLanguageAddScriptCode() scriptCode\ne: " + e.message)
            }
        }

        // scriptCode lookup exception, then...
        if (countryCode != null) {
            // The country key keeps an upper-case country to match the table. Example: "zh" and
            // "TW" give "zh_TW" and return "zh-hant".
            val currentLanguageKeyCountry = String.format("%s_%s", currentLanguage, countryCode)

            try {
                retDisplayLang = jsonScriptObj.optString(currentLanguageKeyCountry, null)

                if (retDisplayLang != null && retDisplayLang != "exception") {
                    return retDisplayLang
                }
            } catch (e: Exception) {
                Logger.w("[Android] getLanguageAddScriptCode() countryCode\ne: " + e.message)
            }
        }

        val currentLanguageSimply = argLanguage?.lowercase(Locale.US)
        var languageAddScriptCode: String? = null

        try {
            languageAddScriptCode = jsonScriptObj.optString(currentLanguageSimply, null)
        } catch (e: Exception) {
            Logger.w("[Android] getLanguageAddScriptCode() currentLanguage\ne: " + e.message)
        }

        // Languages not in the table are returned unchanged in their original case.
        if (languageAddScriptCode == null) {
            languageAddScriptCode = argLanguage
            return languageAddScriptCode
        } else if (languageAddScriptCode == "exception") {
            languageAddScriptCode = try {
                jsonExceptionTableObj?.optString(currentLanguageSimply, null)
            } catch (e: Exception) {
                null
            }
            languageAddScriptCode = languageAddScriptCode ?: argLanguage
            return languageAddScriptCode
        } else {
            return languageAddScriptCode
        }
    }


    /**
     * @desc
     * 구글 플레이 서비스의 이용이 가능한지 GoogleBase 모듈을 통해 확인한다.
     * GoogleBase 모듈이 없을 경우 false 리턴
     */
    fun isGooglePlayServicesAvailable(context: Context, show: Boolean = false,
                                      minApkVersion: Int = 0): Boolean {
        val moduleName = GoogleBase::class.java.name

        val module = HiveModuleManager.getHiveModule(moduleName)

        val googleModule = module as? GoogleBase

        if (googleModule != null) {

            return googleModule.isGooglePlayServicesAvailable(context, show, minApkVersion)
        }

        Logger.e("[isGooglePlayServicesAvailable] Google-Base Missing Library.")
        return false
    }


    private val mUiThreadHandler = Handler(
        Looper.getMainLooper()
    )

    /**
     * @desc
     * UI 쓰레드에서 런어블을 수행한다.
     */
    fun runOnMainThread(r: Runnable) {
        // Already on the main thread, the runnable runs at once and synchronously; otherwise it is
        // queued for later.
        if (Looper.getMainLooper().thread === Thread.currentThread()) {
            r.run()
        } else {
            Handler(Looper.getMainLooper()).post(r)
        }
    }


    var NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors()
    /**
     * The pool is sized once, at object initialisation. Changing NUMBER_OF_CORES later does not
     * resize it.
     */
    val executorService: ExecutorService = Executors.newFixedThreadPool(NUMBER_OF_CORES)

    /**
     * @desc
     * callable 을 executorService 에서 수행하고, maxTimeout 의 95% 가 지나도 끝나지 않으면 취소 후 onTimeout 을 수행한다.
     */
    fun <T> executeAsync(callable: Callable<T?>, maxTimeout: Long, onTimeout: Runnable?): Future<T?>? {
        // The timeout fires at 95% of maxTimeout. Example: 1000 ms gives 950 ms.
        val realMaxTimeout = (maxTimeout * 0.95).toLong()

        var future: Future<T?>?
        future = try {
            executorService.submit(callable)
        } catch (e: Exception) {
            // A rejected submission returns null, and no timeout is scheduled.
            return null
        }
        mUiThreadHandler.postDelayed({
            // onTimeout runs on the main thread and only if the task had not finished or been
            // cancelled when the delay ran out.
            if (!future!!.isDone && !future.isCancelled) {
                // task running too long. interrupt and move on, not halting forever
                future.cancel(true)
                onTimeout?.run()
            }
        }, realMaxTimeout)
        return future
    }


    /**
     * @desc
     * 플랫폼 언어를 반환한다.
     */
    @get:JvmName("languageValue")
    val language: String?
        get() = Platform.language

    /**
     * @desc
     * 게임을 종료한다.
     */
    fun finish() {
        HiveLifecycle.onReset()
        ActivityCompat.finishAffinity(HiveActivity.getRecentActivity())
        // The process exits with status 0 after the lifecycle reset and the activity finishes.
        exitProcess(0)
    }

    // Callers read these values both as properties and through Java-style getters.
    fun getAppVersion(): String? = appVersion
    fun getOSVersion(): String? = OSVersion
    val osVersion: String? get() = OSVersion
    @get:JvmName("oSVersionValue") val oSVersion: String? get() = OSVersion
    fun getOSVersionCode(): Int = OSVersionCode
    val osVersionCode: Int get() = OSVersionCode
    @get:JvmName("oSVersionCodeValue") val oSVersionCode: Int get() = OSVersionCode
    fun getCPUType(): String? = CPUType
    fun getMobileDeviceNumber(): String? = mobileDeviceNumber
    fun getAndroidId(): String? = androidId
    fun getAdvertisingId(): String? = advertisingId
    fun getCountry(): String? = country
    fun getDeviceModel(): String? = deviceModel
    fun getAppVersionCode(): Long = appVersionCode
    fun getPackageName(): String? = packageName
    fun getLanguage(): String? = language
    @get:JvmName("isEmulatorValue") val isEmulator: String? get() = isEmulator()
    @get:JvmName("isRootingValue") val isRooting: Boolean get() = isRooting()

    /** The application context; null before the SDK's start-up set it. */
    fun getContext(): Context? =
        if (HiveCoreInitializer.isInitContextInitialized()) HiveCoreInitializer.initContext else null
}
