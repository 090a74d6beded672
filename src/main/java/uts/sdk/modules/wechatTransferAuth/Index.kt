/*
 * Runs one WeChat merchant-transfer authorization at a time and returns it as a promise.
 * requestMerchantTransferAuth trims and validates the input, settles any earlier pending request,
 * and checks the native install and version codes. It then stores the new request's id, key, timer
 * and promise callbacks in module-level state before calling the native code. The native result
 * callback, the five-minute timeout or an immediate native failure settles that state, whichever
 * comes first; resolvePendingRequest and rejectPendingRequest ignore ids that are no longer
 * current. Most failures resolve with a "fail" result; settlePendingFailureRequest rejects only
 * for 20007.
 */
package uts.sdk.modules.wechatTransferAuth

import io.dcloud.uts.Map
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts._uA
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.decodeURIComponent
import io.dcloud.uts.encodeURIComponent
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred

val UniErrorSubject: String = "wechat-transfer-auth"
/**
 * Used by TransferAuthErrorImpl to fill errMsg; a code missing from this map gives an empty
 * message.
 */
val TransferAuthErrors: Map<Number, String> = Map<Number, String>(_uA(
    _uA(20001, "requestMerchantTransferAuth:fail invalid parameter"),
    _uA(20002, "requestMerchantTransferAuth:fail wechat not installed"),
    _uA(20003, "requestMerchantTransferAuth:fail wechat version unsupported"),
    _uA(20004, "requestMerchantTransferAuth:fail current platform unsupported"),
    _uA(20005, "requestMerchantTransferAuth:fail send request failed"),
    _uA(20006, "requestMerchantTransferAuth:fail timeout"),
    _uA(20007, "requestMerchantTransferAuth:fail internal error"),
))

/**
 * 300000 ms is five minutes; scheduleTimeout uses it.
 */
val AUTH_TIMEOUT_MS: Number = 300000
val REQUEST_REPLACED_MESSAGE = "request replaced"
val REQUEST_CLEARED_MESSAGE = "request cleared"
val BUSINESS_TYPE = "requestMerchantTransfer"
val MCH_ID_PATTERN = UTSRegExp("^\\d+$", "")
/**
 * Incremented for each native request, so each callback and timer carries its own id to compare
 * against pendingRequest.requestId.
 */
var requestSeed: Number = 0
var pendingRequest: PendingTransferRequest? = null
/**
 * -1 means no timer is active; clearPendingTimeout skips negative ids.
 */
var pendingTimeoutId: Number = -1
var pendingResolve: ((TransferAuthResult) -> Unit)? = null
var pendingReject: ((TransferAuthError) -> Unit)? = null

/**
 * Resolves rather than rejects, so the caller receives a "fail" result carrying errCode.
 */
fun createFailedPromise(errCode: Number, detail: String? = null): UTSPromise<TransferAuthResult> {
    return UTSPromise<TransferAuthResult>({ resolve, _ ->
        resolve(buildFailedTransferResult(errCode, detail))
    })
}

fun createFailedPromiseFromError(error: TransferAuthError): UTSPromise<TransferAuthResult> {
    return UTSPromise<TransferAuthResult>({ resolve, _ ->
        resolve(buildTransferResult("fail", BUSINESS_TYPE, error.errMsg, error.errCode))
    })
}

/**
 * For example, (20001, "invalid mchId") gives "requestMerchantTransferAuth:fail invalid parameter:
 * invalid mchId"; a null or empty detail keeps the base message.
 */
fun createTransferAuthError(errCode: Number, detail: String? = null): TransferAuthError {
    var error = TransferAuthErrorImpl(errCode)
    if (detail != null && detail.length > 0) {
        error.errMsg = "${error.errMsg}: ${detail}"
    }
    return error
}

fun normalizeNativeErrorCode(errCode: Number): Number {
    if (numberEquals(errCode, 20001)
        || numberEquals(errCode, 20002)
        || numberEquals(errCode, 20003)
        || numberEquals(errCode, 20004)
        || numberEquals(errCode, 20005)
        || numberEquals(errCode, 20006)
        || numberEquals(errCode, 20007)) {
        return errCode
    }
    // Any code outside 20001..20007, such as a native -1, is reported as 20007.
    return 20007
}

fun normalizeTransferStatus(result: String): String {
    if (result == "cancel") {
        return "cancel"
    }
    if (result == "fail") {
        return "fail"
    }
    // Any other value, including an empty string, counts as success.
    return "success"
}

