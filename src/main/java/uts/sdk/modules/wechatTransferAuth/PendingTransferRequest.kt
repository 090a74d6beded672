/*
 * Holds the id and key of the request waiting to be settled.
 */
package uts.sdk.modules.wechatTransferAuth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PendingTransferRequest (
    @JsonNotNull var requestId: Number,
    @JsonNotNull var requestKey: String
): UTSObject()
