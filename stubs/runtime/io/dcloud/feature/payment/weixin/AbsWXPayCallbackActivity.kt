// Stand-in for the app runtime's WeChat payment feature, which no registry serves: it hands
// WeChat's intent to the OpenSDK, so that onResp runs, reports the payment unpaid and closes.
package io.dcloud.feature.payment.weixin

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

open class AbsWXPayCallbackActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXAPIFactory.createWXAPI(this, null, false).handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        Log.i("AbsWXPayCallbackActivity", "payment answer ${resp.type}, errCode ${resp.errCode}: unpaid")
    }
}
