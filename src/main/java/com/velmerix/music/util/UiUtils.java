package com.velmerix.music.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;

/**
 * Small view and text helpers shared by the lists and search fields.
 */
public class UiUtils {

    /**
     * Splits the text at whitespace into its words, dropping empty ones.
     */
    public static ArrayList<String> tokenize(String text) {
        ArrayList<String> tokens = new ArrayList<>();
        for (String token : text.split("\\s+")) {
            if (!token.isEmpty())
                tokens.add(token);
        }
        return tokens;
    }

    public static void showSoftKeyboard(Context context, View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Enables or disables the view and every view inside it.
     */
    public static void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                setEnabledRecursive(group.getChildAt(i), enabled);
        }
    }
}
