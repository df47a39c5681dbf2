package app.vuid

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.widget.Toast
import app.data.KeyConfig
import app.net.json.JsonHttpClient
import app.util.Logger
import app.util.TaskExecutor
import app.vuid.data.BeanCallback
import app.vuid.data.VuidUrls
import app.vuid.prefs.AdIdFetcher
import app.vuid.prefs.PrefsCache
import app.vuid.token.login.VTokenManager
import app.vuid.token.refresh.TokenRefresher
import com.cloud.tmc.vuid.data.BaseBean
import com.cloud.tmc.vuid.listener.IGetPageExposureInfoListener
import com.cloud.tmc.vuid.listener.IJumpLoginListener
import com.cloud.tmc.vuid.listener.INotifyTokenRefresh
import com.cloud.tmc.vuid.listener.IVTokenListener
import com.cloud.tmc.vuid.ui.activity.ActionActivity
import com.cloud.tmc.vuid.util.ThreadUtils
import com.cloud.tmc.vuid.util.getAppLanguage
import com.google.gson.reflect.TypeToken
import com.transsion.ga.AthenaAnalytics
import java.lang.reflect.Type
import kotlin.properties.Delegates

object VuidManager {
    // App id registered with Athena analytics
    private const val ATHENA_APP_ID = 0

    lateinit var APPLICATION: Application
    private var appId: String? = null
    var PACKAGE_NAME by Delegates.notNull<String>()

    var jumpLoginListener: IJumpLoginListener? = null

    // Tracks whether init() has been called
    var isInitialized = false
    var pageExposureListener: IGetPageExposureInfoListener? = null

    var pkgName: String? = null

    // Default debug global flag
    var debug = false

    val tokenRefresher: TokenRefresher = TokenRefresher()
    var vuidCache: String = ""
    var suid: String = ""
    var tokenRefreshListener: INotifyTokenRefresh? = null
    private var vTokenCachememory: String = ""

    var bindingUid: String? = null
    var secretKey: String? = null
    var hostLogined = false
    var countryCode: String? = null
    var schemaUrl: String? = null
    // Counter: retries of fetching the token, up to 3
    private var tokenRetryCount = 0

    // Counter: retries of posting trying data to the backend, up to 3
    private var trackInGameRetryCount = 0

    // Counter: retries of posting action data to the backend, up to 3
    private var trackActionRetryCount = 0

    // Concrete listener: fetch Token callback, retries the fetch or shows the error
    class ActionTokenListener(private val context: Context) : IVTokenListener {
        override fun onSuccess(vToken: String?, fromNetwork: Boolean) {
            tokenRefreshListener?.onSuccess()
        }

        override fun onFailure(code: Int, msg: String?) {
            // This counter is shared across listener instances, so attempts from earlier fetches
            // count toward the limit of 3 until openH5Page resets it.
            tokenRetryCount++
            if (tokenRetryCount < 3) {
                // Each retry builds a new ActionTokenListener via fetchVToken, which is how the
                // shared counter keeps advancing.
                fetchVToken(context)
            } else {
                // Toast needs a Looper thread, and the failure callback may arrive on any thread.
                ThreadUtils.runOnUiThread {
                    showTokenError(code, msg, context)
                }
            }
        }

