/*
 * Resolves a theme attribute against the context's theme, returning either the raw resolved data
 * as a color or the resource id the attribute points to.
 */
package org.torvodor.wififinder;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.util.TypedValue;

public class GetAttributes {
    @ColorInt public int getColorByAttributeId(Context context, @AttrRes int attributeResId) {
        TypedValue myTypedValue = new TypedValue();
        // Passing true follows attribute references through to the final value before the field is
        // read.
        context.getTheme().resolveAttribute(attributeResId, myTypedValue, true);
        return myTypedValue.data;
    }

    public int getDrawableByAttributeId(Context context, @AttrRes int attributeResId) {
        TypedValue myTypedValue = new TypedValue();
        context.getTheme().resolveAttribute(attributeResId, myTypedValue, true);
        // resourceId stays 0 when the attribute does not resolve to a resource.
        return myTypedValue.resourceId;
    }
}
