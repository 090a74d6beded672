package com.weldenia.fxhw.wxapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;
import uts.sdk.modules.wechatTransferAuth.WechatTransferAuthNative;

/**
 * WeChat returns login results only to applicationId.wxapi.WXEntryActivity, so keep this name and
 * package.
 */
public class WXEntryActivity extends AbsWXCallbackActivity {
    /** The merchant transfer answer goes to the native module; every other answer to the base. */
    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof WXOpenBusinessView.Resp) {
            WechatTransferAuthNative.handleWXEntryActivityResp(resp);
        } else {
            super.onResp(resp);
        }
    }
}
