/*
 * Builds the error from its code, taking the message from TransferAuthErrors, or an empty message
 * when the code is unknown.
 */
package uts.sdk.modules.wechatTransferAuth

import io.dcloud.uniapp.UniError

open class TransferAuthErrorImpl(override var errCode: Number) : UniError(), TransferAuthError {
    init {
        this.errSubject = UniErrorSubject
        this.errMsg = TransferAuthErrors[errCode] ?: ""
    }
}