fun buildTransferResult(
    result: String,
    businessType: String,
    extMsg: String,
    errCode: Number = 0,
): TransferAuthResult {
    return TransferAuthResult(
        normalizeTransferStatus(result),
        if (businessType.length > 0) businessType else BUSINESS_TYPE,
        extMsg,
        errCode,
    )
}

fun buildFailedTransferResult(errCode: Number, detail: String? = null): TransferAuthResult {
    return buildTransferResult("fail", BUSINESS_TYPE, createTransferAuthError(errCode, detail).errMsg, errCode)
}

fun clearPendingTimeout(timeoutId: Number) {
    if (timeoutId >= 0) {
        clearTimeout(timeoutId)
    }
}

/**
 * Nulls both callbacks, so callers copy them into locals before calling this.
 */
fun clearPendingRequestState() {
    pendingRequest = null
    pendingTimeoutId = -1
    pendingResolve = null
    pendingReject = null
}

fun capturePendingRequest(
    requestId: Number,
    requestKey: String,
    timeoutId: Number,
    resolve: (TransferAuthResult) -> Unit,
    reject: (TransferAuthError) -> Unit,
) {
    pendingRequest = PendingTransferRequest(requestId, requestKey)
    pendingTimeoutId = timeoutId
    pendingResolve = resolve
    pendingReject = reject
}

fun buildRequestKey(mchId: String, appId: String, packageInfo: String): String {
    return "${mchId}|${appId}|${packageInfo}"
}

/**
 * Returns true only when the new request repeats the pending request's key, which makes the cancel
 * message "request cleared" instead of "request replaced".
 */
fun shouldClearPendingRequest(nextRequestKey: String): Boolean {
    var currentRequest = pendingRequest
    if (currentRequest == null) {
        return false
    }
    return currentRequest.requestKey == nextRequestKey
}

/**
 * Stale ids are dropped. For example, request 1's timer firing after request 2 has started changes
 * nothing. State is cleared before the callback runs, so the request is settled only once.
 */
fun resolvePendingRequest(requestId: Number, result: TransferAuthResult) {
    var currentRequest = pendingRequest
    var resolveCallback = pendingResolve
    if (currentRequest == null || resolveCallback == null) {
        return
    }
    if (numberEquals(currentRequest.requestId, requestId)) {
        clearPendingTimeout(pendingTimeoutId)
        clearPendingRequestState()
        resolveCallback(result)
    }
}

fun rejectPendingRequest(requestId: Number, error: TransferAuthError) {
    var currentRequest = pendingRequest
    var rejectCallback = pendingReject
    if (currentRequest == null || rejectCallback == null) {
        return
    }
    if (numberEquals(currentRequest.requestId, requestId)) {
        clearPendingTimeout(pendingTimeoutId)
        clearPendingRequestState()
        rejectCallback(error)
    }
}

/**
 * Only 20007 rejects; other codes, such as the 20006 timeout, resolve with a "fail" result.
 */
fun settlePendingFailureRequest(requestId: Number, errCode: Number, detail: String? = null) {
    if (numberEquals(errCode, 20007)) {
        rejectPendingRequest(requestId, createTransferAuthError(errCode, detail))
        return
    }
    resolvePendingRequest(requestId, buildFailedTransferResult(errCode, detail))
}

/**
 * Has no id check and settles whatever is pending. It also drops the registered native callback so
 * the old request's result can no longer arrive.
 */
fun cancelPendingRequest(errCode: Number, detail: String) {
    var currentRequest = pendingRequest
    var resolveCallback = pendingResolve
    var rejectCallback = pendingReject
    if (currentRequest == null || (resolveCallback == null && rejectCallback == null)) {
        return
    }
    clearPendingTimeout(pendingTimeoutId)
    clearPendingRequestState()
    // Replaced or cleared requests resolve as "cancel"; any other combination rejects when a
    // reject callback exists.
    if (numberEquals(errCode, 20007)
        && (detail == REQUEST_REPLACED_MESSAGE || detail == REQUEST_CLEARED_MESSAGE)
        && resolveCallback != null) {
        resolveCallback(buildTransferResult("cancel", BUSINESS_TYPE, detail, errCode))
    } else if (rejectCallback != null) {
        rejectCallback(createTransferAuthError(errCode, detail))
    }
    WechatCallbackManager.clearCallback()
}

