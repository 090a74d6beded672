package uts.sdk.modules.wechatTransferAuth

import android.app.Activity
import android.os.Looper
import com.tencent.mm.WechatStandIn
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.weldenia.fxhw.wxapi.WXEntryActivity
import io.dcloud.uts.UTSAndroid
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransferAuthTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        WechatStandIn.install(671100211)
    }

    /**
     * The call suspends, so runBlocking waits for it and returns the Deferred while it is still
     * unsettled.
     */
    private fun request(mchId: String = "1230000109", appId: String = "wx0123456789abcdef", packageInfo: String = "prepay id=1") =
        runBlocking { requestMerchantTransferAuthByJs(mchId, appId, packageInfo) }

    /**
     * Checking completion first makes a pending request fail the test instead of blocking in
     * await.
     */
    private fun Deferred<TransferAuthResult>.settled(): List<Any> {
        assertTrue(isCompleted)
        val result = runBlocking { await() }
        return listOf(result.result, result.businessType, result.extMsg, result.errCode)
    }

    private fun failed(errCode: Int, message: String) = listOf("fail", "requestMerchantTransfer", message, errCode)

    private fun deliverAnswer() {
        Robolectric.buildActivity(WXEntryActivity::class.java, shadowOf(app).nextStartedActivity).create()
    }

    @Test
    fun confirmedRequestSettlesWithWechatsAnswer() {
        // The spaces around mchId are expected to be trimmed, as the recorded query shows.
        val result = request(" 1230000109 ")
        deliverAnswer()
        assertEquals(listOf("success", "requestMerchantTransfer", "confirmed", 0), result.settled())
        // single() also checks that WeChat was queried once, and prepay id=1 arrives
        // percent-encoded as prepay%20id%3D1.
        assertEquals(listOf("wx0123456789abcdef", "requestMerchantTransfer", "mchId=1230000109&appId=wx0123456789abcdef&package=prepay%20id%3D1"),
            WechatStandIn.requests.single().take(3))
    }

    @Test
    fun cancelledRequestSettlesAsCancel() {
        WechatStandIn.confirm = false
        val result = request()
        deliverAnswer()
        assertEquals(listOf("cancel", "requestMerchantTransfer", "cancelled", -2), result.settled())
    }

    @Test
    fun invalidInputFailsWithoutAskingWechat() {
        val invalid = "requestMerchantTransferAuth:fail invalid parameter: invalid"
        assertEquals(failed(20001, "$invalid mchId"), request(mchId = "12a4").settled())
        assertEquals(failed(20001, "$invalid mchId"), request(mchId = "1".repeat(33)).settled())
        assertEquals(failed(20001, "$invalid appId"), request(appId = "xx0123456789abcdef").settled())
        assertEquals(failed(20001, "$invalid packageInfo"), request(packageInfo = "  ").settled())
        assertEquals(failed(20001, "$invalid packageInfo"), request(packageInfo = "p".repeat(1025)).settled())
        assertTrue(WechatStandIn.requests.isEmpty())
    }

    @Test
    fun missingOrOldWechatFails() {
        // 671100210 is one below the level installed in setUp; once com.tencent.mm is deleted, the
        // error turns to 20007.
        WechatStandIn.install(671100210)
        assertEquals(failed(20003, "requestMerchantTransferAuth:fail wechat version unsupported"), request().settled())
        shadowOf(app.packageManager).deletePackage("com.tencent.mm")
        assertEquals(failed(20007, "requestMerchantTransferAuth:fail internal error"), request().settled())
        assertTrue(WechatStandIn.requests.isEmpty())
    }

    @Test
    fun unansweredRequestTimesOutAfter300Seconds() {
        val result = request()
        // setTimeout posts to the main looper, so idling its clock runs the timer: at 299 seconds
        // the request still waits, and at 300 it fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299))
        assertFalse(result.isCompleted)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(failed(20006, "requestMerchantTransferAuth:fail timeout"), result.settled())
    }

    @Test
    fun secondRequestCancelsThePendingOne() {
        val first = request(packageInfo = "a")
        val second = request(packageInfo = "b")
        // No answer is delivered, so the first request is still pending when the second replaces
        // it; a third request then cancels the second too, with another extMsg.
        assertEquals(listOf("cancel", "requestMerchantTransfer", "request replaced", 20007), first.settled())
        request(packageInfo = "b")
        assertEquals(listOf("cancel", "requestMerchantTransfer", "request cleared", 20007), second.settled())
    }

    @Test
    fun racingRegistrationsEachGetTheirOwnId() {
        // The first callback blocks in onResult until go opens. The test relies on the background
        // registration calling it, so the main thread registers while that registration is
        // unfinished.
        val entered = CountDownLatch(1)
        val go = CountDownLatch(1)
        val ignore = object : WechatAuthResultCallback {
            override fun onResult(result: String, businessType: String, extMsg: String, errCode: Int) {}
        }
        WechatCallbackManager.registerSingleCallback(object : WechatAuthResultCallback {
            override fun onResult(result: String, businessType: String, extMsg: String, errCode: Int) {
                entered.countDown()
                go.await()
            }
        })
        val first = CompletableFuture.supplyAsync { WechatCallbackManager.registerSingleCallback(ignore) }
        entered.await()
        val second = WechatCallbackManager.registerSingleCallback(ignore)
        go.countDown()
        // The background call is expected to hold the id just below the main thread's.
        assertEquals(second - 1, first.get())
    }

    @Test
    fun clearedOrBadAnswersFailThePendingRequest() {
        val cleared = request()
        WechatCallbackManager.clearOldRequest()
        assertEquals(failed(20007, "request cleared"), cleared.settled())
        val empty = request()
        // A null answer and a non-WeChat object both return false and fail the pending request
        // with 20007.
        assertFalse(WechatCallbackManager.handleResp(null))
        assertEquals(failed(20007, "empty response"), empty.settled())
        val invalid = request()
        assertFalse(WechatCallbackManager.handleResp(Any()))
        assertEquals(failed(20007, "invalid response"), invalid.settled())

        val answered = request()
        val resp = WXOpenBusinessView.Resp()
        resp.errCode = -1
        resp.extMsg = "refused"
        assertTrue(WechatCallbackManager.handleResp(resp))
        // Once the request is settled, the same answer is refused.
        assertFalse(WechatCallbackManager.handleResp(resp))
        assertEquals(listOf("fail", "requestMerchantTransfer", "refused", -1), answered.settled())
    }

    @Test
    fun queryValuesAreEncodedOnce() {
        // A space is encoded and an existing %20 is kept; in 50%off the % is followed by o, not a
        // hex digit, so it becomes %25.
        assertEquals("a%20b", normalizeQueryValue("a b"))
        assertEquals("a%20b", normalizeQueryValue("a%20b"))
        assertEquals("50%25off", normalizeQueryValue("50%off"))
    }
}
