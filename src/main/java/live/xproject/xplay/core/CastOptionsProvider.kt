/*
 * Supplies the Cast framework's options, fixing the receiver application ID and adding no extra
 * session providers.
 */
package live.xproject.xplay.core

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/**
 * Provides Google Cast options, using the Default Media Receiver (CC1AD845).
 */
class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions =
        CastOptions.Builder()
            .setReceiverApplicationId("CC1AD845")
            .build()

    /**
     * Returning null adds no session providers beyond the Cast default.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
