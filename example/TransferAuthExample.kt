// The start: does the app runtime's part under Robolectric, no more. It hands the runtime an
// activity, asks for a merchant transfer authorization with the command line's mchId, appId and
// packageInfo, lets Android deliver WeChat's answer (the stand-in's, with the command line's
// choice) to WXEntryActivity and prints the settled result. The README says how to start it.
import android.app.Activity
import com.tencent.mm.WechatStandIn
import com.weldenia.fxhw.wxapi.WXEntryActivity
import io.dcloud.uniapp.UniError
import io.dcloud.uts.UTSAndroid
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.wechatTransferAuth.requestMerchantTransferAuthByJs

@RunWith(RobolectricTestRunner::class)
class TransferAuthExample {
    @Test
    fun run() {
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        WechatStandIn.install(671100211)
        WechatStandIn.confirm = System.getProperty("choice", "confirm") == "confirm"
        val deferred = runBlocking {
            requestMerchantTransferAuthByJs(System.getProperty("mchId", ""), System.getProperty("appId", ""), System.getProperty("packageInfo", ""))
        }
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let {
            Robolectric.buildActivity(WXEntryActivity::class.java, it).create()
        }
        try {
            val result = runBlocking { deferred.await() }
            println("result=${result.result} businessType=${result.businessType} extMsg=${result.extMsg} errCode=${result.errCode}")
        } catch (error: UniError) {
            println("rejected errCode=${error.errCode} errMsg=${error.errMsg}")
        }
    }
}
