/*
 * Exercises generated-asset handling against a real in-memory AssetStore of a small Note asset.
 * One test drives a batch group through loading, stale removal, an unchanged reapply and a full
 * shutdown removal, checking the store, the returned cleanups and the group state's tracked ids
 * after each step. The other checks that an AssetGenerator removes only the ids its own refresh
 * returned, leaving an asset loaded under another pack in place.
 */
package com.dalvania.core.content.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvania.core.content.asset.events.GeneratedAssetsCleanedEvent;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.RawAsset;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class GeneratedAssetsTest {
    public static final class Note implements JsonAssetWithMap<String, Object> {
        /**
         * Only the "Value" key is decoded; the id is never read from JSON by this codec, and the
         * note helper sets it directly.
         */
        static final BuilderCodec<Note> CODEC = BuilderCodec.builder(Note.class, Note::new)
                .append(new KeyedCodec<>("Value", Codec.STRING), (n, v) -> n.value = v, n -> n.value).add()
                .build();
        String id;
        String value;

        public String getId() { return id; }
    }

    private final AssetStore<String, Note, Object> store = new AssetStore<>(Note.class, Note.CODEC, Note::getId);

    /**
     * Takes an even-length list of alternating ids and values and wraps each value in a one-field
     * JSON object; a LinkedHashMap keeps the order the ids were passed in.
     */
    private static Map<String, RawAsset<String>> notes(String... idValuePairs) {
        Map<String, RawAsset<String>> out = new LinkedHashMap<>();
        for (int i = 0; i < idValuePairs.length; i += 2) {
            out.put(idValuePairs[i], GeneratedJsonAssets.raw(idValuePairs[i], "{\"Value\":\"" + idValuePairs[i + 1] + "\"}"));
        }
        return out;
    }

    private GeneratedAssetRefreshResult apply(GeneratedAssetGroupState state, Map<String, RawAsset<String>> assets) {
        return GeneratedAssetBatch.create("test").jsonGroup("Note", store, state, assets, "load failed").apply();
    }

    private Set<String> storedIds() {
        return new TreeSet<>(store.getAssetMap().getAssetMap().keySet());
    }

    @Test
    void batchLoadsJsonRemovesStaleAndSkipsUnchanged() {
        GeneratedAssetGroupState state = GeneratedAssetGroupState.create();
        assertTrue(apply(state, notes("a", "1", "b", "1")).changed());
        assertEquals(Set.of("a", "b"), storedIds());

        // The group state remembers {a, b} from the first apply, so this set removes a as stale,
        // adds c and reloads b with value 2, and the first cleanup lists only a.
        GeneratedAssetRefreshResult second = apply(state, notes("b", "2", "c", "1"));
        assertTrue(second.hasRemovedAssets());
        assertEquals(Set.of("a"), second.cleanups().get(0).removedAssetIds());
        assertEquals(Set.of("b", "c"), storedIds());
        assertEquals("2", store.getAssetMap().getAsset("b").value);
        assertEquals(Set.of("b", "c"), state.trackedIds());

        // Reapplying identical ids and JSON is reported as no change.
        assertFalse(apply(state, notes("b", "2", "c", "1")).changed());

        // Removing everything reports both tracked ids as removed, leaves no active ids and
        // empties both the store and the state.
        GeneratedAssetRefreshResult removed = GeneratedAssetBatch.create("test")
                .jsonGroup("Note", store, state, notes("b", "2", "c", "1"), "load failed")
                .removeAll(GeneratedAssetsCleanedEvent.Reason.SHUTDOWN);
        assertTrue(removed.hasRemovedAssets());
        assertEquals(Set.of("b", "c"), removed.cleanups().get(0).removedAssetIds());
        assertEquals(Set.of(), removed.cleanups().get(0).activeAssetIds());
        assertEquals(Set.of(), storedIds());
        assertEquals(Set.of(), state.trackedIds());
    }

    @Test
    void generatorTracksOnlyItsOwnIds() {
        // Loaded under a different pack and never returned by refreshAssets, so the generator must
        // not track or remove it.
        store.loadAssets("other", List.of(note("foreign")));
        Set<String> wanted = new TreeSet<>(Set.of("x", "y"));
        AssetGenerator<Note> generator = new AssetGenerator<>() {
            protected AssetStore<String, Note, ?> assetStore() { return store; }

            protected Set<String> refreshAssets(AssetStore<String, Note, ?> target) {
                target.loadAssets("gen", wanted.stream().map(GeneratedAssetsTest::note).toList());
                return Set.copyOf(wanted);
            }
        };
        generator.refresh();
        assertEquals(Set.of("foreign", "x", "y"), storedIds());
        // The next refresh returns only y, so the generator drops x from the store and from its
        // tracked ids.
        wanted.remove("x");
        generator.refresh();
        assertNull(store.getAssetMap().getAsset("x"));
        assertEquals(Set.of("y"), generator.trackedIds());
        // Removes just the tracked y, which leaves only the foreign note.
        generator.removeAll();
        assertEquals(Set.of("foreign"), storedIds());
    }

    private static Note note(String id) {
        Note note = new Note();
        note.id = id;
        return note;
    }
}
