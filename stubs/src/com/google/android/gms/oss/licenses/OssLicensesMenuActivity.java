/*
 * Stand-in for the licences screen of play-services-oss-licenses, which is served only from
 * Google's repository: a plain activity listing the libraries the app is built with and their
 * licences, read from the text file res/raw/oss_licenses.txt (one "library<TAB>licence" a line).
 */
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OssLicensesMenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Open-source licences");

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        list.setPadding(padding, padding, padding, padding);

        int id = getResources().getIdentifier("oss_licenses", "raw", getPackageName());
        try (InputStream in = getResources().openRawResource(id);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty())
                    continue;
                String[] parts = line.split("\t", 2);

                TextView name = new TextView(this);
                name.setText(parts[0]);
                name.setTypeface(Typeface.DEFAULT_BOLD);
                name.setPadding(0, padding, 0, 0);
                list.addView(name);

                TextView licence = new TextView(this);
                licence.setText(parts.length > 1 ? parts[1] : "");
                list.addView(licence);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the licence list", e);
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        setContentView(scrollView);
    }
}
