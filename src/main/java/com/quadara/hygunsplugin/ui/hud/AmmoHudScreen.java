package com.quadara.hygunsplugin.ui.hud;

import com.dalvania.core.ui.hud.core.HudScreenContract;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The held gun's ammo HUD: loaded rounds, magazine size, the loaded ammo's item icon and a
 * reloading flag, on the document Hud/HyGunsAmmo.ui.
 */
public final class AmmoHudScreen implements HudScreenContract<AmmoHudScreen.AmmoHudState> {
    public static final String ID = "HyGunsAmmo";
    public static final String DOCUMENT = "Hud/HyGunsAmmo.ui";

    /** What the HUD shows; ammoItemId is the loaded ammo's item id, null when unknown. */
    public record AmmoHudState(int ammo, int maxAmmo, boolean reloading, @Nullable String ammoItemId) {
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public int zIndex() {
        return 10;
    }

    @Override
    public Class<AmmoHudState> stateType() {
        return AmmoHudState.class;
    }

    @Override
    public void build(@Nullable AmmoHudState state, UICommandBuilder ui) {
        ui.append(DOCUMENT);
        if (state != null) {
            write(null, state, ui);
        }
    }

    @Override
    public boolean patch(@Nullable AmmoHudState previous, @Nullable AmmoHudState next, UICommandBuilder ui) {
        // Without both states the document's defaults are unknown to the patch, so it is rebuilt.
        if (previous == null || next == null) {
            return false;
        }
        write(previous, next, ui);
        return true;
    }

    /** Sets the fields of next that differ from previous (all of them without a previous state). */
    private static void write(@Nullable AmmoHudState previous, @Nonnull AmmoHudState next, UICommandBuilder ui) {
        if (previous == null || previous.ammo() != next.ammo()) {
            ui.set("#AmmoCount.Text", Integer.toString(next.ammo()));
        }
        if (previous == null || previous.maxAmmo() != next.maxAmmo()) {
            ui.set("#AmmoMax.Text", Integer.toString(next.maxAmmo()));
        }
        if (previous == null || previous.reloading() != next.reloading()) {
            ui.set("#Reloading.Visible", next.reloading());
        }
        if (previous == null || !Objects.equals(previous.ammoItemId(), next.ammoItemId())) {
            if (next.ammoItemId() != null) {
                ui.set("#AmmoIcon.ItemId", next.ammoItemId());
            }
            ui.set("#AmmoIcon.Visible", next.ammoItemId() != null);
        }
    }
}
