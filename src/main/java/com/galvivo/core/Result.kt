package com.galvivo.core

/**
 * The outcome of a core operation such as one network call.
 */
class Result(var code: Code = Code.Success, var message: String = "") {
    enum class Code {
        Success,
        Failed,
        Unknown,
        InvalidParameters,
        Timeout,
        NotConnected,
        DecryptionFailed
    }

    val isSuccess: Boolean
        get() = code == Code.Success

    val isFailure: Boolean
        get() = !isSuccess

    override fun toString(): String = "Result(code=$code, message=$message)"
}
