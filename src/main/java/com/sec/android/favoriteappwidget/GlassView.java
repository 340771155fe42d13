/*
 * Waits 700 ms after creation, asks one widget instance's grid to refetch its data, then finishes,
 * so the activity lives only long enough to trigger that refresh.
 */
package com.sec.android.favoriteappwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class GlassView extends Activity {
    int mWidgetId;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // An intent without the widget id gives -1.
        mWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        Log.d("TEST1", "mWidgetId :" + mWidgetId);

        // The delayed message, not onCreate, performs the refresh and the finish, so the activity
        // stays open about 700 ms.
        invalidateHandler.sendEmptyMessageDelayed(0, 700);
    }

    Handler invalidateHandler = new Handler() {
        public void handleMessage(Message msg) {
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(getBaseContext());
            appWidgetManager.notifyAppWidgetViewDataChanged(mWidgetId,
                    R.id.gridview);
            finish();
        }
    };
}
