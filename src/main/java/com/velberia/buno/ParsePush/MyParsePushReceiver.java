/*
 * Parse push receiver that, on every push, posts a sync-start event on the shared bus and then
 * starts a background fetch with the receiving context.
 */
package com.velberia.buno.ParsePush;

import android.content.Context;
import android.content.Intent;

import com.velberia.buno.Global.BusProvider;
import com.velberia.buno.Global.ParseAsyncTaskFetch;
import com.velberia.buno.OttoBusEvents.SyncStarted;
import com.parse.ParsePushBroadcastReceiver;

public class MyParsePushReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushReceive(final Context context, final Intent intent) {
        // Registration only brackets the post, so the receiver is not left on the bus after this
        // call returns.
        BusProvider.getInstance().register(this);
        BusProvider.getInstance().post(new SyncStarted());
        BusProvider.getInstance().unregister(this);

        ParseAsyncTaskFetch asyncTaskFetch = new ParseAsyncTaskFetch(context);
        asyncTaskFetch.execute();
    }
}
