/*
 * Static entry point to VuidManager. Builder.build stores the Application and passes the app id,
 * package name and requestor flag to VuidManager.init. The companion methods then forward account,
 * token, listener and reporting calls to VuidManager. setUID and logOut check
 * VuidManager.isInitialized and only log an error when it is false. The token getters do nothing
 * when the app id is blank, and web pages open on the UI thread at the H5 host plus a path.
 */
package com.cloud.tmc.vuid

import android.app.Activity
import android.app.Application
import android.content.Context
import app.vuid.VuidManager
import app.util.Logger
import com.cloud.tmc.vuid.listener.IGetPageExposureInfoListener
import com.cloud.tmc.vuid.listener.IJumpLoginListener
import com.cloud.tmc.vuid.listener.INotifyTokenRefresh
import com.cloud.tmc.vuid.listener.IVTokenListener
import com.cloud.tmc.vuid.util.ThreadUtils
import com.tmc.webview.ActionWebView

class VUID private constructor() {

    companion object {

        /**
         * Set only in Builder.build and null until then, so getApplication returns null before
         * build.
         */
        private var APPLICATION: Application? = null

        const val ACTION_TYPE_BROWSER = 1

        const val ACTION_TYPE_GAME_DOWNLOAD = 2

        const val ACTION_TYPE_ACTIVITY_MISSION = 3

        fun launchWebActivity(mActivity: Activity, webUrl: String?) {
            // The work is posted through ThreadUtils.runOnUiThread, so callers may invoke this
            // from any thread. The debug flag is copied from VuidManager.Test on every launch, and
            // a null url opens as an empty string.
            ThreadUtils.runOnUiThread {
                ActionWebView.setDebug(VuidManager.Test)
                VuidManager.openH5Page(mActivity, webUrl ?: "")
            }
        }

        fun launchAwardListCenter(mActivity: Activity) {
            // plus adds no separator, so the path is joined directly onto whatever getH5Host
            // returns.
            launchWebActivity(mActivity, VuidManager.getH5Host().plus("activity/awardlist"))
        }

        fun launchAhaActivity(mActivity: Activity) {
            launchWebActivity(mActivity, VuidManager.getH5Host().plus("activity/aha"))
        }

        fun launchXShareActivity(mActivity: Activity) {
            launchWebActivity(mActivity, VuidManager.getH5Host().plus("activity/xshare"))
        }

        fun getApplication(): Application? {
            // Logs a prompt to initialize vuid first instead of throwing.
            if (APPLICATION == null) {
                Logger.info("请先初始化 vuid")
                return null
            }
            return APPLICATION
        }

        /**
         * @param uid 游戏登录账号
         */
        fun setUID(uid: String?, isLogined: Boolean) {
            if (!VuidManager.isInitialized) {
                Logger.error("Please initialize first...")
                return
            }
            // The token is cleared before the new uid and login flag are stored. A null uid is
            // stored as an empty string.
            VuidManager.tokenRefresher.clearToken()
            VuidManager.bindingUid = uid ?: ""
            VuidManager.hostLogined = isLogined
        }

        fun setCounutryCode(countryCode: String?) {
            // Unlike setUID, this has no initialization check, and null is stored as given.
            VuidManager.countryCode = countryCode
        }

        fun setSchemaUrl(url: String?) {
            VuidManager.schemaUrl = url
        }

        /**
         * 登出提交事件
         */
        fun logOut() {
            if (!VuidManager.isInitialized) {
                Logger.error("Please initialize first...")
                return
            }
            // Passes null as the only argument to the refresher's logout.
            VuidManager.tokenRefresher.logout(null)
        }

        fun setJumpLoginListener(listener: IJumpLoginListener?) {
            // A null listener is ignored and the previously registered one stays, so this cannot
            // clear it.
            listener ?: return
            VuidManager.jumpLoginListener = listener
        }

        fun setGetPageExposureInfoListener(listener: IGetPageExposureInfoListener?) {
            listener ?: return
            VuidManager.pageExposureListener = listener
        }

        /**
         * 上报试用用户信息，包括试玩时长，流程等。
         * @param actionAuthCode 业务方在VUID 配置的唯一标识
         * @param tryingSecond 体验时长，单位 s
         */
        @JvmOverloads
        fun gameTrying(
            actionAuthCode: String?,
            tryingSecond: Long?,
            tryStartTime: String? = "",
            thirdTryingActionCode: String? = ""
        ) {
            // All values, nulls included, are forwarded unchanged. @JvmOverloads gives Java
            // callers overloads in which the omitted trailing arguments default to empty strings.
            VuidManager.postTrying(
                actionAuthCode,
                tryingSecond,
                tryStartTime,
                thirdTryingActionCode
            )
        }

        /**
         * 业务上报用户任务的处理结果
         */
        @JvmOverloads
        fun browserMission(
            actionAuthCode: String?,
            actionType: Int?,
            actionTime: String? = "",
            thirdActionCode: String? = ""
        ) {
            // Forwards as given. Per @JvmOverloads, omitted actionTime and thirdActionCode become
            // empty strings.
            VuidManager.postAction(actionAuthCode, actionType, actionTime, thirdActionCode)
        }

        fun getToken(context: Context) {
            // With a blank app id the call silently does nothing, with no log and no result.
            if (VuidManager.getAppId().isNotBlank()) {
                VuidManager.fetchVToken(context = context)
            }
        }

        fun getLatestVToken(vTokenListener: IVTokenListener?) {
            if (VuidManager.getAppId().isNotBlank()) {
                // When the app id is blank, vTokenListener is never called.
                VuidManager.getVToken(vTokenListener)
            }
        }

        fun setTokenRefreshListener(listener: INotifyTokenRefresh?) {
            // Unlike the other listener setters, null is accepted here and replaces any current
            // listener.
            VuidManager.tokenRefreshListener = listener
        }

        fun getVTokenFromMemory(): String {
            // Reads the in-memory token with no app-id or initialization check.
            return VuidManager.getVToken()
        }

        fun getPageExposureInfo(activityId: String?, activityName: String?) {
            // Does nothing when no exposure listener has been registered.
            VuidManager.pageExposureListener?.getPageExposureInfo(activityId, activityName)
        }
    }

    /**
     * The setters return the Builder for chaining, except initHttpRequestor, which returns Unit.
     * Nothing reaches VuidManager.init until build is called.
     */
    class Builder(private val app: Application) {

        private var mAppId: String? = null

        private var mPackageName: String? = null

        /**
         * Defaults to true, so the HTTP requestor is initialized unless initHttpRequestor(false)
         * is called before build.
         */
        private var mInit = true

        /**
         * 设置AppId
         */
        fun setAppId(appId: String?): Builder {
            mAppId = appId
            return this
        }

        /**
         * 设置包名
         */
        fun setPackageName(packageName: String?): Builder {
            mPackageName = packageName
            return this
        }

        /**
         * 设置是否为测试环境
         */
        fun setTest(testMode: Boolean): Builder {
            // Writes the global flag at once rather than at build, so it takes effect even if
            // build never runs.
            VuidManager.Test = testMode
            return this
        }

        fun initHttpRequestor(init: Boolean) {
            mInit = init
        }

        fun build() {
            // APPLICATION is set before VuidManager.init, so getApplication returns the app even
            // if init fails.
            APPLICATION = app
            VuidManager.init(
                application = app,
                appId = mAppId,
                pkgName = mPackageName,
                initHttpRequestor = mInit
            )
        }
    }
}
