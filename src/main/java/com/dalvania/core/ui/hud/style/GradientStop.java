/*
 * Immutable gradient stop holding a float position and a color string.
 */
package com.dalvania.core.ui.hud.style;

public record GradientStop(float position, String color) {}
