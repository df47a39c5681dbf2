// Stand-in for the Play services advertising-id service, a device service that can't be had here:
// a Binder that answers transaction 1 with the id and 2 with the limit flag, in the service's
// interface-token format, registered with Robolectric for the service's bind intent.
package standin

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Parcel
import org.robolectric.Shadows.shadowOf

class AdIdService(private val adId: String, private val limited: Boolean = false) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 1 && code != 2) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESCRIPTOR)
        reply?.writeNoException()
        if (code == 1) reply?.writeString(adId) else reply?.writeInt(if (limited) 1 else 0)
        return true
    }

    /** Installs the Play store and answers the service's bind intent with this binder. */
    fun register(app: Application) = apply {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        val intent = Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms")
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName("com.google.android.gms", "AdvertisingIdService"), this
        )
    }

    companion object {
        const val DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService"
    }
}
