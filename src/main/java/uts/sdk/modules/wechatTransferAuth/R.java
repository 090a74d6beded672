package uts.sdk.modules.wechatTransferAuth;

public final class R {
    private R() {}

}
