package app.vuid.prefs;

import org.jetbrains.annotations.Nullable;

public final class VuidInfo {
    @Nullable
    public final String adId;

    /**
     * The limit-ad-tracking flag is accepted but not stored; only the ad id is kept.
     */
    public VuidInfo(@Nullable String adId, boolean limitAdTracking) {
        this.adId = adId;
    }

}
