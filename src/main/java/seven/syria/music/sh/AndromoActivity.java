package seven.syria.music.sh;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The app's base screen: sets the content layout and the action bar title, starts ads when the
 * screen wants them, and hands the theme's colours to the screen once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Whether ads were worked out for a screen, and whether they are shown.
     */
    public static class AdsState
    {
        boolean initialized;
        boolean enabled;
    }

    public abstract String[] getActivityClasses();

    protected abstract String getCategory();

    protected abstract String getTitleText();

    protected abstract void setContentLayout();

    protected abstract boolean shouldShowAds();

    /**
     * A colour of -1 means the theme has none to give.
     */
    protected abstract void onColorsChanged(int colorControlNormal, int toolbarTextColor);

    public void initAds()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentLayout();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(getTitleText());
        if (shouldShowAds())
            initAds();
    }

    /**
     * Runs after the screen's onCreate, so the views that it inflates take the colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        onColorsChanged(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected boolean createCommonOptionsMenu(MenuInflater inflater, Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }
}
