/*
 * Holds one transfer authorization outcome as a UTS object whose four fields, result, business
 * type, extra message and error code, are marked never null.
 */
package uts.sdk.modules.wechatTransferAuth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class TransferAuthResult(result: String, businessType: String, extMsg: String, errCode: Number) : UTSObject() {
    @JsonNotNull
    var result: String = result

    @JsonNotNull
    var businessType: String = businessType

    @JsonNotNull
    var extMsg: String = extMsg

    @JsonNotNull
    var errCode: Number = errCode
}
