/*
 * Computes pixel rectangles for attachment slot grids inside a fixed schema area, plus the
 * connector line drawn for each grid that animates in. The constructor copies the per-type
 * settings and precomputes a sideways offset for every grid that shares an anchor and position
 * with others. placement() combines grid size, anchor, configured position and that offset, then
 * interpolates from the start position for animated grids. linePoints() reuses placement() at full
 * progress to find the line's end, and lineGeometry() turns the two endpoints into a rotated
 * rectangle for the UI to draw.
 */
package com.quadara.hygunsplugin.ui.pages.attachments;

import com.quadara.hygunsplugin.content.settings.AttachmentSlotSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Computes placement for attachment grids.
 * Grids are anchored relative to the schema box, shifted apart when they share a position,
 * and can animate from configured start positions.
 */
public final class AttachmentUiLayout {
    /**
     * Pixel dimensions of the schema area and of one slot; size() and placement() derive every
     * grid rectangle from these.
     */
    public static final int SCHEMA_WIDTH = 780;
    public static final int SCHEMA_CONTAINER_HEIGHT = 420;
    public static final int SLOT_SIZE = 74;
    public static final int SLOT_SPACING = 2;
    public static final int GRID_PADDING = 2;
    public static final int LINE_THICKNESS = 2;

    /**
     * Keyed by attachment slot type string, including the "*" wildcard type.
     */
    private final Map<String, AttachmentSlotSettings> slotSettingsByType;
    /**
     * Keyed by gridId; grids that share no position have no entry and are read as offset 0.
     */
    private final Map<String, Double> collisionOffsets;

    public AttachmentUiLayout(@Nullable Map<String, AttachmentSlotSettings> slotSettingsByType,
                              @Nonnull Collection<AttachmentGridBinding> bindings) {
        // Copied so later changes to the caller's map do not shift the layout; a null map behaves
        // like one with no settings.
        this.slotSettingsByType = slotSettingsByType == null ? Map.of() : Map.copyOf(slotSettingsByType);
        // Offsets are fixed here, so a binding later passed to placement() that was not in this
        // collection gets offset 0.
        this.collisionOffsets = collisionOffsets(bindings);
    }

    @Nonnull
    public GridPlacement placement(@Nonnull AttachmentGridBinding binding, double progress) {
        GridSize size = size(binding);
        AttachmentSlotSettings settings = slotSettings(binding.type());
        LayoutAnchor anchor = LayoutAnchor.from(settings, "*".equals(binding.type()));
        int x = positionX(settings);
        int y = positionY(settings);
        // Right and Bottom anchors measure the configured position inward from the far edge, e.g.
        // a one-slot grid (width 78) anchored Right with x = 10 gets left = 780 - 78 - 10 = 692.
        double left = "Right".equals(anchor.horizontal()) ? SCHEMA_WIDTH - size.width() - x : x;
        double top = "Bottom".equals(anchor.vertical()) ? SCHEMA_CONTAINER_HEIGHT - size.height() - y : y;
        // The collision offset moves the grid inward from its anchor: right for Left, left for Right.
        double offset = collisionOffsets.getOrDefault(binding.gridId(), 0.0);
        left += "Right".equals(anchor.horizontal()) ? -offset : offset;

        if (!isAnimated(binding)) {
            return new GridPlacement(left, top, size.width(), size.height());
        }

        // The configured start point marks where the grid's slot point sits, so it is converted to
        // a top-left corner before interpolating.
        Point startPosition = new Point(settings.startPositionX(), settings.startPositionY());
        Point startTopLeft = topLeftFromSlotPoint(startPosition, size.width(), size.height(), settings.slotPoint());
        // Clamped so progress outside 0..1 never overshoots the start or the final position.
        double clampedProgress = Math.max(0.0, Math.min(1.0, progress));
        return new GridPlacement(
                lerp(startTopLeft.x(), left, clampedProgress),
                lerp(startTopLeft.y(), top, clampedProgress),
                size.width(),
                size.height()
        );
    }

    /** Returns true when this grid animates from a configured start position. */
    public boolean isAnimated(@Nonnull AttachmentGridBinding binding) {
        AttachmentSlotSettings settings = slotSettings(binding.type());
        return settings != null && settings.hasStartPosition();
    }

