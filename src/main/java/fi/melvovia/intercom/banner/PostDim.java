package fi.melvovia.intercom.banner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.key.Key;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Puts a {@code dim_N} post-effect on each viewer, keeping whatever other effects the player
 * already had.
 */
public final class PostDim {

    /**
     * Holds only levels above 0 that this class has set.
     */
    private final Map<UUID, Integer> levels = new HashMap<>();

    /** The post-effect key for one dim level. */
    static Key key(int level) {
        return Key.key("intercom", "dim_" + level);
    }

    /** 0 removes the dim. */
    public void set(Player player, int level) {
        int old = levels.getOrDefault(player.getUniqueId(), 0);
        // Returns early so the effect list is not resent every tick when the level is unchanged.
        if (old == level) return;
        // Starts from the player's current effects so effects added elsewhere stay.
        List<Key> effects = new ArrayList<>(player.postEffects().values());
        if (old > 0) effects.remove(key(old));
        if (level > 0) { effects.add(key(level)); levels.put(player.getUniqueId(), level); }
        else levels.remove(player.getUniqueId());
        player.postEffects().set(effects);
    }

    /**
     * Drops the record without touching the player.
     */
    public void forget(UUID player) {
        levels.remove(player);
    }

    /** Takes off every dim this class put on, without touching other effects. */
    public void clearAll() {
        // Iterates over a copy because set(player, 0) removes entries from levels.
        for (UUID id : List.copyOf(levels.keySet())) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) set(player, 0);
        }
        // Also drops entries for players who are offline.
        levels.clear();
    }
}
