/*
 * Holds the display style, bar flags and named color palettes, and reads and writes them as JSON.
 * Gson is limited to @Expose fields and uses CommonTypeAdapters. parseJson fills this object in
 * place. The ensure methods add missing topBar and theme palettes. getPalette falls back first to
 * the theme palette, then to the app-wide options. setPalette keeps keys that share one palette
 * object in step, and validate repairs weak contrast between the primary and accent colors.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.CommonTypeAdapters;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.StringUtil;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Object to hold style data
 */
public class DisplayOptions {
	public static final String KEY_TOP_BAR = "topBar";
	public static final String KEY_BRAND = "brand";
	public static final String KEY_THEME = "theme";
	public static final String KEY_BRANDABLE_ELEMENTS = "brandableElements";

	@Expose
	public boolean showBottomBar;
	@Expose
	public boolean showTopBar;
	@Expose
	public Style style;
	/**
	 * Read from and written to the JSON key "colors".
	 */
	@Expose
	@SerializedName(value = "colors")
	private ColorPaletteMap paletteMap = new ColorPaletteMap();

	/**
	 * Because parseJson reuses this object, these defaults remain for any keys missing from the
	 * JSON.
	 */
	public DisplayOptions() {
		style = Style.Rows;
		showBottomBar = true;
		showTopBar = true;
	}

	protected GsonBuilder createGsonBuilder() {
		return new GsonBuilder().registerTypeAdapterFactory(CommonTypeAdapters.FACTORY).excludeFieldsWithoutExposeAnnotation();
	}

	public void ensureBarPalettes() {
		// topBar gets the brand palette object itself rather than a copy, so a later setPalette on
		// brand also replaces topBar.
		if (paletteMap.get(KEY_TOP_BAR) == null) {
			if (paletteMap.get(KEY_BRAND) != null)
				setPalette(KEY_TOP_BAR, paletteMap.get(KEY_BRAND));
		}
	}

	public void ensureThemePalette() {
		if (paletteMap.get(KEY_THEME) != null)
			return;

		ColorPalette themePalette = new ColorPalette();
		String darkValue = "dark";

		// appTheme equals darkValue here, so the dark colors are the ones applied.
		String appTheme = "dark";
		if (FormatUtil.equalsSafe(appTheme.toLowerCase(), darkValue)) {
			themePalette.primary = "#121314";
			themePalette.block = "#222222";
			themePalette.blockAccent = "#757575";
			themePalette.secondaryAccent = "#999B9E";
			themePalette.primaryAccent = "#FFFFFF";
		} else {
			themePalette.primary = "#FFFFFF";
			themePalette.block = "#EDEEF0";
			themePalette.blockAccent = "#C8CACF";
			themePalette.secondaryAccent = "#999B9E";
			themePalette.primaryAccent = "#323233";
		}

		setPalette(KEY_THEME, themePalette);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (other == null)
			return false;
		if (!(other instanceof DisplayOptions))
			return false;

		DisplayOptions that = (DisplayOptions) other;
		// Map equality means the same keys with equal palettes; insertion order is ignored.
		boolean colorsMatch = this.paletteMap == that.paletteMap || this.paletteMap.equals(that.paletteMap);
		if (!colorsMatch)
			return false;

		if (this.style != that.style ||
				this.showBottomBar != that.showBottomBar ||
				this.showTopBar != that.showTopBar)
			return false;

		return true;
	}

	public ColorPalette getPalette(String key) {
		ColorPalette palette = paletteMap.get(key);
		// Example: when "topBar" is missing, the theme palette is returned if one exists.
		// Otherwise the key is looked up in the app-wide options.
		if (palette == null) {
			// fall back to the theme palette, then to the app-wide display options
			if (paletteMap.get(KEY_THEME) != null)
				palette = paletteMap.get(KEY_THEME);
			else {
				DisplayOptions sourceOptions = ApplicationInstance.getInstanceForTheming().displayOptions;
				// Skipping the lookup when this object is the app-wide options stops getPalette
				// from calling itself forever.
				if (this != sourceOptions && sourceOptions != null) {
					palette = sourceOptions.getPalette(key);
				}
			}
		}

		return palette;
	}

	public boolean isBrandPalette(ColorPalette palette) {
		// The test is identity, so an equal copy of the brand palette returns false.
		// getPalette(KEY_BRAND) may itself have fallen back to the theme palette.
		return (palette != null && getPalette(KEY_BRAND) != null && getPalette(KEY_BRAND) == palette);
	}

	public void parseJson(final String json) {
		final DisplayOptions options = this;
		Gson gson = createGsonBuilder().registerTypeAdapter(getClass(), new InstanceCreator<DisplayOptions>() {
			public DisplayOptions createInstance(Type type) {
				return options;
			}
		}).create();

		// The return value is ignored. Keys present in the JSON overwrite fields of this object,
		// and the rest keep their values.
		gson.fromJson(json, this.getClass());
	}

	public void setPalette(String key, ColorPalette palette) {
		// Any key for which StringUtil.isNotEmpty is false is ignored.
		if (!StringUtil.isNotEmpty(key))
			return;

		// If this palette is set for other keys, we must also update those
		for (Map.Entry<String, ColorPalette> entry : paletteMap.entrySet()) {
			String existingKey = entry.getKey();
			if (!FormatUtil.equalsSafe(existingKey, key)) {
				ColorPalette existingPalette = paletteMap.get(existingKey);
				if (existingPalette == null)
					continue;

				// Example: topBar and brand both hold P, and setPalette("brand", Q) sets topBar to
				// Q as well. Only existing keys are reassigned, which changes no structure during
				// iteration. If key is absent its lookup is null, so nothing matches.
				if (paletteMap.get(existingKey) == paletteMap.get(key))
					paletteMap.put(existingKey, palette);
			}
		}
		// A new key goes to the end of the insertion order, and an existing key keeps its
		// position.
		paletteMap.put(key, palette);
	}

	public String toJson() {
		Gson gson = createGsonBuilder().create();
		return gson.toJson(this);
	}

	public void validate() {
		// Ensure minimum contrast requirements are met between accent colors and primary colors
		for (Map.Entry<String, ColorPalette> entry : paletteMap.entrySet()) {
			ColorPalette palette = entry.getValue();

			int primaryColor = ColorUtil.parseColorOrDefault(palette.primary);
			int accentColor = ColorUtil.parseColorOrDefault(palette.primaryAccent);

			boolean contrastSufficient = ColorUtil.hasSufficientContrast(primaryColor, accentColor);
			// Only primaryAccent is replaced. It becomes white if white contrasts enough with
			// primary, and black otherwise. The block and secondary colors are not checked.
			if (!contrastSufficient) {
				// Fall back to white, or to black if white lacks contrast with the primary color
				palette.primaryAccent = ColorUtil.hasSufficientContrast(primaryColor, Color.WHITE) ?
						"#FFFFFF" :
						"#000000";
			}
		}
	}

	/**
	 * In JSON the values appear as "rows", "stacked" and "grid"; the constructor's default is
	 * Rows.
	 */
	public static enum Style {
		@SerializedName("rows")
		Rows, @SerializedName("stacked")
		Stacked, @SerializedName("grid")
		Grid
	}
}
