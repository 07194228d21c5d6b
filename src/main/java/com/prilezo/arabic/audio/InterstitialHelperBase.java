/*
 * Holds static state that every user of this class shares: the current audio item, a flag for
 * waiting on it, a broadcast manager and a receiver. AudioServiceReceiver handles STATE_CHANGED
 * broadcasts. When the state is Paused and awaitingItem is set, it stores the CURRENT_ITEM extra
 * in currentItem and clears the flag, so each request captures one item. All other states and
 * actions are ignored.
 */
package com.prilezo.arabic.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public abstract class InterstitialHelperBase {

    static AudioItem currentItem;
    static boolean awaitingItem;
    static LocalBroadcastManager broadcastManager;
    static AudioServiceReceiver serviceReceiver;
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case "com.prilezo.arabic.audio.broadcast.STATE_CHANGED":
                    String stateString = intent.getStringExtra("com.prilezo.arabic.audio.extra.STATE");
                    // valueOf needs STATE to be the exact name of a PlaybackState constant. Any
                    // other string throws IllegalArgumentException, and a null one throws
                    // NullPointerException.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Preparing:
                            break;
                        case Paused:
                            if (awaitingItem) {
                                currentItem = intent.getParcelableExtra("com.prilezo.arabic.audio.extra.CURRENT_ITEM");
                                awaitingItem = false;
                            }
                            break;
                        case Playing:
                            break;
                        case Stopped:
                            break;
                    }
            }
        }
    }

}
