/*
 * Error for failed authorizations; it always carries a numeric errCode.
 */
package uts.sdk.modules.wechatTransferAuth

import io.dcloud.uniapp.IUniError

/**
 * Transfer auth error.
 */
interface TransferAuthError : IUniError {
    override var errCode: Number
}
