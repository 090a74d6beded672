package com.weldenia.fxhw.wxapi

import android.app.Activity
import com.tencent.mm.WechatStandIn
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import io.dcloud.uts.UTSAndroid
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import uts.sdk.modules.wechatTransferAuth.requestMerchantTransferAuthByJs

@RunWith(RobolectricTestRunner::class)
class WechatEntryActivitiesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns the newest message logged under tag; if nothing was logged for that tag, last()
     * throws NoSuchElementException.
     */
    private fun lastLog(tag: String) = ShadowLog.getLogsForTag(tag).last().msg

    @Test
    fun signInAnswerGoesToTheBaseAndLeavesTheTransferPending() {
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        WechatStandIn.install(671100211)
        val transfer = runBlocking { requestMerchantTransferAuthByJs("1230000109", "wx0123456789abcdef", "p") }
        shadowOf(app).clearNextStartedActivities()
        val resp = SendAuth.Resp()
        resp.code = "code"
        WechatStandIn.answer(app, resp)
        val activity = Robolectric.buildActivity(WXEntryActivity::class.java, shadowOf(app).nextStartedActivity).create().get()
        assertTrue(activity.isFinishing)
        assertEquals("sign-in answer 1, errCode 0: nobody signed in", lastLog("AbsWXCallbackActivity"))
        // The sign-in answer must not settle the transfer request.
        assertFalse(transfer.isCompleted)
    }

    @Test
    fun paymentAnswerGoesToTheBase() {
        val resp = PayResp()
        resp.errCode = 0
        WechatStandIn.answer(app, resp, ".wxapi.WXPayEntryActivity")
        val activity = Robolectric.buildActivity(WXPayEntryActivity::class.java, shadowOf(app).nextStartedActivity).create().get()
        assertTrue(activity.isFinishing)
        assertEquals("payment answer 5, errCode 0: unpaid", lastLog("AbsWXPayCallbackActivity"))
    }
}
