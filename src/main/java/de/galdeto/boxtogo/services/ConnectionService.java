/*
 * Each start command runs on a new thread of its own. work reads the action and box id, connects
 * to the box, performs the action and, for the child protection actions, stores the box's new
 * child protection state in MiscDatabase. Every run is framed by a startRefreshAnimation broadcast
 * and a stopRefreshAnimation broadcast sent in finally, both going to CallLock and Main. Failures
 * are logged and their message is shown as a toast on the main thread. stopSelf with the start id
 * stops the service only when no later start has come in.
 */
package de.galdeto.boxtogo.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallLock;
import de.galdeto.boxtogo.child_protection.ChildProtectionAccessProfile;
import de.galdeto.boxtogo.child_protection.ChildProtectionAllowedIpAddressesDialog;
import de.galdeto.boxtogo.child_protection.ChildProtectionArray;
import de.galdeto.boxtogo.child_protection.ChildProtectionProfileDialog;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.PhonebookDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.utils.Log;

import java.util.HashMap;

/**
 * Runs each start's "action" against the box on a worker thread, between the refresh broadcasts,
 * and shows a failure's message.
 */
public class ConnectionService extends Service
{
	/**
	 * Bound to the main looper so the toast can be shown from the worker thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				work(intent);
				stopSelf(startId);
			}
		}.start();
		// Not restarted with this intent if the process is killed, so an interrupted action is
		// lost.
		return START_NOT_STICKY;
	}

	private void broadcast(String action)
	{
		for (String update : new String[] { CallLock.INTENT_UPDATE, Main.INTENT_UPDATE })
		{
			// setPackage keeps the broadcast inside this app.
			sendBroadcast(new Intent(update).setPackage(getPackageName()).putExtra("action", action));
		}
	}

	private void work(Intent intent)
	{
		String action = intent.getStringExtra("action");
		int boxId = intent.getIntExtra("boxid", 0);
		Log.d("ConnectionService.work: action = " + action + ", boxId = " + boxId);
		broadcast("startRefreshAnimation");
		try
		{
			// Any exception from connecting or from the action below lands in the catch, and its
			// message becomes the toast.
			Connection connection = Connection.connectionHelper(this, boxId, R.string.app_name);
			switch (action)
			{
				case "phonebook":
					PhonebookDatabase.getInstance().write(getContentResolver(), boxId, connection.readPhonebookEntries());
					// Returning skips the misc table update, while finally still sends the stop
					// broadcast.
					return;
				case "setChildProtectionProfile":
					connection.setChildProtectionProfiles((HashMap<String, String>) intent.getSerializableExtra("deviceMap"));
					break;
				case "lockDevice":
					connection.lockChildProtectionDevice(intent.getStringExtra("device"), intent.getBooleanExtra("lock", true));
					break;
				case "childProtectionTicket":
					connection.childProtectionTicket(intent.getStringExtra("device"));
					break;
				case "loadChildProtectionProfile":
					// Started from the service, which has no activity task of its own, hence
					// FLAG_ACTIVITY_NEW_TASK.
					startActivity(new Intent(this, ChildProtectionProfileDialog.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("boxid", boxId)
							.putExtra("profile", connection.getChildProtectionProfile(intent.getStringExtra("profile"))));
					return;
				case "saveChildProtectionProfile":
					connection.saveChildProtectionProfile((ChildProtectionAccessProfile) intent.getParcelableExtra("profile"));
					break;
				case "loadChildProtectionList":
					startActivity(new Intent(this, ChildProtectionAllowedIpAddressesDialog.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("boxid", boxId)
							.putExtra("data", connection.getAllowedIpAddresses()));
					return;
				case "saveChildProtectionList":
					connection.saveAllowedIpAddresses(intent.getStringArrayExtra("data"));
					break;
			}
			// The child protection actions end with the box's new state in the misc table.
			MiscDatabase.getInstance().replaceChildProtection(getContentResolver(), boxId, new ChildProtectionArray(boxId, connection.getChildProtection()));
		}
		catch (final Exception e)
		{
			Log.w("ConnectionService.work: action = " + action, e);
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(ConnectionService.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		}
		finally
		{
			broadcast("stopRefreshAnimation");
		}
	}
}
