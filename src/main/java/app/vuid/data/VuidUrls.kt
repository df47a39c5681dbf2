/*
 * Holds the endpoint URLs for the virtual-user and mission services, all built from one base URL
 * chosen by VuidManager.Test, plus an accessor for the cached advertising id.
 */
package app.vuid.data

import app.vuid.VuidManager
import app.vuid.prefs.AdIdFetcher

object VuidUrls {
    @JvmField
    var baseUrl: String = if (VuidManager.Test) {
        "http://api.test.apphub.example/"
    } else {
        "https://api.apphub.example/"
    }

    /**
     * These strings are built once when the object initialises, so reassigning baseUrl later
     * leaves them unchanged.
     */
    @JvmField
    var federatedLoginUrl = "${baseUrl}apphub/member/v1/consumer-not-login/virtualUser/cmd/federatedLogin"
    @JvmField
    var refreshTokenUrl = "${baseUrl}apphub/member/v1/consumer-not-login/virtualUser/cmd/refreshVuidToken"
    @JvmField
    var logoutUrl = "${baseUrl}apphub/member/v1/consumer/virtualUser/cmd/loginOut"

    @JvmField
    var gameTryingUrl = "${baseUrl}apphub/mission/v1/consumer-not-login/gametrying/cmd/gameTrying"
    @JvmField
    var actionFinishedUrl = "${baseUrl}apphub/mission/v1/consumer-not-login/missionaction/cmd/actionFinished"

    /**
     * Empty string until AdIdFetcher has cached info with an ad id.
     */
    val gaid get() = AdIdFetcher.cachedInfo?.adId ?: ""
}
