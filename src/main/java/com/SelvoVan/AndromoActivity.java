package com.SelvoVan;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the subclass's content layout; the colours are applied
 * once the subclass's onCreate has run, because its views (a ViewStub inflated there) exist only
 * then. Ads are reloaded on resume when the subclass says they should load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * The outcome of the ad check, kept by the subclass so that the check runs once.
     */
    static class AdState {
        boolean checked;
        boolean enabled;
    }

    protected String getEventCategory() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitle() {
        return String.valueOf(getTitle());
    }

    protected boolean shouldLoadAds() {
        return false;
    }

    protected void setContentLayout() {
    }

    /**
     * -1 for either colour means "not set": no background colour is configured and the
     * foreground comes from the theme.
     */
    protected void applyColors(int bg, int fg) {
    }

    public void reloadAds() {
    }

    public String[] getActivityClasses() {
        return new String[0];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        setTitle(getActivityTitle());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        applyColors(-1, -1);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (shouldLoadAds()) {
            reloadAds();
        }
    }

    boolean finishCreateOptionsMenu(MenuInflater menuInflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
