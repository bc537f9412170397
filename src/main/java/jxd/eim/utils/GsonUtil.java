package jxd.eim.utils;

import com.google.gson.Gson;

/**
 * The one Gson the app shares.
 */
public class GsonUtil {
    /**
     * Gson is thread-safe, so one instance serves every caller.
     */
    private static final Gson GSON = new Gson();

    public static Gson getInstance() {
        return GSON;
    }
}
