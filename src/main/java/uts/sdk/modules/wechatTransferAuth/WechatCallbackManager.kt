/*
 * Keeps at most one pending transfer authorization callback and delivers a result to it at most
 * once. Registering hands out an increasing request id and fails any callback it replaces.
 * handleResp, clearOldRequest and clearCallback each take the pending request away under one
 * shared lock. Callbacks run only after the lock is released, and the response object is read
 * through reflection on its public fields.
 */
package uts.sdk.modules.wechatTransferAuth

import kotlin.jvm.JvmStatic

object WechatCallbackManager {
    private data class PendingRequest(
        val requestId: Long,
        val callback: WechatAuthResultCallback
    )

    private val callbackLock = Any()

    /**
     * Counter behind request ids, changed only under callbackLock, so the first id handed out is
     * 1.
     */
    private var requestSeed: Long = 0

    private var pendingRequest: PendingRequest? = null

    @JvmStatic
    fun registerSingleCallback(callback: WechatAuthResultCallback): Long {
        val oldCallback: WechatAuthResultCallback?
        val requestId: Long
        synchronized(callbackLock) {
            oldCallback = pendingRequest?.callback
            requestSeed += 1
            requestId = requestSeed
            pendingRequest = PendingRequest(requestId, callback)
        }
        // A previously pending request is failed when a new one replaces it
        oldCallback?.onResult("fail", BUSINESS_TYPE, REQUEST_REPLACED_MESSAGE, WechatTransferAuthNative.ERROR_INTERNAL)
        return requestId
    }

    /**
     * Fails the pending callback, if there is one, with the given code and message; does nothing
     * when none is pending.
     */
    @JvmStatic
    fun clearOldRequest(
        errCode: Int = WechatTransferAuthNative.ERROR_INTERNAL,
        extMsg: String = REQUEST_CLEARED_MESSAGE
    ) {
        var oldCallback: WechatAuthResultCallback? = null
        synchronized(callbackLock) {
            val oldRequest = pendingRequest
            if (oldRequest != null) {
                pendingRequest = null
                oldCallback = oldRequest.callback
            }
        }
        oldCallback?.onResult("fail", BUSINESS_TYPE, extMsg, errCode)
    }

    /**
     * Drops the pending request without notifying its callback, unlike clearOldRequest.
     */
    @JvmStatic
    fun clearCallback() {
        synchronized(callbackLock) {
            pendingRequest = null
        }
    }

    /**
     * Returns true only when a callback was pending and the response was read and delivered; with
     * nothing pending it returns false without touching resp.
     */
    @JvmStatic
    fun handleResp(resp: Any?): Boolean {
        val callback: WechatAuthResultCallback
        synchronized(callbackLock) {
            val request = pendingRequest
            if (request == null) {
                return false
            }
            pendingRequest = null
            callback = request.callback
        }
        // The callback is already taken off at this point, so a null response still fails it
        // instead of leaving it pending.
        if (resp == null) {
            callback.onResult("fail", BUSINESS_TYPE, "empty response", WechatTransferAuthNative.ERROR_INTERNAL)
            return false
        }
        return try {
            // A missing or non-int errCode field throws and lands in the catch below. Example:
            // errCode -2 gives "cancel", 0 gives "success", and 5 gives "fail" with code 5.
            val errCode = readInt(resp, "errCode")
            callback.onResult(
                if (errCode == -2) "cancel" else if (errCode == 0) "success" else "fail",
                readString(resp, "businessType", BUSINESS_TYPE),
                readString(resp, "extMsg", ""),
                errCode
            )
            true
        } catch (_: Throwable) {
            callback.onResult("fail", BUSINESS_TYPE, "invalid response", WechatTransferAuthNative.ERROR_INTERNAL)
            false
        }
    }

    /**
     * Reads a public int field and throws if the field is absent or cannot be read as an int.
     */
    private fun readInt(target: Any, fieldName: String): Int {
        return target.javaClass.getField(fieldName).getInt(target)
    }

    /**
     * Any lookup failure or non-String value yields fallback, so these two fields never make a
     * response invalid.
     */
    private fun readString(target: Any, fieldName: String, fallback: String): String {
        return try {
            val value = target.javaClass.getField(fieldName).get(target)
            if (value is String) value else fallback
        } catch (_: Throwable) {
            fallback
        }
    }
}
