// Stand-in for Play Games' AchievementsClient (not the real library): the games server's unlocks
// are kept in memory per account, each with its unlock time.
package j0;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import D0.e_2;

public class c_2 {
    private static final Map<String, Map<String, Long>> unlocks = new HashMap<>();

    private final String account;

    c_2(String account) {
        this.account = account;
    }

    public e_2<b_2<k0.b_2>> b(boolean forceReload) {
        List<k0.a_2> achievements = new ArrayList<>();
        synchronized (unlocks) {
            for (Map.Entry<String, Long> e : unlocks.getOrDefault(account, Map.of()).entrySet()) {
                achievements.add(new k0.a_2(e.getKey(), 0, e.getValue()));
            }
        }
        return new e_2<>(new b_2<>(new k0.b_2(achievements)), null);
    }

    public void a(String id) {
        synchronized (unlocks) {
            unlocks.computeIfAbsent(account, k -> new LinkedHashMap<>()).putIfAbsent(id, System.currentTimeMillis());
        }
    }

    public e_2<Intent> d() {
        return new e_2<>(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"), null);
    }
}
