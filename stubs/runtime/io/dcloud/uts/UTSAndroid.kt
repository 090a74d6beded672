// Stand-in for the app runtime's UTSAndroid (io.dcloud.uts), which no registry serves: it gives
// back the activity that the host hands it, and that activity's application context.
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {
    private var activity: Activity? = null

    fun setUniActivity(activity: Activity?) {
        this.activity = activity
    }

    fun getUniActivity(): Activity? = activity

    fun getAppContext(): Context? = activity?.applicationContext
}
