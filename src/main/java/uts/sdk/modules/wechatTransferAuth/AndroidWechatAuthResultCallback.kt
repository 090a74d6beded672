/*
 * Forwards a native WeChat auth result to the pending request with this id. Code 20007 with the
 * request-replaced message becomes a "cancel" result instead of the reported status.
 */
package uts.sdk.modules.wechatTransferAuth

import io.dcloud.uts.numberEquals

open class AndroidWechatAuthResultCallback(
    private var requestId: Number
) : WechatAuthResultCallback {
    override fun onResult(result: String, businessType: String, extMsg: String, errCode: Int) {
        if (numberEquals(errCode, 20007) && extMsg == REQUEST_REPLACED_MESSAGE) {
            resolvePendingRequest(this.requestId, buildTransferResult("cancel", businessType, extMsg, errCode))
            return
        }
        resolvePendingRequest(this.requestId, buildTransferResult(result, businessType, extMsg, errCode))
    }
}
