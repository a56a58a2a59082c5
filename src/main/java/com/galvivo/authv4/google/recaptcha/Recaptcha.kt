package com.galvivo.authv4.google.recaptcha

import android.app.Application
import com.google.android.gms.common.api.ApiException
import com.google.android.recaptcha.RecaptchaAction
import com.google.android.recaptcha.RecaptchaClient
import com.google.android.recaptcha.RecaptchaException
import com.galvivo.Configuration
import com.galvivo.Logger
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.logger.LoggerImpl
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.google.android.recaptcha.Recaptcha as GoogleRecaptcha

/**
 * reCAPTCHA 설정/초기화를 수행합니다.
 *
 * 사용 순서:
 * 1. 메타데이터의 `recaptcha_info_list` 조회
 * 2. 조회한 설정값을 기반으로 reCAPTCHA 설정/초기화
 *
 */
internal object Recaptcha {

    // 클라이언트 저장
    private var recaptchaClient: RecaptchaClient? = null

    /**
     * reCAPTCHA 클라이언트 접근
     *
     * @return RecaptchaClient?
     */
    suspend fun getClient(): RecaptchaClient? {

        // Only a successful client is cached. A null result (disabled, blank key, no Application,
        // init failure) is not stored, so every later call retries metadata lookup and
        // initialization.
        recaptchaClient?.let { client ->
            return client
        }

        // 클라이언트가 없으면 초기화 시작
        return initializeRecaptchaClient()
    }

    /**
     * reCAPTCHA 활성 여부와 site_key 를 확인한 뒤 클라이언트를 초기화
     *
     * @return 초기화된 RecaptchaClient, 비활성이거나 실패하면 null
     */
    private suspend fun initializeRecaptchaClient(): RecaptchaClient? {
        // Each of these two calls fetches "recaptcha_info_list" separately, so the metadata is
        // requested twice per initialization.
        val isEnable = isRecaptchaEnable()
        val siteKey = getRecaptchaSiteKey()
        // Every resume checks isActive, since the caller may cancel while client creation is still
        // pending on Main.
        return suspendCancellableCoroutine { continuation ->
            if (isEnable && siteKey.isNotBlank()) {
                // 클라이언트 생성은 메인 스레드에서 수행
                CoroutineScope(Dispatchers.Main).launch {
                    // Without an Application context no client can be built, so initialization
                    // resolves to null.
                    val application = (if (HiveCoreInitializer.isInitContextInitialized()) HiveCoreInitializer.initContext else null)?.applicationContext as? Application
                    if (application == null) {
                        if (continuation.isActive) continuation.resume(null)
                        return@launch
                    }
                    GoogleRecaptcha.getClient(application, siteKey)
                        .onSuccess { client ->
                            recaptchaClient = client
                            if (continuation.isActive) continuation.resume(client)
                        }
                        .onFailure { t ->
                            handleFailure("initializeRecaptchaClient", t)
                            if (continuation.isActive) continuation.resume(null)
                        }
                }
            } else if (continuation.isActive) {
                continuation.resume(null)
            }
        }
    }


    /**
     * Recaptcha 실행.
     *```
     * Recaptcha.execute { code, token ->
     *      if (token != null) {
     *          // success
     *
     *      } else {
     *          // failed, code 로 처리
     *
     *      }
     *  }
     *```
     * @param listener Response 콜백
     */
    fun execute(
        listener: (code: Int, token: String?) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val client = getClient()
            if (client == null) {
                // -3 covers every way of getting no client. This callback runs on the IO thread,
                // while the success and failure callbacks below run on Main.
                listener(-3, null)
                return@launch
            }

            withContext(Dispatchers.Main) {
                client.execute(RecaptchaAction.LOGIN)
                    .onSuccess { token ->
                        listener(0, token)
                    }
                    .onFailure { t ->
                        listener(handleFailure("execute", t), null)
                    }
            }
        }
    }

    /**
     * Recaptcha 실패 처리
     * @param callFrom api 호출 위치
     * @param t 에러 exception
     * @return 에러 코드
     */
    fun handleFailure(callFrom: String, t: Throwable): Int {
        return when (t) {
            is ApiException -> {
                LoggerImpl.w("[Recaptcha] $callFrom failed(${t.statusCode}): \n  ApiException(${t.status})")
                t.statusCode
            }
            is RecaptchaException -> {
                LoggerImpl.w("[Recaptcha] $callFrom failed(${t.errorCode}): \n  RecaptchaException(${t.errorMessage})")
                // Ordinal 0 is remapped to -1 so that 0 stays reserved for success in the execute
                // listener. Other ordinals pass through as positive codes.
                when(t.errorCode.ordinal) {
                    0 -> -1
                    else -> t.errorCode.ordinal
                }
            }
            else -> {
                LoggerImpl.w("[Recaptcha] $callFrom failed(-2): \n  Other failures($t)")
                -2
            }
        }
    }

    /**
     * 메타데이터 내 "is_recaptcha" 속성 값으로 reCAPTCHA 활성여부 확인
     * @return "1", "TRUE", "true" 문자열 중 하나라면 'true'. 그외는 'false'
     */
    private suspend fun isRecaptchaEnable(): Boolean {
        // optString yields "" for a missing key, which counts as disabled. Only the exact strings
        // "1", "TRUE" and "true" enable reCAPTCHA.
        val result = when(recaptchaInfoList()?.optString("is_recaptcha") ?: "") {
            "1", "TRUE", "true" -> true
            else -> false
        }
        Logger.d("[Recaptcha] isRecaptchaEnable: $result")
        return result
    }

    /**
     * 메타데이터 내 "site_key" 속성 값으로 reCAPTCHA site_key 문자열 확인
     * @return "site_key" 문자열 값
     */
    private suspend fun getRecaptchaSiteKey(): String {
        val result = recaptchaInfoList()?.optString("site_key") ?: ""
        Logger.d("[Recaptcha] recaptchaSiteKey: $result")
        return result
    }

    /**
     * 메타데이터 내 "recaptcha_info_list" 속성 값 문자열 확인
     * @return json object
     */
    private suspend fun recaptchaInfoList(): JSONObject? {
        return suspendCancellableCoroutine { continuation ->
            com.galvivo.Configuration.getMetaData("recaptcha_info_list", false, object : Configuration.GetMetaDataListener {
                override fun onGetMetaData(result: ResultAPI, data: String?) {
                    // A failed lookup, empty data or unparsable JSON all resolve to null, which
                    // leaves reCAPTCHA disabled with an empty site key.
                    val info = if (result.isSuccess && !data.isNullOrEmpty()) {
                        runCatching { JSONObject(data) }.getOrNull()
                    } else {
                        null
                    }
                    if (continuation.isActive) continuation.resume(info)
                }
            })
        }
    }
}
