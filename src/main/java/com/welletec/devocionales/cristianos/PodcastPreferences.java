package com.welletec.devocionales.cristianos;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/** Podcast settings screen: the player type (stream, or download first). */
@SuppressWarnings("deprecation")
public class PodcastPreferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /** The chosen player type; STREAM when none or an unknown one is stored. */
    public static PlayerType getPlayerType(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", null);
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
