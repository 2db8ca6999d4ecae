// Stand-in for the Hytale server API (not the real server): root-interaction cooldowns of one entity, counted in world time.
package com.hypixel.hytale.server.core.modules.interaction.interaction;

import javax.annotation.Nullable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CooldownHandler {
    private final Map<String, Cooldown> cooldowns = new ConcurrentHashMap<>();
    private volatile double now;

    /** Null when the id has no running cooldown. */
    @Nullable
    public Cooldown getCooldown(String id) {
        Cooldown cooldown = cooldowns.get(id);
        return cooldown != null && cooldown.readyAt > now ? cooldown : null;
    }

    public void startCooldown(String id, float seconds) {
        if (seconds > 0) {
            cooldowns.computeIfAbsent(id, k -> new Cooldown(seconds)).readyAt = now + seconds;
        }
    }

    public void tick(float dt) {
        now += dt;
    }

    public final class Cooldown {
        private final float seconds;
        private volatile double readyAt;

        private Cooldown(float seconds) {
            this.seconds = seconds;
        }

        /** True while cooling down; otherwise, when restart is set, the cooldown starts again. */
        public boolean hasCooldown(boolean restart) {
            if (readyAt > now) {
                return true;
            }
            if (restart) {
                readyAt = now + seconds;
            }
            return false;
        }
    }
}
