/*
 * Builds a VectorDrawableCompat from a resource id using the background view's context resources
 * and the given theme, throwing NullPointerException instead of returning null when creation
 * fails.
 */
package app.weather.ui;

import android.content.res.Resources;

import com.zalrelio.weatherxs.ui.ToolbarArcBackground;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import kotlin.jvm.internal.Intrinsics;

public final class ToolbarDrawableLoader {

	public static VectorDrawableCompat loadThemedDrawable(ToolbarArcBackground background, int resId, Resources.Theme theme) {
		VectorDrawableCompat drawable = VectorDrawableCompat.create(background.getContext().getResources(), resId, theme);
		Intrinsics.checkNotNull(drawable);
		return drawable;
	}
}