        companion object {
            // Log the error and notify listener and UI
            private fun showTokenError(code: Int, msg: String?, context: Context) {
                Logger.error("$code $msg")
                tokenRefreshListener?.onError(code, msg)
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun getAppId(): String {
        // Null before init, or a null key, gives "".
        return appId ?: ""
    }

    val storage: PrefsCache
        get() = PrefsCache.getInstance()

    fun getVuid(): String {
        return if (vuidCache.isEmpty()) {
            // Uses the stored value when the in-memory copy is empty, so the result is "" if
            // nothing was ever stored.
            storage.getString("vtoken_vuid", "")
        } else {
            vuidCache
        }
    }
    var Test = false

    fun getH5Host(): String {
        // Test selects the test or production H5 host.
        return if (Test) {
            "http://h5.test.portal.example/"
        } else {
            "https://h5.portal.example/"
        }
    }

    fun init(
        application: Application, appId: String?, pkgName: String?, initHttpRequestor: Boolean
    ) {
        isInitialized = true
        this.APPLICATION = application
        // Starts in the background so the ad id is being fetched while the rest of setup runs.
        AdIdFetcher.fetchAsync(APPLICATION)
        // Validate: appId must be non-empty
        if (appId.isNullOrEmpty()) {
            // Posted to the UI thread because Toast needs a Looper. Initialization still continues
            // with the empty key.
            ThreadUtils.runOnUiThread { showAppIdError(application) }
        }
        this.appId = appId
        // Falls back to the host app's own package when none is given, e.g. null or "" gives
        // application.packageName.
        this.PACKAGE_NAME = if (pkgName.isNullOrEmpty()) application.packageName else pkgName

        if (initHttpRequestor) {
            Logger.enabled = Test
            val client = JsonHttpClient.Holder.INSTANCE
            client.acceptLanguage = getAppLanguage(APPLICATION)
            client.debugEnabled = Test
            KeyConfig.isTest = Test
        }

        // This runs after PACKAGE_NAME is set, because it is passed in here.
        AthenaAnalytics.init(APPLICATION, PACKAGE_NAME, ATHENA_APP_ID, this.Test, false)

        AthenaAnalytics.setTest(this.Test)

        AthenaAnalytics.setDebug(this.Test)
    }

    // Network callback for reporting trying data
    class TrackInGameCallback(
        private val actionAuthCode: String?,
        private val tryingSecond: Long?,
        private val tryStartTime: String?,
        private val thirdTryingActionCode: String?
    ) : BeanCallback<Any>() {
        /**
         * The anonymous TypeToken subclass keeps the generic BaseBean<Any> type, which would
         * otherwise be erased at runtime.
         */
        override fun getResponseType(): Type = object : TypeToken<BaseBean<Any>>() {}.type

        override fun handleSuccess(bean: BaseBean<Any>) {
            trackInGameRetryCount = 0
        }

        override fun handleError(fail: BaseBean<Any>) {
            // The counter lives in VuidManager, so it is shared by all trying reports, not just
            // this one; a success or a report given up resets it.
            trackInGameRetryCount++
            if (trackInGameRetryCount < 3) {
                // A retry resends the same arguments and a fresh access-token read from
                // getVToken().
                sendTrying(actionAuthCode, tryingSecond, tryStartTime, thirdTryingActionCode)
            } else {
                trackInGameRetryCount = 0
            }
        }
    }

    fun sendTrying(
        actionAuthCode: String?,
        tryingSecond: Long?,
        tryStartTime: String?,
        thirdTryingActionCode: String?
    ) {
        val params = mutableMapOf<String, Any>()
        // Null or empty values are left out of the body rather than sent as blank fields.
        actionAuthCode?.takeIf { it.isNotEmpty() }?.let {
            params["actionAuthCode"] = it
        }
        tryingSecond?.let {
            params["tryingSecond"] = it
        }
        tryStartTime?.takeIf { it.isNotEmpty() }?.let {
            params["tryStartTime"] = it
        }
        thirdTryingActionCode?.takeIf { it.isNotEmpty() }?.let {
            params["thirdTryingActionCode"] = it
        }

        val headers = mutableMapOf<String, String>(
            "access-token" to getVToken()
        )

        val client = JsonHttpClient.Holder.INSTANCE
        client.postJson(
            VuidUrls.gameTryingUrl,
            headers,
            null,
            params,
            TrackInGameCallback(actionAuthCode, tryingSecond, tryStartTime, thirdTryingActionCode)
        )
    }

    // Network callback for reporting action result
    class TrackActionCallback(
        private val actionAuthCode: String?,
        private val actionType: Int?,
        private val actionTime: String?,
        private val thirdActionCode: String?
    ) : BeanCallback<Any>() {
        override fun getResponseType(): Type = object : TypeToken<BaseBean<Any>>() {}.type

        override fun handleSuccess(bean: BaseBean<Any>) {
            trackActionRetryCount = 0
        }

        override fun handleError(fail: BaseBean<Any>) {
            // The counter lives in VuidManager, so it is shared by all action reports, not just
            // this one; a success or a report given up resets it.
            trackActionRetryCount++
            if (trackActionRetryCount < 3) {
                sendAction(actionAuthCode, actionType, actionTime, thirdActionCode)
            } else {
                trackActionRetryCount = 0
            }
        }
    }

    fun sendAction(
        actionAuthCode: String?,
        actionType: Int?,
        actionTime: String?,
        thirdActionCode: String?
    ) {
        val params = mutableMapOf<String, Any>()
        // Null or empty values are left out of the body rather than sent as blank fields.
        actionAuthCode?.takeIf { it.isNotEmpty() }?.let {
            params["actionAuthCode"] = it
        }
        actionType?.let {
            params["actionType"] = it
        }
        actionTime?.takeIf { it.isNotEmpty() }?.let {
            params["actionTime"] = it
        }
        thirdActionCode?.takeIf { it.isNotEmpty() }?.let {
            params["thirdActionCode"] = it
        }

        val headers = mutableMapOf<String, String>(
            "access-token" to getVToken()
        )

        val client = JsonHttpClient.Holder.INSTANCE
        client.postJson(
            VuidUrls.actionFinishedUrl,
            headers,
            null,
            params,
            TrackActionCallback(actionAuthCode, actionType, actionTime, thirdActionCode)
        )
    }

    fun getVToken(listener: IVTokenListener?) {
        val lastTime = storage.getLong("vTokenTime", 0L)
        val now = System.currentTimeMillis()
        // A stored token is reused for up to 5 hours
        val vToken = if (lastTime != 0L && now - lastTime < 5 * 60 * 60 * 1000L) {
            tokenRefresher.getToken()
        } else {
            null
        }
        // An expired or empty token triggers a refresh; a cached one goes straight to the listener
        // with fromNetwork = false.
        if (vToken.isNullOrEmpty()) {
            tokenRefresher.refresh(listener)
        } else {
            listener?.onSuccess(vToken, false)
        }
    }

    fun getVToken(): String {
        return if (vTokenCachememory.isEmpty()) {
            // This branch runs only when the memory copy is empty, so the default passed here is
            // "".
            storage.getString("vTokenInfo", vTokenCachememory)
        } else {
            vTokenCachememory
        }
    }

    fun setvTokenCachememory(token: String) {
        vTokenCachememory = token
    }

    // Show Toast and log error if appId is missing
    private fun showAppIdError(context: Context) {
        Toast.makeText(context, "Please set the appId", Toast.LENGTH_SHORT).show()
        Logger.error("Please set the appId")
    }

    // Open H5 page: fetch Token then launch ActionActivity
    fun openH5Page(context: Context, webUrl: String) {
        // The retry counter is shared by every ActionTokenListener, so it is reset here to give
        // each page open up to 3 fetch attempts.
        tokenRetryCount = 0
        if (!isInitialized) {
            Toast.makeText(context, "Please initialize first...", Toast.LENGTH_SHORT).show()
            Logger.error("Please initialize first...")
            return
        }
        // The fetch runs asynchronously; the page is launched right after, without waiting for the
        // token callback.
        fetchVToken(context)
        ThreadUtils.runOnUiThread {
            openWebPage(context, webUrl)
        }
    }

    // Request Token; on success/failure handled by ActionTokenListener
    fun fetchVToken(context: Context) {
        getVToken(ActionTokenListener(context))
    }

    // Launch ActionActivity with the given H5 URL (new task if context is not Activity)
    private fun openWebPage(context: Context, webUrl: String) {
        val intent = Intent(context, ActionActivity::class.java)
        intent.putExtra("web_url", webUrl)
        // A non-Activity context has no task to join, and startActivity requires
        // FLAG_ACTIVITY_NEW_TASK for it.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * Report trying data to the backend on a background task.
     *
     * @param actionAuthCode        Action authorization code
     * @param tryingSecond          Trying duration in seconds
     * @param tryStartTime          Trying start time
     * @param thirdTryingActionCode Third-party trying action code
     */
    fun postTrying(
        actionAuthCode: String?,
        tryingSecond: Long?,
        tryStartTime: String?,
        thirdTryingActionCode: String?
    ) {
        // If no executor instance is available, the report is silently skipped.
        TaskExecutor.Holder.INSTANCE?.execute {
            sendTrying(
                actionAuthCode,
                tryingSecond,
                tryStartTime,
                thirdTryingActionCode
            )
        }
    }

    /**
     * Report action data to the backend on a background task.
     *
     * @param actionAuthCode  Action authorization code
     * @param actionType      Action type
     * @param actionTime      Action time
     * @param thirdActionCode Third-party action code
     */
    fun postAction(
        actionAuthCode: String?, actionType: Int?, actionTime: String?, thirdActionCode: String?
    ) {
        // If no executor instance is available, the report is silently skipped.
        TaskExecutor.Holder.INSTANCE
            ?.execute { sendAction(actionAuthCode, actionType, actionTime, thirdActionCode) }
    }
}
