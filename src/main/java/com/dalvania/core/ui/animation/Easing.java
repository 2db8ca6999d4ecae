/*
 * Maps progress values from 0 to 1 to eased values using cubic Bézier timing curves. The curve is
 * either one of the fixed presets in Type or is read from text by parse. Text in the
 * cubic-bezier(x1, y1, x2, y2) form is parsed as numbers, and any other text goes to normalize as
 * a preset name. Null, blank, unknown or malformed input falls back to LINEAR. Evaluating a curve
 * clamps the progress, solves for the curve parameter t whose x equals that progress, and returns
 * y at that t.
 */
package com.dalvania.core.ui.animation;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class Easing {

    public enum Type {
        /**
         * With these control points x(t) equals y(t), so the curve is the identity and apply(0.3)
         * gives 0.3 within the solver tolerance.
         */
        LINEAR(0.0, 0.0, 1.0, 1.0),
        /**
         * X control points at 1/3 and 2/3 make x(t) = t, so these presets reduce to polynomials:
         * IN is t², e.g. 0.5 → 0.25, OUT is 2t − t², IN_CUBIC is t³ and OUT_CUBIC is 1 − (1 − t)³.
         */
        IN(1.0 / 3.0, 0.0, 2.0 / 3.0, 1.0 / 3.0),
        OUT(1.0 / 3.0, 2.0 / 3.0, 2.0 / 3.0, 1.0),
        IN_OUT(0.455, 0.03, 0.515, 0.955),
        IN_CUBIC(1.0 / 3.0, 0.0, 2.0 / 3.0, 0.0),
        OUT_CUBIC(1.0 / 3.0, 1.0, 2.0 / 3.0, 1.0),
        IN_OUT_CUBIC(0.645, 0.045, 0.355, 1.0);

        private final CubicBezier easing;

        Type(double x1, double y1, double x2, double y2) {
            this.easing = new CubicBezier(x1, y1, x2, y2);
        }

        @Nonnull
        public CubicBezier easing() {
            return easing;
        }

        public double apply(double progress) {
            return easing.apply(progress);
        }
    }

    public record CubicBezier(double x1, double y1, double x2, double y2) {
        private static final int NEWTON_ITERATIONS = 8;
        private static final int BISECTION_ITERATIONS = 24;
        private static final double SOLUTION_EPSILON = 1.0E-7D;
        private static final double DERIVATIVE_EPSILON = 1.0E-7D;

        /**
         * Only x is limited to 0..1; y may lie outside it, which lets a curve overshoot below 0 or
         * above 1.
         */
        public CubicBezier {
            if (!Double.isFinite(x1) || !Double.isFinite(y1) || !Double.isFinite(x2) || !Double.isFinite(y2)) {
                throw new IllegalArgumentException("Cubic-bezier values must be finite");
            }
            if (x1 < 0D || x1 > 1D || x2 < 0D || x2 > 1D) {
                throw new IllegalArgumentException("Cubic-bezier X values must be between 0 and 1");
            }
        }

        public double apply(double progress) {
            // NaN and infinite progress become 0, and other values are clamped, e.g. 1.4 → 1 and
            // −0.2 → 0.
            double x = clampProgress(progress);
            // The curve passes through (0,0) and (1,1), so the end points are returned exactly
            // without solving.
            if (x == 0D || x == 1D) {
                return x;
            }

            double t = solveT(x);
            return sample(t, y1, y2);
        }

        private double solveT(double targetX) {
            // Starting at t = targetX is already exact when x(t) = t, as for IN and OUT, so the
            // first check returns at once.
            double t = targetX;

            for (int i = 0; i < NEWTON_ITERATIONS; i++) {
                double currentX = sample(t, x1, x2);
                double difference = currentX - targetX;
                if (Math.abs(difference) <= SOLUTION_EPSILON) {
                    return t;
                }

                double derivative = sampleDerivative(t, x1, x2);
                // A near-flat slope or a step outside 0..1 would make Newton unreliable, so both
                // cases leave the loop for bisection.
                if (Math.abs(derivative) <= DERIVATIVE_EPSILON) {
                    break;
                }

                double nextT = t - (difference / derivative);
                if (nextT < 0D || nextT > 1D) {
                    break;
                }
                t = nextT;
            }

            // Bisection restarts from the full range with targetX as the first guess. Each round
            // then shrinks [min, max] toward the t whose x matches. If no round meets the
            // tolerance, the last midpoint is returned.
            double min = 0D;
            double max = 1D;
            t = targetX;
            for (int i = 0; i < BISECTION_ITERATIONS; i++) {
                double currentX = sample(t, x1, x2);
                double difference = currentX - targetX;
                if (Math.abs(difference) <= SOLUTION_EPSILON) {
                    return t;
                }

                if (difference < 0D) {
                    min = t;
                } else {
                    max = t;
                }
                t = (min + max) * 0.5D;
            }

            return t;
        }

        /**
         * Bernstein form 3(1−t)²t·p1 + 3(1−t)t²·p2 + t³ with end points fixed at 0 and 1. It
         * serves for both the x and the y coordinate.
         */
        private static double sample(double t, double controlPoint1, double controlPoint2) {
            double inverseT = 1D - t;
            return 3D * inverseT * inverseT * t * controlPoint1
                    + 3D * inverseT * t * t * controlPoint2
                    + t * t * t;
        }

        private static double sampleDerivative(double t, double controlPoint1, double controlPoint2) {
            double inverseT = 1D - t;
            return 3D * inverseT * inverseT * controlPoint1
                    + 6D * inverseT * t * (controlPoint2 - controlPoint1)
                    + 3D * t * t * (1D - controlPoint2);
        }
    }

    private static final Type DEFAULT_TIMING = Type.LINEAR;

    private Easing() {
    }

    @Nonnull
    public static Type normalize(@Nullable String raw) {
        if (raw == null) {
            return DEFAULT_TIMING;
        }
        // normalizeName removes hyphens and underscores and lowercases, so "Ease-In-Out",
        // "ease_in_out" and "easeInOut" all reach IN_OUT.
        return switch (normalizeName(raw)) {
            case "easein", "easeinquad" -> Type.IN;
            case "easeout", "easeoutquad" -> Type.OUT;
            case "easeinout", "easeinoutquad" -> Type.IN_OUT;
            case "easeincubic" -> Type.IN_CUBIC;
            case "easeoutcubic" -> Type.OUT_CUBIC;
            case "easeinoutcubic" -> Type.IN_OUT_CUBIC;
            case "linear" -> Type.LINEAR;
            default -> DEFAULT_TIMING;
        };
    }

    @Nonnull
    public static CubicBezier parse(@Nullable String raw) {
        if (raw == null || raw.isBlank()) {
            return DEFAULT_TIMING.easing();
        }

        String trimmed = raw.trim();
        if (!startsWithIgnoreCase(trimmed, "cubic-bezier")) {
            return normalize(trimmed).easing();
        }

        int openBracket = trimmed.indexOf('(');
        int closeBracket = trimmed.lastIndexOf(')');
        // The text must contain a '(' and end with a ')' after it, e.g. "cubic-bezier(0.25, 0.1,
        // 0.25, 1)". Any text after the closing bracket makes it fall back.
        if (openBracket < 0 || closeBracket <= openBracket || closeBracket != trimmed.length() - 1) {
            return DEFAULT_TIMING.easing();
        }

        String arguments = trimmed.substring(openBracket + 1, closeBracket);
        String[] parts = arguments.split(",");
        if (parts.length != 4) {
            return DEFAULT_TIMING.easing();
        }

        // NumberFormatException is an IllegalArgumentException, so unparsable numbers and
        // constructor range failures such as x1 = 1.5 both fall back to LINEAR.
        try {
            return new CubicBezier(
                    Double.parseDouble(parts[0].trim()),
                    Double.parseDouble(parts[1].trim()),
                    Double.parseDouble(parts[2].trim()),
                    Double.parseDouble(parts[3].trim())
            );
        } catch (IllegalArgumentException ignored) {
            return DEFAULT_TIMING.easing();
        }
    }

    public static double apply(@Nullable Type timing, double progress) {
        Type resolved = timing != null ? timing : DEFAULT_TIMING;
        return resolved.apply(progress);
    }

    public static double apply(@Nullable CubicBezier timing, double progress) {
        CubicBezier resolved = timing != null ? timing : DEFAULT_TIMING.easing();
        return resolved.apply(progress);
    }

    public static double apply(@Nullable String timing, double progress) {
        return parse(timing).apply(progress);
    }

    private static double clampProgress(double progress) {
        if (!Double.isFinite(progress)) {
            return 0D;
        }
        return Math.max(0D, Math.min(1D, progress));
    }

    private static String normalizeName(String raw) {
        return raw.trim().replace("-", "").replace("_", "").toLowerCase(Locale.ROOT);
    }

    private static boolean startsWithIgnoreCase(String value, String prefix) {
        return value.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
