package com.mivorio.dev459376.app768917;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

/**
 * Base of every screen. A screen sets its layout in the setContentView() hook; that layout holds the
 * toolbar (R.id.toolbar). A screen that is not a detail activity is wrapped in a navigation drawer
 * listing the top-level screens of getParentClassNamesArray(); a detail activity shows Up instead.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /** The class names of the top-level screens, in drawer order. */
    public abstract String[] getParentClassNamesArray();

    /** True lets the toolbar colour tint the status bar; false leaves the window colour alone. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Whether this screen is one of the entries of getParentClassNamesArray(). */
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Sets the screen's layout with setContentView(int); called from onCreate. */
    protected abstract void setContentView();

    /** Called once the toolbar is set up, with its background and title colours (-1 where none). */
    protected void onToolbarSwatchReady(int color, int titleColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        int color = -1;
        if (isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable)
                color = ((ColorDrawable) background).getColor();
        } else if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
            toolbar = null;
        }

        if (isDetailActivity()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            setUpDrawer(toolbar);
        }

        if (getHandleCustomWindowColor() && color != -1 && Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(color);
        onToolbarSwatchReady(color, -1);
    }

    /** A top-level screen's layout goes into the content frame of the drawer. */
    @Override
    public void setContentView(int layoutResID) {
        if (isDetailActivity()) {
            super.setContentView(layoutResID);
        } else {
            super.setContentView(R.layout.mivorio_drawer);
            getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.drawer_content));
        }
    }

    private void setUpDrawer(Toolbar toolbar) {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        final String[] classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++)
            titles[i] = ThemeResolver.getName(this, i);
        ListView list = (ListView) findViewById(R.id.drawer_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, titles));
        if (isParentReachable())
            list.setItemChecked(Arrays.asList(classNames).indexOf(getClass().getName()), true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                startActivity(new Intent().setClassName(MivorioActivity.this, classNames[position]));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.startSession();
        AnalyticsTracker.trackPageView(getActivityTypeForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdLoader.onActivityStop(this);
    }

    /**
     * Up returns to the parent declared in the manifest (the one already open, if any), else to the screen that
     * opened this one.
     */
    @Override
    public boolean onSupportNavigateUp() {
        Intent up = getSupportParentActivityIntent();
        if (up != null)
            startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return true;
    }

    /** The screens' menus end here: show tells whether the menu is displayed. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /** Tells whether an activity is one of the top-level screens its parent list names. */
    public static class ParentChecker {
        /** style is the navigation style; the app uses "material" (the drawer) only. */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity))
                return false;
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            return Arrays.asList(parents).contains(activity.getClass().getName());
        }
    }
}