    /** Returns true when at least one grid animates from a configured start position. */
    public boolean hasAnimatedBindings(@Nonnull Collection<AttachmentGridBinding> bindings) {
        for (AttachmentGridBinding binding : bindings) {
            if (isAnimated(binding)) {
                return true;
            }
        }
        return false;
    }

    /** Returns the line endpoints for animated grids, or null for static and wildcard grids. */
    @Nullable
    public LinePoints linePoints(@Nonnull AttachmentGridBinding binding) {
        // Wildcard grids never get a line, even when their settings have a start position.
        if ("*".equals(binding.type())) {
            return null;
        }
        AttachmentSlotSettings settings = slotSettings(binding.type());
        if (settings == null || !settings.hasStartPosition()) {
            return null;
        }
        Point start = new Point(settings.startPositionX(), settings.startPositionY());
        // The line ends at the grid's final resting rectangle, not at its current animated
        // position.
        Point end = lineEndpoint(placement(binding, 1.0), settings.slotPoint());
        return new LinePoints(start, end);
    }

    /** Converts two endpoints and an animation progress value into the line rectangle. */
    @Nonnull
    public static LineGeometry lineGeometry(@Nonnull Point start, @Nonnull Point end, double progress) {
        // The angle uses the full endpoints, so the line keeps its direction while only the
        // visible length grows. Example: start (0,0), end (100,0), progress 0.5 gives visibleEnd
        // (50,0), length 50, angle 0, left 0, top -1.
        double clampedProgress = Math.max(0.0, Math.min(1.0, progress));
        Point visibleEnd = lerp(start, end, clampedProgress);
        double dx = visibleEnd.x() - start.x();
        double dy = visibleEnd.y() - start.y();
        // A floor of 1 keeps the rectangle visible at progress 0 or when the endpoints coincide.
        double length = Math.max(1.0, Math.hypot(dx, dy));
        double angle = Math.toDegrees(Math.atan2(end.y() - start.y(), end.x() - start.x()));
        // The rectangle is centred on the midpoint of the visible segment, so the UI is expected
        // to rotate it about its centre.
        double left = (start.x() + visibleEnd.x()) / 2.0 - length / 2.0;
        double top = (start.y() + visibleEnd.y()) / 2.0 - LINE_THICKNESS / 2.0;
        return new LineGeometry(left, top, length, angle);
    }

    @Nullable
    private AttachmentSlotSettings slotSettings(@Nullable String type) {
        if (type == null) {
            return null;
        }
        return slotSettingsByType.get(type);
    }

    /**
     * Bindings sharing the same configured position/anchor are laid out side by side,
     * so they do not occupy the exact same pixels.
     */
    private Map<String, Double> collisionOffsets(@Nonnull Collection<AttachmentGridBinding> bindings) {
        // Insertion order keeps each group in binding order, which decides which grid stays at
        // offset 0.
        LinkedHashMap<PositionKey, ArrayList<AttachmentGridBinding>> groups = new LinkedHashMap<>();
        for (AttachmentGridBinding binding : bindings) {
            AttachmentSlotSettings settings = slotSettings(binding.type());
            LayoutAnchor anchor = LayoutAnchor.from(settings, "*".equals(binding.type()));
            PositionKey key = new PositionKey(
                    anchor.horizontal(),
                    anchor.vertical(),
                    positionX(settings),
                    positionY(settings)
            );
            groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(binding);
        }

        HashMap<String, Double> offsets = new HashMap<>();
        for (ArrayList<AttachmentGridBinding> group : groups.values()) {
            // Single grids get no entry and keep their configured position.
            if (group.size() <= 1) {
                continue;
            }
            double offset = 0.0;
            for (AttachmentGridBinding binding : group) {
                offsets.put(binding.gridId(), offset);
                // Offsets accumulate grid widths with no extra gap, e.g. widths 78, 154, 78 give
                // offsets 0, 78, 232.
                offset += size(binding).width();
            }
        }
        return Map.copyOf(offsets);
    }

