/*
 * Looks up a string or a drawable resource by its id through the given Context.
 */
package com.caldaza.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class Res {
	public static String string(Context context, int id) {
		return context.getString(id);
	}

	public static Drawable drawable(Context context, int id) {
		return context.getResources().getDrawable(id);
	}
}
