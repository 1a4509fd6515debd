/*
 * Draws the player widget and turns its three buttons into service commands. Every render starts
 * from a fresh RemoteViews of widget_player with the click intents attached, so a full update
 * never loses the buttons. Ordinary updates only attach the buttons. An APPWIDGET_UPDATE that also
 * carries playback_state sets the title, the artist and the play/pause icon, and pushes the result
 * to every instance of this widget.
 */
package com.velmerix.music.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.velmerix.music.R;
import com.velmerix.music.service.PlayerService;

/**
 * The home-screen widget. PlayerService sends it an explicit APPWIDGET_UPDATE carrying the song
 * (song_id, song_title, song_artist) and playback_state; its buttons send ACTION_PREV, ACTION_PLAY
 * and ACTION_NEXT to the service.
 */
public class MyAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles the standard widget broadcasts first, including calling onUpdate
        // when the intent lists widget ids.
        super.onReceive(context, intent);
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())
                && intent.hasExtra("playback_state")) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            RemoteViews views = buildViews(context);
            // When song_title is absent, the text views keep what the widget_player layout
            // defines, because the views were rebuilt from the layout.
            if (intent.hasExtra("song_title")) {
                views.setTextViewText(R.id.widget_song_title, intent.getStringExtra("song_title"));
                views.setTextViewText(R.id.widget_song_artist, intent.getStringExtra("song_artist"));
            }
            // Only the exact string "playing" shows the pause icon; any other value, or null,
            // shows the play icon.
            boolean playing = "playing".equals(intent.getStringExtra("playback_state"));
            views.setImageViewResource(R.id.widget_play,
                    playing ? R.drawable.ic_notification_pause : R.drawable.ic_notification_play);
            // Looks up every placed instance of this provider, so a broadcast with no widget ids
            // still updates them all.
            manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, MyAppWidgetProvider.class)), views);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context));
    }

    private static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_player);
        views.setOnClickPendingIntent(R.id.widget_prev, serviceAction(context, "com.velmerix.music.ACTION_PREV"));
        views.setOnClickPendingIntent(R.id.widget_play, serviceAction(context, "com.velmerix.music.ACTION_PLAY"));
        views.setOnClickPendingIntent(R.id.widget_next, serviceAction(context, "com.velmerix.music.ACTION_NEXT"));
        return views;
    }

    private static PendingIntent serviceAction(Context context, String action) {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(action);
        // All three requests use code 0 but different actions; Intent.filterEquals compares
        // actions, so the PendingIntents stay separate. FLAG_IMMUTABLE is required on newer
        // Android versions.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
