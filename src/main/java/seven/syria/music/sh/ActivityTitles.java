package seven.syria.music.sh;

import android.content.Context;

final class ActivityTitles
{
    /**
     * The title of the activity at index in activity_000_classes: its string
     * "<class>_activity_title", or the app's name for an index outside the list.
     */
    static String get(Context context, int index)
    {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length)
            return context.getString(R.string.app_name);
        int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                context.getPackageName());
        return (id != 0) ? context.getString(id) : context.getString(R.string.app_name);
    }
}
