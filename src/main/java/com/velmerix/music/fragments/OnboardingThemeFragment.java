/*
 * Theme picker slide: it shows which of three themes is chosen and stores the choice as
 * "current_theme" in the "settings_prefs" preferences. The keys come from
 * ThemeActivity.getThemeChoices, and the glass, light and dark buttons write the first element of
 * list entries 0, 1 and 2. The startup switch instead compares the stored value with the literals
 * "glass", "simple_light" and "simple_dark", so the indicator only matches a saved choice when
 * those list keys equal the literals. With nothing stored yet, glass is selected and saved at
 * once, so later reads find a value.
 */
package com.velmerix.music.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velmerix.music.R;
import com.velmerix.music.ThemeActivity;

import java.util.List;

public class OnboardingThemeFragment extends Fragment {

    /**
     * Filled in onActivityCreated; the click handlers index 0 to 2, so the list needs at least
     * three entries or a click throws IndexOutOfBoundsException.
     */
    private List<Pair<String, String>> themes;

    /**
     * Each select method makes one indicator VISIBLE and the other two INVISIBLE rather than GONE,
     * so the layout keeps their space and nothing shifts when the choice changes.
     */
    private void selectGlassTheme() {
        getView().findViewById(R.id.selected_indicator_glass).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.selected_indicator_light).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.selected_indicator_dark).setVisibility(View.INVISIBLE);
    }

    private void selectLightTheme() {
        getView().findViewById(R.id.selected_indicator_glass).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.selected_indicator_light).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.selected_indicator_dark).setVisibility(View.INVISIBLE);
    }

    private void selectDarkTheme() {
        getView().findViewById(R.id.selected_indicator_glass).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.selected_indicator_light).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.selected_indicator_dark).setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        themes = ThemeActivity.getThemeChoices(getActivity());
        String theme = getActivity()
                .getSharedPreferences("settings_prefs", Context.MODE_PRIVATE)
                .getString("current_theme", null);

        // A null string means no theme was ever saved; glass is shown and entry 0's key is
        // written, the same value the glass button writes.
        if (theme == null) {
            selectGlassTheme();
            getActivity().getSharedPreferences("settings_prefs", Context.MODE_PRIVATE)
                    .edit().putString("current_theme", themes.get(0).first).apply();
        }
        else {
            // A stored value matching no case leaves all three indicators in their layout's
            // initial state.
            switch (theme) {
                case "glass":
                    selectGlassTheme();
                    break;
                case "simple_light":
                    selectLightTheme();
                    break;
                case "simple_dark":
                    selectDarkTheme();
                    break;
            }
        }

        // Each handler updates the indicator first and then saves the key; apply() writes to disk
        // asynchronously, so the in-memory preference changes immediately.
        getView().findViewById(R.id.theme_glass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectGlassTheme();
                getActivity().getSharedPreferences("settings_prefs", Context.MODE_PRIVATE)
                        .edit().putString("current_theme", themes.get(0).first).apply();
            }
        });
        getView().findViewById(R.id.theme_light).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLightTheme();
                getActivity().getSharedPreferences("settings_prefs", Context.MODE_PRIVATE)
                        .edit().putString("current_theme", themes.get(1).first).apply();
            }
        });
        getView().findViewById(R.id.theme_dark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDarkTheme();
                getActivity().getSharedPreferences("settings_prefs", Context.MODE_PRIVATE)
                        .edit().putString("current_theme", themes.get(2).first).apply();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_theme_selection, container, false);
    }
}