    @Nonnull
    private static GridSize size(@Nonnull AttachmentGridBinding binding) {
        // An empty slot list still sizes as one slot. Width example: 3 slots give 3*74 + 2*2 + 2*2
        // = 230; height is always one slot.
        int count = Math.max(1, binding.slots().size());
        int width = count * SLOT_SIZE + Math.max(0, count - 1) * SLOT_SPACING + GRID_PADDING * 2;
        return new GridSize(width, SLOT_SIZE);
    }

    private static int positionX(@Nullable AttachmentSlotSettings settings) {
        return settings != null ? settings.positionX() : 0;
    }

    private static int positionY(@Nullable AttachmentSlotSettings settings) {
        return settings != null ? settings.positionY() : 0;
    }

    @Nonnull
    private static Point lineEndpoint(@Nonnull GridPlacement placement, @Nullable String slotPoint) {
        // Null and unrecognised values both fall to the default branch and act as "Top".
        String point = slotPoint != null ? slotPoint : "Top";
        // Each endpoint sits 4 px outside the named edge's midpoint.
        return switch (point) {
            case "Bottom" -> new Point(
                    placement.left() + placement.width() / 2.0,
                    placement.top() + placement.height() + 4.0
            );
            case "Left" -> new Point(
                    placement.left() - 4.0,
                    placement.top() + placement.height() / 2.0
            );
            case "Right" -> new Point(
                    placement.left() + placement.width() + 4.0,
                    placement.top() + placement.height() / 2.0
            );
            default -> new Point(
                    placement.left() + placement.width() / 2.0,
                    placement.top() - 4.0
            );
        };
    }

    @Nonnull
    private static Point topLeftFromSlotPoint(@Nonnull Point point, double width, double height,
                                              @Nullable String slotPoint) {
        // Inverse of lineEndpoint(): the returned corner places the grid so that lineEndpoint()
        // for it gives back the same point, so the line starts exactly at the animating grid's
        // slot point.
        String normalized = slotPoint != null ? slotPoint : "Top";
        return switch (normalized) {
            case "Bottom" -> new Point(point.x() - width / 2.0, point.y() - height - 4.0);
            case "Left" -> new Point(point.x() + 4.0, point.y() - height / 2.0);
            case "Right" -> new Point(point.x() - width - 4.0, point.y() - height / 2.0);
            default -> new Point(point.x() - width / 2.0, point.y() + 4.0);
        };
    }

    @Nonnull
    private static Point lerp(@Nonnull Point start, @Nonnull Point end, double progress) {
        return new Point(
                lerp(start.x(), end.x(), progress),
                lerp(start.y(), end.y(), progress)
        );
    }

    private static double lerp(double start, double end, double progress) {
        // Values of progress outside 0..1 extrapolate, which is why public callers clamp first.
        return start + (end - start) * progress;
    }

    /**
     * Top-left corner and size in schema pixels.
     */
    public record GridPlacement(double left, double top, double width, double height) {
    }

    public record Point(double x, double y) {
    }

    public record LineGeometry(double left, double top, double length, double angle) {
    }

    public record LinePoints(Point start, Point end) {
    }

    private record GridSize(double width, double height) {
    }

    private record LayoutAnchor(String horizontal, String vertical) {
        private static LayoutAnchor from(@Nullable AttachmentSlotSettings settings, boolean wildcard) {
            String value = settings != null ? settings.layoutPosition() : null;
            // Matching is case-insensitive by substring, so "BottomRight" or "right-bottom" both
            // yield Right/Bottom; anything else defaults to Left/Top.
            String normalized = value != null ? value.toLowerCase(Locale.ROOT) : "";
            String horizontal = normalized.contains("right") ? "Right" : "Left";
            String vertical = normalized.contains("bottom") ? "Bottom" : "Top";
            // Only a wildcard grid with no layout position (null, empty or whitespace) defaults to
            // the bottom-right corner.
            if (normalized.isBlank() && wildcard) {
                return new LayoutAnchor("Right", "Bottom");
            }
            return new LayoutAnchor(horizontal, vertical);
        }
    }

    /**
     * Grids collide only when both anchors and both configured coordinates match exactly.
     */
    private record PositionKey(String horizontal, String vertical, int x, int y) {
    }
}
