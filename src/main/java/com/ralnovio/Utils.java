package com.ralnovio;

import android.content.Context;
import android.util.TypedValue;

public class Utils {

	/**
	 * Converts a size in density-independent pixels to pixels on this screen.
	 */
	public static int dipToPixels(Context context, int dip) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				context.getResources().getDisplayMetrics()));
	}
}
