/*
 * Supplies the RemoteViewsFactory that fills each widget's grid: one StackRemoteViewsFactory per
 * adapter intent, with the widget id in its extras.
 */
package com.sec.android.favoriteappwidget;

import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

public class FavoriteWidgetService extends RemoteViewsService {

	/**
	 * A direct startService also builds a factory from the start intent; START_REDELIVER_INTENT
	 * asks the system to redeliver that intent if the process is killed.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.d("FavoriteAppWidget", "FavoriteWidgetService.onStartCommand");

		new StackRemoteViewsFactory(
				this.getApplicationContext(), intent);
		return START_REDELIVER_INTENT;
	}

	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		Log.d("FavoriteWidgetService", "onGetViewFactory : ");
		return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
	}

}
