/*
 * Bridges the transfer authorization calls to the WeChat OpenSDK and reports each outcome as an
 * int: 0 for success, an ERROR_ constant otherwise. The request and check methods reject blank
 * arguments and pick the current activity, or else the app context. They then create and register
 * an API object and check that WeChat is installed; the transfer request also checks the supported
 * API level before sending. Any exception in that path becomes ERROR_INTERNAL. The later reply is
 * routed through handleWXEntryActivityResp into WechatCallbackManager.
 */
package uts.sdk.modules.wechatTransferAuth

import android.content.Context
import io.dcloud.uts.UTSAndroid
import kotlin.jvm.JvmStatic

object WechatTransferAuthNative {
    const val ERROR_INVALID_PARAM = 20001
    const val ERROR_NOT_INSTALLED = 20002
    const val ERROR_VERSION_UNSUPPORTED = 20003
    const val ERROR_SEND_FAILED = 20005
    const val ERROR_INTERNAL = 20007

    private const val BUSINESS_TYPE = "requestMerchantTransfer"
    // Lowest WeChat support API level accepted for the transfer request
    private const val MIN_SUPPORT_API = 671100211
    private const val RESULT_OK = 0

    /**
     * RESULT_OK means only that the request was handed to WeChat; the user's outcome arrives later
     * through handleWXEntryActivityResp.
     */
    @JvmStatic
    fun requestMerchantTransferAuth(mchId: String, appId: String, packageInfo: String): Int {

        if (mchId.isBlank() || appId.isBlank() || packageInfo.isBlank()) {
            return ERROR_INVALID_PARAM
        }

        val context = UTSAndroid.getUniActivity() ?: UTSAndroid.getAppContext()
        if (context == null) {
            WechatCallbackManager.clearCallback()
            return ERROR_INTERNAL
        }

        val result = try {
            val wxApi = createWxApi(context, appId)
            // The checks run in order: registration, then installation, then API level. So the
            // most basic failure decides the returned code.
            if (wxApi == null || !registerApp(wxApi, appId)) {
                ERROR_INTERNAL
            } else if (!isWXAppInstalled(wxApi)) {
                ERROR_NOT_INSTALLED
            } else if (getWXAppSupportAPI(wxApi) < MIN_SUPPORT_API) {
                ERROR_VERSION_UNSUPPORTED
            } else {
                val req = buildRequest(mchId, appId, packageInfo)
                if (sendReq(wxApi, req)) RESULT_OK else ERROR_SEND_FAILED
            }
        } catch (_: Throwable) {
            // Reflection errors, including a missing SDK class, all map to the internal error
            // code.
            ERROR_INTERNAL
        }

        // On any failure the pending callback is dropped without being called, so the caller
        // learns the outcome only from this return value.
        if (result != RESULT_OK) {
            WechatCallbackManager.clearCallback()
        }

        return result
    }

    /**
     * Checks installation only, not the API level, and uses the same code scheme as the transfer
     * request.
     */
    @JvmStatic
    fun isWechatInstalled(appId: String): Int {
        if (appId.isBlank()) {
            return ERROR_INVALID_PARAM
        }
        val context = UTSAndroid.getUniActivity() ?: UTSAndroid.getAppContext() ?: return ERROR_INTERNAL
        return try {
            val wxApi = createWxApi(context, appId) ?: return ERROR_INTERNAL
            if (!registerApp(wxApi, appId)) {
                return ERROR_INTERNAL
            }
            if (isWXAppInstalled(wxApi)) RESULT_OK else ERROR_NOT_INSTALLED
        } catch (_: Throwable) {
            ERROR_INTERNAL
        }
    }

    @JvmStatic
    fun checkWechatVersion(appId: String): Int {
        if (appId.isBlank()) {
            return ERROR_INVALID_PARAM
        }
        val context = UTSAndroid.getUniActivity() ?: UTSAndroid.getAppContext() ?: return ERROR_INTERNAL
        return try {
            val wxApi = createWxApi(context, appId) ?: return ERROR_INTERNAL
            if (!registerApp(wxApi, appId)) {
                ERROR_INTERNAL
            } else if (!isWXAppInstalled(wxApi)) {
                ERROR_NOT_INSTALLED
            } else if (getWXAppSupportAPI(wxApi) >= MIN_SUPPORT_API) {
                RESULT_OK
            } else {
                ERROR_VERSION_UNSUPPORTED
            }
        } catch (_: Throwable) {
            ERROR_INTERNAL
        }
    }

    @JvmStatic
    fun handleWXEntryActivityResp(resp: Any?): Boolean {
        return WechatCallbackManager.handleResp(resp)
    }

    @JvmStatic
    fun getInvalidParamErrorCode(): Int = ERROR_INVALID_PARAM

    @JvmStatic
    fun getWechatNotInstalledErrorCode(): Int = ERROR_NOT_INSTALLED

    @JvmStatic
    fun getWechatVersionUnsupportedErrorCode(): Int = ERROR_VERSION_UNSUPPORTED

    @JvmStatic
    fun getInternalErrorCode(): Int = ERROR_INTERNAL

    @JvmStatic
    fun getSendFailedErrorCode(): Int = ERROR_SEND_FAILED

    // The WeChat OpenSDK is reached through reflection
    private fun createWxApi(context: Context, appId: String): Any? {
        val wxApiFactoryCls = Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory")
        // Looks up the factory method taking a Context, a String and a primitive boolean; true is
        // passed as the boolean.
        val createWxApiMethod = wxApiFactoryCls.getMethod("createWXAPI", Context::class.java, String::class.java, Boolean::class.javaPrimitiveType)
        return createWxApiMethod.invoke(null, context, appId, true)
    }

    private fun registerApp(wxApi: Any, appId: String): Boolean {
        // A null or non-Boolean return is treated as false, so registration counts as failed.
        return wxApi.javaClass.getMethod("registerApp", String::class.java).invoke(wxApi, appId) as? Boolean ?: false
    }

    private fun isWXAppInstalled(wxApi: Any): Boolean {
        return wxApi.javaClass.getMethod("isWXAppInstalled").invoke(wxApi) as? Boolean ?: false
    }

    private fun getWXAppSupportAPI(wxApi: Any): Int {
        // A non-Int return yields 0, which is below MIN_SUPPORT_API and so reads as an unsupported
        // version.
        return wxApi.javaClass.getMethod("getWXAppSupportAPI").invoke(wxApi) as? Int ?: 0
    }

    private fun sendReq(wxApi: Any, request: Any): Boolean {
        // sendReq is looked up by its BaseReq parameter type, so the built request must be an
        // instance of that class.
        val baseReqCls = Class.forName("com.tencent.mm.opensdk.modelbase.BaseReq")
        return wxApi.javaClass.getMethod("sendReq", baseReqCls).invoke(wxApi, request) as? Boolean ?: false
    }

    private fun buildRequest(mchId: String, appId: String, packageInfo: String): Any {
        // The dollar sign is escaped so the nested class name Req reaches Class.forName literally.
        val requestCls = Class.forName("com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView\$Req")
        val request = requestCls.getDeclaredConstructor().newInstance()
        requestCls.getField("businessType").set(request, BUSINESS_TYPE)
        // Example: mchId "123", appId "wx1" and packageInfo "p" give the query
        // mchId=123&appId=wx1&package=p.
        requestCls.getField("query").set(request, "mchId=$mchId&appId=$appId&package=$packageInfo")
        return request
    }
}
