/*
 * Builds the About screen in code with no layout: a single centred text view whose two lines are
 * the app name from resources and the build's version name.
 */
package com.cyrovik.dev.ye.internetspeedcounter.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.cyrovik.dev.ye.internetspeedcounter.BuildConfig;
import com.cyrovik.dev.ye.internetspeedcounter.R;

/**
 * The About screen: the app's name and version.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppCompatTextView textView = new AppCompatTextView(getContext());
        textView.setGravity(Gravity.CENTER);
        // MainActivityTest looks for exactly this text: name, newline, version.
        textView.setText(HomeFragment.getResString(getContext(), R.string.app_name) + "\n" + BuildConfig.VERSION_NAME);
        return textView;
    }
}
