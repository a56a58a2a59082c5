package com.galvivo.core

import android.content.Context
import com.galvivo.core.Logger.LogType
import java.util.concurrent.ConcurrentHashMap

/**
 * {@link Property}를 생성 및 관리하는 유틸리티 Object입니다.<br>
 * {@link Property}는 간단한 설정값을 저장하는 파일입니다.<br>
 * 저장하고 싶은 값이 있는경우, 고유한 이름으로 {@link Property}를 생성하여 사용하시기 바랍니다.
 */
object PropertyManager {

	/**
	 * 파일명으로 관리되는 {@link Property}맵
	 */
	private val propertyMap = ConcurrentHashMap<String, Property>()

	/**
	 * 파일명으로 관리되는 {@link CacheProperty} 맵입니다.
	 */
	private val cachePropertyMap = ConcurrentHashMap<String, CacheProperty>()

	/**
	 * {@link Property} 기능을 사용하기 위한 instance입니다.
	 * @param fileName File 명
	 */
	fun getInstance(fileName: String): Property {
		// One cached instance per file name. Concurrent first calls may each build one, but only
		// the first is kept, so they share one Property object for the same file. No lock is
		// held while building, as Configuration's initializer calls back into this object.
		var p = propertyMap[fileName]
		if (p == null) {
			// Cloud runs use the fixed key, so files decrypt regardless of ANDROID_ID. The choice
			// is made once per file name, at the instance's first creation.
			p = if (Configuration.isRunningInFacebookCloud) {
				Logger.coreLog("PropertyManager.getInstance() isRunningInFacebookCloud true.", LogType.Debug)
				Property(fileName, fixedKey = true)
			} else {
				Property(fileName)
			}
			p = propertyMap.putIfAbsent(fileName, p) ?: p
		}
		return p
	}

	/**
	 * {@link Property} 기능을 사용하기 위한 instance입니다.
	 * @param context The Android Context
	 * @param fileName File 명
	 */
	fun getInstance(context: Context, fileName: String): Property {
		// Replaces the shared init context with the application context before any Property reads
		// it, which avoids holding an Activity.
		HiveCoreInitializer.initContext = context.applicationContext
		return getInstance(fileName)
	}

	/**
	 * {@link CacheProperty} 기능을 사용하기 위한 instance입니다.
	 * @param fileName File 명
	 */
	fun getCacheInstance(fileName: String): CacheProperty {
		var p = cachePropertyMap[fileName]
		if (p == null) {
			// Mirrors getInstance: the fixed key is chosen in cloud runs, and each file name is
			// cached once, the first one built kept.
			p = if (Configuration.isRunningInFacebookCloud) {
				Logger.coreLog("PropertyManager.getInstance() isRunningInFacebookCloud true.", LogType.Debug)
				CacheProperty(fileName, true)
			} else {
				CacheProperty(fileName)
			}
			p = cachePropertyMap.putIfAbsent(fileName, p) ?: p
		}
		return p
	}
}
