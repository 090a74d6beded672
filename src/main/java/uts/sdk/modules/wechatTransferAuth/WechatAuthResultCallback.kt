/*
 * Receives the final outcome of a transfer authorization request as four plain values.
 */
package uts.sdk.modules.wechatTransferAuth

interface WechatAuthResultCallback {
    fun onResult(result: String, businessType: String, extMsg: String, errCode: Int)
}
