/*
 * Declares an empty payment callback activity whose behavior comes entirely from its base class.
 */
package com.weldenia.fxhw.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
