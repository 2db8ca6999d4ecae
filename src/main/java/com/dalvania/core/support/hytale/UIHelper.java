/*
 * Writes background and anchor settings for UI elements onto a UICommandBuilder as Bson documents,
 * using the builder's setBsonValue method reached by reflection. The method handle is looked up
 * once when the class loads and is null if the lookup fails, so every writer checks it first.
 * setAnchor and setBackground build their documents from a Placement record, whose toBson keeps
 * only the non-null fields. Without the handle, setAnchor does nothing, while setBackground falls
 * back to the builder's public setObject with a PatchStyle.
 */
package com.dalvania.core.support.hytale;

import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import java.lang.reflect.Method;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.BsonValue;

public class UIHelper {

    /** Reflective handle to UICommandBuilder's setBsonValue(String, BsonValue), or null if it cannot be accessed. */
    @Nullable
    private static final Method SET_BSON_VALUE = setBsonValueMethod();

    /**
     * Any failure in either the lookup or setAccessible returns null rather than throwing, so
     * class loading cannot fail here and callers only need a null check.
     */
    @Nullable
    private static Method setBsonValueMethod() {
        try {
            Method m = UICommandBuilder.class.getDeclaredMethod("setBsonValue", String.class, BsonValue.class);
            m.setAccessible(true);
            return m;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Math.round returns a long, which is cast to int; the callers pass Integer values, so the
     * rounding leaves them unchanged (16 is stored as 16).
     */
    private static void putNumber(@Nonnull BsonDocument doc, @Nonnull String key, double value) {
        doc.put(key, new BsonInt32((int) Math.round(value)));
    }

    public static boolean setBsonValueAvailable() {
        return SET_BSON_VALUE != null;
    }

    /** Invokes the builder's setBsonValue with {@code selector} followed by {@code args};
     *  does nothing if that method is unavailable. */
    public static void setBsonValue(
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull String selector,
            Object... args) throws ReflectiveOperationException, RuntimeException {
        if (SET_BSON_VALUE == null) return;
        // The selector becomes the first argument and args shift right by one, so a single Bson
        // value in args yields a two-element array. Method.invoke throws IllegalArgumentException
        // if that count does not match the two parameters.
        Object[] callArgs = new Object[args.length + 1];
        callArgs[0] = selector;
        System.arraycopy(args, 0, callArgs, 1, args.length);
        SET_BSON_VALUE.invoke(commandBuilder, callArgs); // -> commandBuilder.setBsonValue(selector, args...)
    }

    /**
     * Sets the Anchor of {@code selector} from the given placement. Does nothing if setBsonValue is
     * unavailable; failures are ignored.
     */
    public static void setAnchor(
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull String selector,
            @Nonnull Placement anchor) {
        // Checked before the try so that no Bson document is built when the call cannot happen.
        if (SET_BSON_VALUE == null) return;
        try {
            // The anchor is written as a child property of the element, for example "#Icon"
            // becomes "#Icon.Anchor".
            setBsonValue(commandBuilder, selector + ".Anchor", anchor.toBson());
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
    }

    /**
     * Sets just a background image with a placement anchor (no colour/border overrides).
     */
    public static void setBackground(
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull String selector,
            @Nonnull String texturePath,
            @Nullable Placement anchor) {
        setBackground(commandBuilder, selector, texturePath, anchor, null);
    }

    /**
     * Sets a background image with optional {@code color}.
     */
    public static void setBackground(
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull String selector,
            @Nonnull String texturePath,
            @Nullable Placement anchor,
            @Nullable String color) {
        setBackground(commandBuilder, selector, texturePath, anchor, color, null);
    }

    /**
     * Sets a background image with optional colour and border thickness.
     */
    public static void setBackground(
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull String selector,
            @Nonnull String texturePath,
            @Nullable Placement anchor,
            @Nullable String color,
            @Nullable Integer border) {

        // The fallback carries only the texture and colour through PatchStyle; anchor and border
        // are not applied on this path.
        Runnable fallback = () -> {
            PatchStyle patchStyle = new PatchStyle(Value.of(texturePath));
            if (color != null) patchStyle.setColor(Value.of(color));
            commandBuilder.setObject(selector + ".Background", patchStyle);
        };

        BsonDocument bg = new BsonDocument();
        bg.put("TexturePath", new BsonString(texturePath));
        if (anchor != null) bg.put("Anchor", anchor.toBson());
        if (color != null) bg.put("Color", new BsonString(color));
        // A negative border is clamped, so -3 is written as 0 while 4 stays 4.
        if (border != null) bg.put("Border", new BsonInt32(Math.max(0, border)));

        // The document is built before this check but is simply unused when the reflective handle
        // is missing.
        if (SET_BSON_VALUE == null) {
            fallback.run();
            return;
        }
        try {
            SET_BSON_VALUE.invoke(commandBuilder, selector + ".Background", bg);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Any reflective or runtime failure from the invoke, including wrong argument types,
            // falls back instead of propagating, so the caller always gets some background set.
            fallback.run();
        }
    }

    /**
     * Placement descriptor serialised as a Bson document of its non-null fields, e.g.
     * {@code { "Top": 16, "Left": 64, "Width": 40, "Height": 40 }}
     */
    public record Placement(
            @Nullable Integer top,
            @Nullable Integer right,
            @Nullable Integer bottom,
            @Nullable Integer left,
            @Nullable Integer width,
            @Nullable Integer height) {

        /**
         * The arguments come left first and then top, while the constructor takes top first;
         * of(64, 16, 40, 40) produces Top 16, Left 64, Width 40, Height 40.
         */
        public static Placement of(Integer left, Integer top, int width, int height) {
            return new Placement(top, null, null, left, width, height);
        }

        public static Placement ofTopRight(Integer top, Integer right, int width, int height) {
            return new Placement(top, right, null, null, width, height);
        }

        public static Placement ofBottomLeft(Integer bottom, Integer left, int width, int height) {
            return new Placement(null, null, bottom, left, width, height);
        }

        public static Placement ofBottomRight(Integer bottom, Integer right, int width, int height) {
            return new Placement(null, right, bottom, null, width, height);
        }

        /**
         * With all four edges null, only Width and Height are serialised, leaving the position to
         * the element's defaults.
         */
        public static Placement ofSize(int width, int height) {
            return new Placement(null, null, null, null, width, height);
        }

        /**
         * Fields are inserted in the order Top, Right, Bottom, Left, Width, Height; a Placement
         * with every field null gives an empty document.
         */
        public BsonDocument toBson() {
            BsonDocument doc = new BsonDocument();
            if (top != null) putNumber(doc, "Top", top);
            if (right != null) putNumber(doc, "Right", right);
            if (bottom != null) putNumber(doc, "Bottom", bottom);
            if (left != null) putNumber(doc, "Left", left);
            if (width != null) putNumber(doc, "Width", width);
            if (height != null) putNumber(doc, "Height", height);
            return doc;
        }
    }
}
