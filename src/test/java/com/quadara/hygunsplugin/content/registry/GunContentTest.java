/*
 * Writes pack files and a jar into a JUnit temp directory, loads them through ContentRegistries,
 * GunRegistry and the other registries, then checks lookups and refresh events. It also checks how
 * the type and combat state registries treat case and spacing, how state variant ids resolve, and
 * that broken files are skipped. Further tests cover GunSettings.fromJson,
 * GunSettingsMerger.merge, WeaponSettingsModifier.apply and the AmmoRegistry rules without any
 * files. The registries and the bus are static, so each test loads what it needs before asserting.
 * EVENTS is cleared before the loads whose events are checked.
 */
package com.quadara.hygunsplugin.content.registry;

import com.dalvania.core.content.registry.ItemStateIdResolver;
import com.dalvania.core.events.Event;
import com.dalvania.core.events.EventBus;
import com.dalvania.core.events.EventPhase;
import com.dalvania.core.events.EventPriority;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.quadara.hygunsplugin.content.ammo.AmmoContentApi;
import com.quadara.hygunsplugin.content.ammo.AmmoDefinition;
import com.quadara.hygunsplugin.content.ammo.AmmoSettings;
import com.quadara.hygunsplugin.content.settings.GunSettings;
import com.quadara.hygunsplugin.content.settings.GunSettingsMerger;
import com.quadara.hygunsplugin.content.settings.WeaponAmmoSettings;
import com.quadara.hygunsplugin.content.settings.WeaponSettingsModifier;
import com.quadara.hygunsplugin.content.weapon.WeaponContentApi;
import com.quadara.hygunsplugin.events.AttachmentRegistryRefreshedEvent;
import com.quadara.hygunsplugin.events.GunRegistryRefreshedEvent;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class GunContentTest {
    /**
     * Filled by the global bus listeners subscribed in listen, and shared across all tests of the
     * class.
     */
    private static final List<Event> EVENTS = new ArrayList<>();
    /**
     * Two slot types with a count of 1 each make the attachment capacity of 2 checked in
     * lookupsAnswerFromThePackFiles.
     */
    private static final String GUN = """
            {"HyGuns": {"GunSettings": {
              "Ammo": {"Capacity": 6, "Type": "Bullet", "Reload": {"Amount": 2, "Time": 1.5}},
              "Fire": {"Cooldown": 0.25},
              "Projectiles": {"Spread": 1.5, "Count": 1, "Damage": 10},
              "AttachmentsDefinition": {"Slots": {"Scope": {"Count": 1}, "Grip": {"Count": 1}}}}},
             "State": {"Scope": {}}}""";

    /**
     * JUnit gives each test method a new directory, so files written by one test do not reach
     * another.
     */
    @TempDir
    Path pack;

    @BeforeAll
    static void listen() {
        // Subscribed once per class. The bus is global, so these listeners stay subscribed for the
        // later tests too.
        EventBus.global().subscribe(GunRegistryRefreshedEvent.class, EventPhase.NOTIFICATION, EventPriority.NORMAL, "test", EVENTS::add);
        EventBus.global().subscribe(AttachmentRegistryRefreshedEvent.class, EventPhase.NOTIFICATION, EventPriority.NORMAL, "test", EVENTS::add);
    }

    private void write(String path, String json) throws Exception {
        // Paths are relative to the pack root, and missing parent directories are created.
        Path file = pack.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    private void writePack() throws Exception {
        write("Server/Item/Items/Guns/Test_Gun.json", GUN);
        write("Server/Item/Items/Test_Scope.json", """
                {"HyGuns": {"AttachmentSettings": {"Type": "Scope", "SettingsModifiers": {"Fire": {"Cooldown": "*1.2"}}}}}""");
        // Type is given as an array here; the lookup below reads "Grip" from it.
        write("Server/Item/Items/Test_Grip.json", """
                {"HyGuns": {"AttachmentSettings": {"Type": ["Grip"]}}}""");
        // The lowercase "bullet" still matches the gun's "Bullet", as the isCompatible check below
        // expects.
        write("Server/Item/Items/Test_Ammo.json", """
                {"HyGuns": {"AmmoSettings": {"Type": "bullet", "Icon": "Icons/Ammo.png", "Default": true,
                 "SettingsModifiers": {"Projectiles": {"Damage": "+2"}}}}}""");
        // This file has no Type field yet is found as "Scope", while Odd.json in
        // brokenFilesAndWrongTypedValuesAreSkipped is found under its Type "Laser". A single
        // ConflictsWith string becomes a one-element list.
        write("Server/HyGuns/AttachmentTypes/Scope.json", """
                {"Name": "server.hyguns.type.scope", "Accepts": ["Sight"], "ConflictsWith": "Laser", "MaxCount": 1}""");
        write("Server/HyGuns/CombatStates/Aiming.json", """
                {"Name": "Aiming", "SettingsModifiers": {"Projectiles": {"Spread": "*0.5"}}}""");
    }

    @Test
    void lookupsAnswerFromThePackFiles() throws Exception {
        writePack();
        EVENTS.clear();
        // true loads with reason INITIAL_LOAD; the false at the end of this test gives
        // ASSET_RELOAD.
        ContentRegistries.loadAll(pack, true);

        GunSettings gun = GunRegistry.getSettings("Test_Gun");
        assertNotNull(gun);
        assertSame(gun, WeaponContentApi.getSettings("Test_Gun"));
        assertEquals(6, gun.ammo().capacity());
        assertEquals("Bullet", gun.ammo().type());
        assertEquals(2, gun.ammo().reload().amount());
        assertEquals(1.5, gun.ammo().reload().time());
        assertEquals(0.25, gun.fire().cooldown());
        assertEquals(10, gun.projectiles().damage());
        assertEquals(1.5, gun.projectiles().spread());
        assertEquals(2, gun.attachments().capacity());
        // An attachment item has no gun settings, and a null id gives null.
        assertNull(GunRegistry.getSettings("Test_Scope"));
        assertNull(GunRegistry.getSettings((String) null));

        assertTrue(AttachmentRegistry.isAttachment("Test_Scope"));
        assertEquals("Grip", AttachmentRegistry.getAttachment("Test_Grip").settings().type());
        assertTrue(AttachmentRegistry.getAttachment("Test_Scope").settings().settingsModifiers().hasAnyValue());
        assertFalse(AttachmentRegistry.isAttachment("Test_Gun"));

        // Type lookup trims and ignores case. "*" gives null, and so does "Grip", which no type
        // file defines even though Test_Grip uses it.
        assertEquals("Scope", AttachmentTypeRegistry.get(" scope ").type());
        assertEquals(List.of("Sight"), AttachmentTypeRegistry.get("SCOPE").accepts());
        assertEquals(List.of("Laser"), AttachmentTypeRegistry.get("Scope").conflictsWith());
        assertEquals(1, AttachmentTypeRegistry.get("Scope").maxCount());
        assertNull(AttachmentTypeRegistry.get("*"));
        assertNull(AttachmentTypeRegistry.get(null));
        assertNull(AttachmentTypeRegistry.get("Grip"));

        AmmoDefinition ammo = AmmoContentApi.getAmmo("Test_Ammo");
        assertEquals("Icons/Ammo.png", ammo.settings().icon());
        assertTrue(ammo.settings().isDefault());
        assertTrue(ammo.settings().settingsModifiers().hasAnyValue());
        // Bullet against bullet: type matching ignores case.
        assertTrue(AmmoRegistry.isCompatible(gun.ammo(), ammo));

        assertEquals("Aiming", CombatStateRegistry.get(" AIMING ").id());
        assertTrue(CombatStateRegistry.get("aiming").settingsModifiers().hasAnyValue());

        GunRegistryRefreshedEvent gunEvent = (GunRegistryRefreshedEvent) EVENTS.stream().filter(GunRegistryRefreshedEvent.class::isInstance).findFirst().orElseThrow();
        assertEquals(GunRegistryRefreshedEvent.Reason.INITIAL_LOAD, gunEvent.reason());
        // Only Test_Gun is a gun in this pack, so the event's map holds exactly that entry.
        assertEquals(Map.of("Test_Gun", gun), gunEvent.settings());
        AttachmentRegistryRefreshedEvent attachmentEvent = (AttachmentRegistryRefreshedEvent) EVENTS.stream().filter(AttachmentRegistryRefreshedEvent.class::isInstance).findFirst().orElseThrow();
        // Test_Scope and Test_Grip are the two attachment items.
        assertEquals(2, attachmentEvent.attachments().size());
        assertTrue(attachmentEvent.attachmentTypes().containsKey("Scope"));

        EVENTS.clear();
        ContentRegistries.loadAll(pack, false);
        assertTrue(EVENTS.stream().anyMatch(e -> e instanceof GunRegistryRefreshedEvent g && g.reason() == GunRegistryRefreshedEvent.Reason.ASSET_RELOAD));
    }

    @Test
    void stateVariantIdAnswersLikeItsGun() throws Exception {
        writePack();
        // Loading GunRegistry alone is enough for these gun lookups.
        GunRegistry.load(pack, GunRegistryRefreshedEvent.Reason.INITIAL_LOAD);
        GunSettings gun = GunRegistry.getSettings("Test_Gun");
        // The variant id, as a string or on a stack, resolves to the same settings instance as the
        // base gun.
        assertSame(gun, GunRegistry.getSettings("*Test_Gun_State_Scope"));
        assertSame(gun, WeaponContentApi.getSettings("*Test_Gun_State_Scope"));
        assertSame(gun, GunRegistry.getSettings(new ItemStack("*Test_Gun_State_Scope", 1, 0, 0, null)));
        // The stack's own id, "Other", is not a gun; the remembered original id is what finds
        // Test_Gun.
        ItemStack remembered = ItemStateIdResolver.rememberOriginalItemId(new ItemStack("Other", 1, 0, 0, null), "Test_Gun");
        assertSame(gun, GunRegistry.getSettings(remembered));
        assertNull(GunRegistry.getSettings((ItemStack) null));
    }

    @Test
    void brokenFilesAndWrongTypedValuesAreSkipped() throws Exception {
        writePack();
        // Cut-off JSON, a top-level array, wrong-typed values, and an unparsable combat state file
        // are added next to the good pack.
        write("Server/Item/Items/Broken.json", "{ \"HyGuns\": ");
        write("Server/Item/Items/Array.json", "[1, 2]");
        write("Server/Item/Items/Odd_Gun.json", """
                {"HyGuns": {"GunSettings": {"Ammo": {"Capacity": "six", "Reload": 3}, "Fire": {"Cooldown": true},
                 "Projectiles": {"Count": 1.5, "Damage": 4}}}}""");
        write("Server/HyGuns/AttachmentTypes/Odd.json", "{\"Type\": \"Laser\", \"MaxCount\": \"x\", \"Accepts\": [1, \"Sight\", {}]}");
        write("Server/HyGuns/CombatStates/Broken.json", "{");

        // The broken files do not stop the load, and Test_Gun from the good files is still found.
        assertDoesNotThrow(() -> ContentRegistries.loadAll(pack, true));
        assertNotNull(GunRegistry.getSettings("Test_Gun"));
        GunSettings odd = GunRegistry.getSettings("Odd_Gun");
        // Ammo has only a string capacity and a number where an object is expected, so no value
        // survives and the whole section is null. The same happens to Fire with its boolean
        // cooldown.
        assertNull(odd.ammo());
        assertNull(odd.fire());
        // Count 1.5 is not an integer and is dropped, while Damage 4 in the same section is kept.
        assertNull(odd.projectiles().count());
        assertEquals(4, odd.projectiles().damage());
        assertNull(GunRegistry.getSettings("Broken"));
        // MaxCount "x" is dropped, and Accepts keeps only its string element.
        assertNull(AttachmentTypeRegistry.get("Laser").maxCount());
        assertEquals(List.of("Sight"), AttachmentTypeRegistry.get("Laser").accepts());
        assertNotNull(CombatStateRegistry.get("aiming"));
        // The unparsable file adds nothing, while Aiming from the good file still loads.
        assertNull(CombatStateRegistry.get("broken"));
    }

    @Test
    void pluginJarIsReadWithItsResourcesPrefix() throws Exception {
        Path jar = pack.resolve("plugin.jar");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
            // Entries inside a jar sit under a resources/ prefix ahead of the usual Server/ path.
            out.putNextEntry(new ZipEntry("resources/Server/Item/Items/Jar_Gun.json"));
            out.write(GUN.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        GunRegistry.load(jar, GunRegistryRefreshedEvent.Reason.INITIAL_LOAD);
        assertEquals(6, GunRegistry.getSettings("Jar_Gun").ammo().capacity());
    }

    @Test
    void mergeIsAFreshDeepCopyAndOverrideWinsFieldByField() {
        GunSettings base = GunSettings.fromJson(json(GUN).getAsJsonObject("HyGuns").getAsJsonObject("GunSettings"));
        GunSettings overlay = GunSettings.fromJson(json("{\"Ammo\": {\"Reload\": {\"Time\": 3}}, \"Fire\": {\"Cooldown\": 1}}"));

        // With merge(overlay, base), overlay values win: time 3 and cooldown 1. Everything else
        // comes from base: amount 2, capacity 6, damage 10.
        GunSettings merged = GunSettingsMerger.merge(overlay, base);
        assertEquals(3.0, merged.ammo().reload().time());
        assertEquals(2, merged.ammo().reload().amount());
        assertEquals(6, merged.ammo().capacity());
        assertEquals(1.0, merged.fire().cooldown());
        assertEquals(10, merged.projectiles().damage());
        // The attachments object here is the base's own instance, not a copy.
        assertSame(base.attachments(), merged.attachments());

        // A null overlay yields a copy that is equal to base but has separate nested objects, so
        // the mutations below leave base as it was.
        GunSettings copy = GunSettingsMerger.merge(null, base);
        assertEquals(base, copy);
        assertEquals(base.hashCode(), copy.hashCode());
        assertNotSame(base.ammo(), copy.ammo());
        assertNotSame(base.ammo().reload(), copy.ammo().reload());
        copy.ammo().reload().setAmount(9);
        copy.projectiles().setDamage(99);
        assertEquals(2, base.ammo().reload().amount());
        assertEquals(10, base.projectiles().damage());
        // Two nulls give null, and settings merged onto a null base equal an empty GunSettings.
        assertNull(GunSettingsMerger.merge(null, null));
        assertEquals(new GunSettings(), GunSettingsMerger.merge(new GunSettings(), null));

        WeaponSettingsModifier scope = WeaponSettingsModifier.fromJson(json("{\"Fire\": {\"Cooldown\": \"*2\"}}"));
        // "*2" on cooldown gives 0.25 × 2 = 0.5 in a new result, while base keeps 0.25.
        assertEquals(0.5, WeaponSettingsModifier.apply(base, List.of(scope)).fire().cooldown());
        assertEquals(0.25, base.fire().cooldown());
    }

    @Test
    void fromJsonTreatsAnOperationStringAsNoValue() {
        // GunSettings.fromJson ignores operation strings, leaving no value and a result equal to
        // an empty GunSettings. WeaponSettingsModifier.fromJson keeps the same string as a value.
        GunSettings operations = GunSettings.fromJson(json("{\"Fire\": {\"Cooldown\": \"*1.2\"}, \"Ammo\": {\"Capacity\": \"=5\"}}"));
        assertFalse(operations.hasAnyValue());
        assertNull(operations.fire());
        assertEquals(new GunSettings(), operations);
        assertFalse(new GunSettings().hasAnyValue());
        assertTrue(GunSettings.fromJson(json("{\"Fire\": {\"Cooldown\": 1.2}}")).hasAnyValue());
        assertTrue(WeaponSettingsModifier.fromJson(json("{\"Fire\": {\"Cooldown\": \"*1.2\"}}")).hasAnyValue());
    }

    @Test
    void ammoCompatibilityAndDefaultPick() {
        AmmoDefinition pistol = new AmmoDefinition("Ammo_Pistol", new AmmoSettings("Bullet", null, false, null));
        AmmoDefinition shell = new AmmoDefinition("Ammo_Shell", new AmmoSettings("Shell", null, true, null));
        WeaponAmmoSettings byType = new WeaponAmmoSettings();
        byType.setType("BULLET");
        WeaponAmmoSettings byItem = new WeaponAmmoSettings();
        byItem.setItemId("Ammo_Shell");

        // Null ammo never fits. A type rule ignores case, an item id rule accepts only that item,
        // and settings with neither rule, or null settings, accept any ammo.
        assertFalse(AmmoRegistry.isCompatible(byType, null));
        assertTrue(AmmoRegistry.isCompatible(byType, pistol));
        assertFalse(AmmoRegistry.isCompatible(byType, shell));
        assertTrue(AmmoRegistry.isCompatible(byItem, shell));
        assertFalse(AmmoRegistry.isCompatible(byItem, pistol));
        assertTrue(AmmoRegistry.isCompatible(new WeaponAmmoSettings(), pistol));
        assertTrue(AmmoRegistry.isCompatible(null, shell));

        // Shell is flagged as default and is picked even though it is inserted second. A map with
        // only pistol, which is not flagged, still yields it, and an empty map gives null.
        Map<String, AmmoDefinition> both = new LinkedHashMap<>(Map.of("Ammo_Pistol", pistol));
        both.put("Ammo_Shell", shell);
        assertEquals("Ammo_Shell", AmmoRegistry.resolveDefaultAmmoItemId(both));
        assertEquals("Ammo_Pistol", AmmoRegistry.resolveDefaultAmmoItemId(Map.of("Ammo_Pistol", pistol)));
        assertNull(AmmoRegistry.resolveDefaultAmmoItemId(Map.of()));
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
