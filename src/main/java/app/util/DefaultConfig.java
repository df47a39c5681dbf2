package app.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DefaultConfig {
    @NotNull
    public static final DefaultConfig instance = new DefaultConfig();
    /**
     * The cached timezone; starts as an empty string but is nullable, so readers must handle null.
     */
    @Nullable
    public static String timezone = "";
}
