/*
 * Reads the advertising id and its tracking flag by binding to the advertising-id service and
 * making two raw Binder transactions, then stores the result in cachedInfo. fetchAdId does the
 * work and throws on failure. fetchAdIdQuietly logs instead of throwing, and fetchAsync runs that
 * quiet form on a TaskExecutor worker, which keeps it off the main thread.
 */
package app.vuid.prefs

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Parcel
import app.util.Logger
import app.util.TaskExecutor
import java.io.IOException

/**
 * This caching class fetches the advertising ID info and gets the Vuid info.
 */
object AdIdFetcher {


    /**
     * Volatile so a value written on a worker thread is seen by readers such as VuidUrls.gaid; it
     * is replaced only after a full successful fetch, so a failed call keeps the old value.
     */
    @Volatile
    @JvmField
    var cachedInfo: VuidInfo? = null

    fun fetchAdIdQuietly(context: Context?) {
        try {
            fetchAdId(context)
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    fun fetchAsync(context: Context?) {
        // If no executor instance exists, the safe call skips the fetch silently.
        TaskExecutor.Holder.INSTANCE?.execute {
            fetchAdIdQuietly(context)
        }
    }

    @Throws(Exception::class)
    fun fetchAdId(context: Context?) {
        // bindService delivers the binder on the main thread, so waiting for it there would block.
        val offMainThread: Boolean = Looper.myLooper() != Looper.getMainLooper()
        if (!offMainThread) {
            throw IllegalStateException("Cannot be called from the main thread")
        }
        try {
            // getPackageInfo throws if the package is not installed, which stops the fetch before
            // binding; a null context skips this check and fails at bindService.
            val packageManager: PackageManager? = context?.packageManager
            packageManager?.getPackageInfo("com.android.vending", 0)
        } catch (e: Exception) {
            throw e
        }
        val connection = BinderWaiter()
        val intent = Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms")

        if (context == null || !context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
            throw IOException("Google Play connection failed")
        val info = try {
            val adInterface = connection.binder
            //getAdvertisingId
            var adId : String?
            var data=Parcel.obtain()
            var reply=Parcel.obtain()
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                adInterface?.transact(1, data, reply, 0)
                reply?.readException()
                adId = reply?.readString()
            } finally {
                reply?.recycle()
                data.recycle()
            }
            //isLimitAdTrackingEnabled
            var adEnable ="0"
            data=Parcel.obtain()
            reply=Parcel.obtain()
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                data.writeInt(1)
                adInterface?.transact(2, data, reply, 0)
                reply.readException()
               adEnable = reply.readInt().toString()
            } finally {
                reply?.recycle()
                data.recycle()
            }
            VuidInfo(adId, adEnable != "0")
        } finally {
            // Unbinding in finally releases the connection even when a transaction throws.
            context.unbindService(connection)
        }
        cachedInfo = info
    }

}
