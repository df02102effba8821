/*
 * Theme picker that lists the themes from AppUtils.getThemes, previews the tapped theme on the
 * toolbar and status bar, and saves only when the Done menu item is pressed. Saving stores the
 * theme and broadcasts INTENT_CHANGE_COLOR_STYLE, which activities built on BaseAppCompatActivity2
 * handle by recoloring their status bar. Leaving through the navigation arrow finishes without
 * saving.
 */
package com.mitara.songfree.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitara.songfree.R;

import java.util.ArrayList;

import unnamed.ColorTheme;
import unnamed.ApiEndpoints;
import unnamed.AppUtils;
import unnamed.ThemeAdapter;

public class ThemeActivity extends AppCompatActivity {

    public ArrayList<ColorTheme> themes;
    public RecyclerView recyclerView;

    public ThemeAdapter themeAdapter;
    public ApiEndpoints themeManager;
    /**
     * Holds the theme being previewed. It starts as the stored theme and is what saveTheme writes.
     */
    public ColorTheme selectedTheme;

    public Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.theme_activity);

        toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.setTitle("Theme");

        themeManager = new ApiEndpoints(this);
        selectedTheme = themeManager.getColorTheme();

        // Must run before the adapter is built and before selectTheme, because both read themes.
        loadThemes();

        recyclerView = this.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        themeAdapter = new ThemeAdapter(this, themes);
        themeAdapter.setOnItemClickListener(new ThemeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                themeAdapter.setSelectedPosition(position);
                selectTheme(position);
            }
        });

        recyclerView.setAdapter(themeAdapter);
        // The stored theme's index is used as a position in the list, so it must be within the
        // list's bounds or themes.get throws. The toolbar is found above, which selectTheme needs
        // because it recolors it.
        themeAdapter.setSelectedPosition(selectedTheme.getIndex());
        selectTheme(selectedTheme.getIndex());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_theme, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_done) {
            saveTheme();
            // Done saves and then closes; the navigation arrow only closes.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public final void saveTheme() {
        themeManager.setColorTheme(selectedTheme);
        Toast.makeText(this, "Change theme successfully", Toast.LENGTH_SHORT).show();
        sendBroadcast(new Intent("action.playmp3.tubefree.INTENT_CHANGE_COLOR_STYLE"));
    }

    public final void loadThemes() {
        themes = AppUtils.getThemes();
    }

    public void selectTheme(int position) {
        // This is only a preview: nothing is stored until saveTheme runs.
        selectedTheme = themes.get(position);
        toolbar.setBackgroundColor(selectedTheme.getToolbarColor());

        applyStatusBarColor(selectedTheme);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void applyStatusBarColor(ColorTheme colorTheme) {
        // Status bar coloring exists only from Lollipop on, so older platforms keep their default
        // status bar during the preview.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(colorTheme.getStatusBarColor());
        }
    }
}
