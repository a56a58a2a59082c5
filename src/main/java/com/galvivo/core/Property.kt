package com.galvivo.core

import com.galvivo.core.Logger.LogType
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.ObjectOutputStream

/**
 * Property 생성기입니다.
 * {@link PropertyManager}를 통해 접근 가능합니다.
 * @property fileName 파일 이름
 * @property pathName 파일 경로(default = /data/data/패키지명/files/hive)
 * @property fixedKey 고정된 key사용 여부
 */
open class Property(
	val fileName: String,
	pathName: String = HiveCoreInitializer.initContext.filesDir.path + "/hive",
	fixedKey: Boolean = false
) {

	private val parentFile = File(pathName)
	private val file = File(parentFile, fileName)
	private var map = mutableMapOf<String, String>()

	private val sId = "78340ad18524p61547"

	/**
	 * 해당 UDID로 읽어온 프로퍼티를 다른 UDID로 변경했을 때 데이터를 정상적으로 읽기 위해 사용되는 키
	 */
	private val id: String
			// UDID를 고정해야 할 경우 설정
		= if (fixedKey) {
		sId
	} else {
		// Without a fixed key, the key comes from ANDROID_ID, so a file written under one
		// ANDROID_ID cannot be decrypted under another. sId is the fallback when the ID is null.
		Platform.androidId ?: sId
	}

	/**
	 * 16진수일 경우, 32글자 요청
	 */
	private val cryptoKey =
			Crypto.sha256(id.toByteArray())?.let { StringUtil.toHexString(it) }?.substring(0, 32)?.toByteArray()

	init {
		try {
			// 파일 생성
			if (!parentFile.exists()) {
				parentFile.mkdirs()
			}

			if (!FileStorage.isExistFile(file)) {
				file.createNewFile()
				// A new empty file is created, and the throw skips reading it. The map stays empty
				// and the failure is only logged.
				throw FileNotFoundException("[$fileName] Property File not Found.")
			}

			// 프로퍼티 읽기
			val result = FileStorage.read(file)
			if (result != null) {
				val decResult = Crypto.decrypt(Crypto.CryptoType.AES256, cryptoKey, result)
				val mutableMap = decResult?.toMutableMap<String, String>()?.toMutableMap()
				// An empty or undecryptable result leaves the map empty, so existing values are
				// silently dropped until write() overwrites the file.
				if (mutableMap?.isNotEmpty() == true) {
					map = mutableMap
				}
			}
		} catch (e: Exception) {
			Logger.coreLog("[$fileName] Property init failed. $e", LogType.Warning)
		}
	}

	@Synchronized
	operator fun get(key: String): String? {
		val result = map[key]
		Logger.coreLog("[$fileName] Property.get : $key, $result", LogType.Debug)
		return result
	}

	@Synchronized
	operator fun get(key: String, defValue: String): String {
		val value = get(key) ?: defValue
		Logger.coreLog("[$fileName] Property.get(def) : $key, $value", LogType.Debug)
		return value
	}

	@Synchronized
	fun keys(): MutableSet<String> {
		// Returns a copy of the key set taken under the lock; changes to it do not affect the map.
		return map.keys.toMutableSet()
	}

	@Synchronized
	operator fun set(key: String, value: String) {
		map[key] = value
		Logger.coreLog("[$fileName] Property.set : $key, $value", LogType.Debug)
	}

	@Synchronized
	fun remove(key: String) {
		map.remove(key)
		Logger.coreLog("[$fileName] Property.remove : $key", LogType.Error)
	}

	/**
	 * 설정된 value값을 저장합니다.
	 * @return 저장 성공 여부
	 */
	@Synchronized
	fun write(): Boolean {
		// The whole map is serialized and encrypted with the same key used in init. Changes from
		// set() and remove() stay in memory until this succeeds.
		try {
			val byteArrayOutputStream = ByteArrayOutputStream()
			ObjectOutputStream(byteArrayOutputStream).use {
				it.writeObject(map)
			}
			val result = byteArrayOutputStream.toByteArray()
			val encResult = Crypto.encrypt(Crypto.CryptoType.AES256, cryptoKey, result)
			if (encResult != null) {
				val resultWrite = FileStorage.write(file, encResult)
				if (!resultWrite) {
					Logger.coreLog("[$fileName] Property.write = $resultWrite", LogType.Error)
				}
				return resultWrite
			}

			Logger.coreLog("[$fileName] Property.write failed.", LogType.Error)
			return false
		} catch (e: Exception) {
			Logger.coreLog("[$fileName] Property.write Exception. $e", LogType.Error)
			return false
		}
	}

	/**
	 * 해당 {@link Property}의 파일을 삭제합니다.
	 */
	@Synchronized
	fun delete(): Boolean {
		// The in-memory map is cleared even when the file deletion fails.
		map.clear()

		val resultDelete = FileStorage.delete(file)
		Logger.coreLog("[$fileName] Property.delete = $resultDelete", LogType.Error)
		return resultDelete
	}
}
