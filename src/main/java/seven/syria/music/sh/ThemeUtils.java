package seven.syria.music.sh;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils
{
    /**
     * The resource id that a theme attribute points at, 0 when the theme lacks it.
     */
    static int getAttrResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int getAttrColor(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    static int getTextColor(Context context)
    {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    static Context createThemedContext(Context context, int theme)
    {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * The theme's secondary text colour, or the active colour at half opacity without one.
     */
    static int getInactiveColor(Context context, int activeColor)
    {
        int color = getAttrColor(context, android.R.attr.textColorSecondary);
        return (color != -1) ? color : (activeColor & 0x00ffffff) | 0x80000000;
    }
}
