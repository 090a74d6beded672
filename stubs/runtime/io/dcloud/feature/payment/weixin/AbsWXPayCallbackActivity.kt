// Stand-in for the app runtime's WeChat payment feature, which no registry serves: like the sign-in
// stand-in it hands WeChat's intent to the OpenSDK and closes; it reports every payment unpaid.
package io.dcloud.feature.payment.weixin

import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseResp
import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity

open class AbsWXPayCallbackActivity : AbsWXCallbackActivity() {
    override fun onResp(resp: BaseResp) {
        Log.i("AbsWXPayCallbackActivity", "payment answer ${resp.type}, errCode ${resp.errCode}: unpaid")
    }
}
