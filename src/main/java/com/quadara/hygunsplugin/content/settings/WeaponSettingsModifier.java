/*
 * Describes one change to a gun's settings: values to set, plus per numeric field a list of
 * operations to run on the current value. fromJson reads both parts from the same JSON object:
 * GunSettings.fromJson supplies the set part, and each NumericField parses the string at its path
 * into an operation. The static apply runs the base settings through GunSettingsMerger. Then, for
 * each modifier in list order, it merges that modifier's set values and runs its operations field
 * by field. NumericField binds each path to a getter and a setter, and the ensure helpers create
 * missing sections before a write.
 */
package com.quadara.hygunsplugin.content.settings;

import com.dalvania.core.support.math.NumericOperations;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nullable;

public final class WeaponSettingsModifier {
    private final GunSettings setSettings;
    /**
     * Insertion order decides the order in which apply changes fields; fromJson fills it in
     * NumericField declaration order.
     */
    private final LinkedHashMap<NumericField, List<NumericOperations.Operation>> numericOperations;

    public WeaponSettingsModifier() {
        this(new GunSettings(), Map.of());
    }

    /**
     * Drops entries with a null key or a null or empty list. Each list is copied with List.copyOf,
     * which gives an unmodifiable list and rejects null elements. A null setSettings becomes an
     * empty GunSettings.
     */
    private WeaponSettingsModifier(GunSettings setSettings, Map<NumericField, List<NumericOperations.Operation>> numericOperations) {
        this.setSettings = setSettings != null ? setSettings : new GunSettings();
        this.numericOperations = new LinkedHashMap<>();
        if (numericOperations != null) {
            for (Map.Entry<NumericField, List<NumericOperations.Operation>> entry : numericOperations.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    this.numericOperations.put(entry.getKey(), List.copyOf(entry.getValue()));
                }
            }
        }
    }

    public static WeaponSettingsModifier fromJson(@Nullable JsonObject object) {
        if (object == null) {
            return new WeaponSettingsModifier();
        }
        GunSettings setSettings = GunSettings.fromJson(object);
        LinkedHashMap<NumericField, List<NumericOperations.Operation>> operations = new LinkedHashMap<>();
        // Each field has one path, so every stored list ends up holding exactly one operation.
        for (NumericField field : NumericField.values()) {
            NumericOperations.Operation operation = readOperation(object, field.path());
            if (operation != null) {
                operations.computeIfAbsent(field, ignored -> new ArrayList<>()).add(operation);
            }
        }
        return new WeaponSettingsModifier(setSettings, operations);
    }

    @Nullable
    private static NumericOperations.Operation readOperation(@Nullable JsonObject root, String... path) {
        JsonElement element = readElement(root, path);
        // Only a JSON string at the path is parsed; a number, object or missing value gives no
        // operation for that field.
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            return null;
        }
        return NumericOperations.Operation.parse(element.getAsString());
    }

    @Nullable
    private static JsonElement readElement(@Nullable JsonObject root, String... path) {
        JsonObject current = root;
        for (int i = 0; i < path.length; i++) {
            if (current == null) {
                return null;
            }
            JsonElement element = current.get(path[i]);
            if (i == path.length - 1) {
                return element;
            }
            if (element == null || !element.isJsonObject()) {
                return null;
            }
            current = element.getAsJsonObject();
        }
        return null;
    }

    public static GunSettings apply(@Nullable GunSettings baseSettings, List<WeaponSettingsModifier> modifiers) {
        // The base goes through the merger even when there are no modifiers, so callers with
        // nothing to apply still get the merger's result.
        GunSettings current = GunSettingsMerger.merge(null, baseSettings);
        if (modifiers == null || modifiers.isEmpty()) {
            return current;
        }
        for (WeaponSettingsModifier modifier : modifiers) {
            // Null modifiers and ones with nothing to set or change are skipped.
            if (modifier == null || !modifier.hasAnyValue()) {
                continue;
            }
            // Set values are merged before the same modifier's numeric operations run, so those
            // operations act on the merged values; each later modifier builds on the result of the
            // earlier ones.
            current = GunSettingsMerger.merge(modifier.setSettings(), current);
            for (Map.Entry<NumericField, List<NumericOperations.Operation>> entry : modifier.numericOperations.entrySet()) {
                entry.getKey().apply(current, entry.getValue());
            }
        }
        return current;
    }

    public GunSettings setSettings() {
        return setSettings;
    }

    public Map<NumericField, List<NumericOperations.Operation>> numericOperations() {
        // Map.copyOf gives an unmodifiable map with unspecified iteration order, so callers must
        // not rely on field order here; apply reads the ordered field directly.
        return Map.copyOf(numericOperations);
    }

    public boolean hasAnyValue() {
        return setSettings.hasAnyValue() || !numericOperations.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WeaponSettingsModifier other)) {
            return false;
        }
        return Objects.equals(setSettings, other.setSettings)
                && Objects.equals(numericOperations, other.numericOperations);
    }

    @Override
    public int hashCode() {
        return Objects.hash(setSettings, numericOperations);
    }

    /**
     * Each getter returns null when any section on the way is missing, while each setter creates
     * missing sections through the ensure helpers.
     */
    public enum NumericField {
        AMMO_CAPACITY(
                new String[]{"Ammo", "Capacity"},
                settings -> settings.ammo() != null ? settings.ammo().capacity() : null,
                (settings, value) -> ensureAmmo(settings).setCapacity(value.intValue())
        ),
        AMMO_RELOAD_AMOUNT(
                new String[]{"Ammo", "Reload", "Amount"},
                settings -> settings.ammo() != null && settings.ammo().reload() != null ? settings.ammo().reload().amount() : null,
                (settings, value) -> ensureReload(settings).setAmount(value.intValue())
        ),
        AMMO_RELOAD_TIME(
                new String[]{"Ammo", "Reload", "Time"},
                settings -> settings.ammo() != null && settings.ammo().reload() != null ? settings.ammo().reload().time() : null,
                (settings, value) -> ensureReload(settings).setTime(value)
        ),
        FIRE_COOLDOWN(
                new String[]{"Fire", "Cooldown"},
                settings -> settings.fire() != null ? settings.fire().cooldown() : null,
                (settings, value) -> ensureFire(settings).setCooldown(value)
        ),
        PROJECTILE_SPREAD(
                new String[]{"Projectiles", "Spread"},
                settings -> settings.projectiles() != null ? settings.projectiles().spread() : null,
                (settings, value) -> ensureProjectiles(settings).setSpread(value)
        ),
        PROJECTILE_COUNT(
                new String[]{"Projectiles", "Count"},
                settings -> settings.projectiles() != null ? settings.projectiles().count() : null,
                (settings, value) -> ensureProjectiles(settings).setCount(value.intValue())
        ),
        PROJECTILE_DAMAGE(
                new String[]{"Projectiles", "Damage"},
                settings -> settings.projectiles() != null ? settings.projectiles().damage() : null,
                (settings, value) -> ensureProjectiles(settings).setDamage(value.intValue())
        ),
        AUTO_GUIDANCE_CONE(
                new String[]{"AutoGuidance", "ConeDegrees"},
                settings -> settings.autoGuidanceSettings() != null ? settings.autoGuidanceSettings().coneDegrees() : null,
                (settings, value) -> ensureAutoGuidance(settings).setConeDegrees(value)
        ),
        AUTO_GUIDANCE_MAX_DISTANCE(
                new String[]{"AutoGuidance", "MaxDistance"},
                settings -> settings.autoGuidanceSettings() != null ? settings.autoGuidanceSettings().maxDistance() : null,
                (settings, value) -> ensureAutoGuidance(settings).setMaxDistance(value)
        ),
        AUTO_GUIDANCE_TURN_RATE(
                new String[]{"AutoGuidance", "TurnRate"},
                settings -> settings.autoGuidanceSettings() != null ? settings.autoGuidanceSettings().turnRate() : null,
                (settings, value) -> ensureAutoGuidance(settings).setTurnRate(value)
        ),
        WALL_PENETRATION_BLOCKS(
                new String[]{"WallPenetration", "Blocks"},
                settings -> settings.wallPenetrationSettings() != null ? settings.wallPenetrationSettings().wallPenetrationBlocks() : null,
                (settings, value) -> ensureWallPenetration(settings).setWallPenetrationBlocks(value)
        ),
        WALL_PENETRATION_DAMAGE_REDUCTION(
                new String[]{"WallPenetration", "DamageReductionModifier"},
                settings -> settings.wallPenetrationSettings() != null ? settings.wallPenetrationSettings().damageReductionModifier() : null,
                (settings, value) -> ensureWallPenetration(settings).setDamageReductionModifier(value)
        ),
        WALL_PENETRATION_DAMAGE_DISTANCE(
                new String[]{"WallPenetration", "DamageReductionDistance"},
                settings -> settings.wallPenetrationSettings() != null ? settings.wallPenetrationSettings().damageReductionDistance() : null,
                (settings, value) -> ensureWallPenetration(settings).setDamageReductionDistance(value)
        );

        private final String[] path;
        private final Function<GunSettings, Number> getter;
        private final BiConsumer<GunSettings, Double> setter;

        NumericField(String[] path, Function<GunSettings, Number> getter, BiConsumer<GunSettings, Double> setter) {
            this.path = path;
            this.getter = getter;
            this.setter = setter;
        }

        String[] path() {
            return path;
        }

        /**
         * For example, AMMO_RELOAD_TIME gives "server.hyguns.tooltip.modifier.ammo_reload_time".
         */
        public String displayKey() {
            return "server.hyguns.tooltip.modifier." + name().toLowerCase(Locale.ROOT);
        }

        /**
         * Folds the operations left to right over the field's current value, then writes back only
         * when a result exists.
         */
        void apply(GunSettings settings, List<NumericOperations.Operation> operations) {
            if (settings == null || operations == null || operations.isEmpty()) {
                return;
            }
            Number current = getter.apply(settings);
            Double value = current != null ? current.doubleValue() : null;
            for (NumericOperations.Operation operation : operations) {
                // Without a current value only SET can produce one
                if (operation == null || (value == null && operation.operator() != NumericOperations.Operator.SET)) {
                    continue;
                }
                // A missing current value counts as 0 only for a SET. After that the value is
                // non-null, and later operations of any operator build on it.
                value = operation.apply(value != null ? value : 0D);
            }
            // NaN and infinite results are discarded and leave the field unchanged. Negatives are
            // clamped, so a result of -5 stores 0. Integer fields pass through intValue, so 2.7
            // becomes 2. If value stayed null, no setter runs and no empty section is created.
            if (value != null && Double.isFinite(value)) {
                setter.accept(settings, Math.max(0D, value));
            }
        }
    }

    /**
     * Returns the existing ammo section, or creates, attaches and returns a new one, so a setter
     * always has a target.
     */
    private static WeaponAmmoSettings ensureAmmo(GunSettings settings) {
        WeaponAmmoSettings ammo = settings.ammo();
        if (ammo == null) {
            ammo = new WeaponAmmoSettings();
            settings.setAmmo(ammo);
        }
        return ammo;
    }

    /**
     * Creates the ammo section too when it is missing, since reload settings are held inside it.
     */
    private static WeaponReloadSettings ensureReload(GunSettings settings) {
        WeaponAmmoSettings ammo = ensureAmmo(settings);
        WeaponReloadSettings reload = ammo.reload();
        if (reload == null) {
            reload = new WeaponReloadSettings();
            ammo.setReload(reload);
        }
        return reload;
    }

    /**
     * Same create-if-missing pattern as ensureAmmo, applied to the fire section.
     */
    private static WeaponFireSettings ensureFire(GunSettings settings) {
        WeaponFireSettings fire = settings.fire();
        if (fire == null) {
            fire = new WeaponFireSettings();
            settings.setFire(fire);
        }
        return fire;
    }

    private static WeaponProjectileSettings ensureProjectiles(GunSettings settings) {
        WeaponProjectileSettings projectiles = settings.projectiles();
        if (projectiles == null) {
            projectiles = new WeaponProjectileSettings();
            settings.setProjectiles(projectiles);
        }
        return projectiles;
    }

    private static AutoGuidanceSettings ensureAutoGuidance(GunSettings settings) {
        AutoGuidanceSettings autoGuidance = settings.autoGuidanceSettings();
        if (autoGuidance == null) {
            autoGuidance = new AutoGuidanceSettings();
            settings.setAutoGuidanceSettings(autoGuidance);
        }
        return autoGuidance;
    }

    private static WallPenetrationSettings ensureWallPenetration(GunSettings settings) {
        WallPenetrationSettings wallPenetration = settings.wallPenetrationSettings();
        if (wallPenetration == null) {
            wallPenetration = new WallPenetrationSettings();
            settings.setWallPenetrationSettings(wallPenetration);
        }
        return wallPenetration;
    }
}
