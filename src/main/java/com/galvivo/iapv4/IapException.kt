/*
 * Wraps a ResultAPI in an exception so IAP failures can be thrown and caught with their result
 * kept. Every secondary constructor routes to the primary one, which uses the result's message as
 * the exception message and keeps an optional cause.
 */
package com.galvivo.iapv4

import com.galvivo.ResultAPI

internal class IapException : Exception {

    var iapResult: ResultAPI
    internal set

    @JvmOverloads
    constructor(result: ResultAPI, exception: java.lang.Exception? = null) : super(
            result.message, exception
    ) {
        iapResult = result
    }

    constructor(resultCode: Int, code: ResultAPI.Code, resultMsg: String) : this(
            ResultAPI(resultCode, code, resultMsg)
    )

    /**
     * With no message given, the cause's toString() becomes the ResultAPI message.
     */
    constructor(resultCode: Int, code: ResultAPI.Code, exception: java.lang.Exception) : this(
            ResultAPI(resultCode, code, exception.toString()), exception
    )

    constructor(resultCode: Int, code: ResultAPI.Code, resultMsg: String, exception: java.lang.Exception) : this(
            ResultAPI(resultCode, code, resultMsg), exception
    )
}
