package com.vallenex.android.utils;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/** The login's stored state and the avatars of profiles. */
public final class LoginUtils {

    /** avatar id ("00", "01"…) → drawable of the avatar, of the selected avatar, of the profile menu */
    public static final Map<String, Integer> AVATARS = new LinkedHashMap<>();
    public static final Map<String, Integer> AVATARS_SELECTED = new LinkedHashMap<>();
    public static final Map<String, Integer> AVATARS_PROFILE = new LinkedHashMap<>();

    private static final int MAX_AVATARS = 100;

    private LoginUtils() {
    }

    /**
     * Finds the avatar drawables of the app: log_in_avatar_NN, with optional _selected and
     * _profile variants (the plain one stands in for a missing variant).
     */
    public static void populateAvatarMaps(Context context) {
        AVATARS.clear();
        AVATARS_SELECTED.clear();
        AVATARS_PROFILE.clear();
        String pkg = context.getPackageName();
        for (int i = 0; i < MAX_AVATARS; i++) {
            String id = String.format(java.util.Locale.ROOT, "%02d", i);
            int plain = context.getResources().getIdentifier("log_in_avatar_" + id, "drawable", pkg);
            if (plain == 0) {
                continue;
            }
            int selected = context.getResources().getIdentifier("log_in_avatar_" + id + "_selected", "drawable", pkg);
            int profile = context.getResources().getIdentifier("log_in_avatar_" + id + "_profile", "drawable", pkg);
            AVATARS.put(id, plain);
            AVATARS_SELECTED.put(id, selected != 0 ? selected : plain);
            AVATARS_PROFILE.put(id, profile != 0 ? profile : plain);
        }
    }

    /** The drawable of the avatar in the map, the first avatar's for an unknown id, 0 when none. */
    public static int getImageResource(String avatarId, Map<String, Integer> avatars) {
        Integer res = avatarId == null ? null : avatars.get(avatarId);
        if (res == null && !avatars.isEmpty()) {
            res = avatars.values().iterator().next();
        }
        return res == null ? 0 : res;
    }
}
