/*
 * Asks every widget of this provider to redraw by broadcasting the standard update action,
 * addressed to the provider class, with all its widget ids collected from the widget manager.
 */
package de.galdeto.boxtogo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import de.galdeto.boxtogo.utils.Log;

public class WidgetProviderChildProtection extends AppWidgetProvider
{
	/**
	 * Sends the widget update to each of this provider's widgets.
	 */
	public static void updateAll(Context context)
	{
		int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderChildProtection.class));
		Log.d("WidgetProviderChildProtection.updateAll: ids = " + ids.length);
		Intent intent = new Intent(context, WidgetProviderChildProtection.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// AppWidgetProvider.onReceive passes the ids from this extra on to onUpdate.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		context.sendBroadcast(intent);
	}
}
