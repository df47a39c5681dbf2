package app.vuid.prefs;

import org.jetbrains.annotations.Nullable;

public final class VuidInfo {
    @Nullable
    public final String vuid;

    /**
     * The version2 flag is accepted but not stored; only the string is kept.
     */
    public VuidInfo(@Nullable String str, boolean version2) {
        this.vuid = str;
    }

}