fun validateRequest(mchId: String, appId: String, packageInfo: String): TransferAuthError? {
    // Checks that mchId is 1–32 digits, appId is exactly 18 characters starting with "wx", and
    // packageInfo is 1–1024 characters. Only the first failure is returned.
    if (mchId.length == 0 || mchId.length > 32 || !MCH_ID_PATTERN.test(mchId)) {
        return createTransferAuthError(20001, "invalid mchId")
    }
    if (appId.length != 18 || !appId.startsWith("wx")) {
        return createTransferAuthError(20001, "invalid appId")
    }
    if (packageInfo.length == 0 || packageInfo.length > 1024) {
        return createTransferAuthError(20001, "invalid packageInfo")
    }
    return null
}

fun normalizeQueryValue(value: String): String {
    try {
        // Decoding before encoding keeps already-encoded input from being encoded twice: "a%20b"
        // and "a b" both give "a%20b". Malformed escapes make decoding throw, and then the raw
        // value is encoded.
        return encodeURIComponent(decodeURIComponent(value) ?: value) ?: value
    } catch (e: Throwable) {
        return encodeURIComponent(value) ?: value
    }
}

fun scheduleTimeout(requestId: Number): Number {
    // When the timer fires, it drops the native callback and resolves with 20006, but only if this
    // request is still the pending one.
    return setTimeout({
        WechatCallbackManager.clearCallback()
        settlePendingFailureRequest(requestId, 20006)
    }, AUTH_TIMEOUT_MS)
}

fun requestMerchantTransferAuth(mchId: String, appId: String, packageInfo: String): UTSPromise<TransferAuthResult> {
    val trimmedMchId = mchId.trim()
    val trimmedAppId = appId.trim()
    val trimmedPackageInfo = packageInfo.trim()
    val normalizedPackageInfo = normalizeQueryValue(trimmedPackageInfo)
    // The key uses the trimmed packageInfo, not the URI-normalized one.
    val requestKey = buildRequestKey(trimmedMchId, trimmedAppId, trimmedPackageInfo)
    val validationError = validateRequest(trimmedMchId, trimmedAppId, trimmedPackageInfo)
    if (validationError != null) {
        return createFailedPromiseFromError(validationError)
    }
    // Runs after validation, so invalid input leaves an earlier pending request untouched.
    if (shouldClearPendingRequest(requestKey)) {
        cancelPendingRequest(20007, REQUEST_CLEARED_MESSAGE)
    } else {
        cancelPendingRequest(20007, REQUEST_REPLACED_MESSAGE)
    }
    // A nonzero install or version code resolves as "fail" right away, after any earlier request
    // has already been cancelled.
    val installed = WechatTransferAuthNative.isWechatInstalled(trimmedAppId)
    if (installed != 0) {
        return createFailedPromise(normalizeNativeErrorCode(installed))
    }
    val versionCode = WechatTransferAuthNative.checkWechatVersion(trimmedAppId)
    if (versionCode != 0) {
        return createFailedPromise(normalizeNativeErrorCode(versionCode))
    }
    return UTSPromise<TransferAuthResult>({ resolve, reject ->
        val requestId = requestSeed + 1
        requestSeed = requestId
        // State and timer are stored, and the callback registered, before the native call, so a
        // result or failure that arrives immediately finds the pending entry.
        capturePendingRequest(requestId, requestKey, scheduleTimeout(requestId), resolve, reject)
        WechatCallbackManager.registerSingleCallback(AndroidWechatAuthResultCallback(requestId))
        val requestCode = WechatTransferAuthNative.requestMerchantTransferAuth(trimmedMchId, trimmedAppId, normalizedPackageInfo)
        // Zero means the request was sent; the result comes later through the callback or the
        // timeout.
        if (requestCode == 0) {
            return@UTSPromise
        }
        // Clears the timer; unknown codes and 20007 reject, other codes resolve as "fail".
        settlePendingFailureRequest(requestId, normalizeNativeErrorCode(requestCode))
    })
}

suspend fun requestMerchantTransferAuthByJs(mchId: String, appId: String, packageInfo: String): Deferred<TransferAuthResult> {
    // Runs the same flow and returns the promise as a Deferred.
    return requestMerchantTransferAuth(mchId, appId, packageInfo).toDeferred()
}
