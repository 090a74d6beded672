// Stand-in for the WeChat app, another program on the phone, for Robolectric: installed as
// com.tencent.mm with the certificate the OpenSDK checks and a chosen support level, it takes
// openBusinessView requests at the SDK's provider address and answers the caller's
// .wxapi.WXEntryActivity through the SDK's own MMessageActV2.send, with the user's choice.
package com.tencent.mm

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object WechatStandIn {
    /** Whether the user confirms (errCode 0) or cancels (-2) what WeChat shows. */
    var confirm = true

    /** The selection arguments of each request: appId, businessType, query, extInfo, transaction, openId. */
    val requests = mutableListOf<List<String?>>()

    fun install(supportApi: Int) {
        confirm = true
        requests.clear()
        val field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
        field.isAccessible = true
        val info = PackageInfo()
        info.packageName = "com.tencent.mm"
        info.signatures = arrayOf(Signature(field.get(null) as String))
        info.applicationInfo = ApplicationInfo()
        info.applicationInfo!!.packageName = "com.tencent.mm"
        info.applicationInfo!!.metaData = Bundle().apply { putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", supportApi) }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
        Robolectric.setupContentProvider(Provider::class.java, "com.tencent.mm.sdk.comm.provider")
    }

    /** Sends an answer to the caller's activity, as WeChat does. */
    fun answer(context: Context, resp: BaseResp, activity: String = ".wxapi.WXEntryActivity") {
        val args = MMessageActV2.Args()
        args.targetPkgName = context.packageName
        args.targetClassName = context.packageName + activity
        args.bundle = Bundle().apply {
            resp.toBundle(this)
            putString("wx_token_key", "com.tencent.mm.openapi.token")
        }
        MMessageActV2.send(context, args)
    }

    class Provider : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String?>?, order: String?): Cursor? {
            if (uri.path != "/openBusinessView" || args == null) return null
            requests.add(args.toList())
            val resp = WXOpenBusinessView.Resp()
            resp.errCode = if (confirm) 0 else -2
            resp.businessType = args[1]
            resp.extMsg = if (confirm) "confirmed" else "cancelled"
            answer(context!!, resp)
            return MatrixCursor(arrayOf("result"))
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
