/*
 * Shows the child protection entries of the chosen box from MiscDatabase through a
 * ChildProtectionAdapter with a text filter, and sends work to ConnectionService through intents
 * carrying an action and a box id. The service broadcasts startRefreshAnimation and
 * stopRefreshAnimation under INTENT_UPDATE. While resumed, the activity's receiver shows the
 * progress bar for the first and re-queries the list with the current filter on the second.
 * Tapping a device row opens its dialog for a result, while profile and allowed-address rows ask
 * the service to load them, and the service opens their dialogs itself.
 */
package de.galdeto.boxtogo.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.child_protection.ChildProtectionAdapter;
import de.galdeto.boxtogo.child_protection.ChildProtectionDeviceDialog;
import de.galdeto.boxtogo.child_protection.ChildProtectionEntry;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.integration.ContactListDialog;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.BoxSettings;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;

/**
 * The child protection list of the chosen box, and the menu to refresh it, edit the call monitor
 * blacklist and set up the box.
 */
public class Main extends BoxToGoActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Action of the broadcasts ConnectionService sends; the receiver registered in onResume
	 * listens for it.
	 */
	public static final String INTENT_UPDATE = "de.galdeto.boxtogo.Main.UPDATE";

	private static final int MENU_REFRESH = 1;
	private static final int MENU_CALL_MONITOR_BLACKLIST = 2;
	private static final int MENU_BOX_SETTINGS = 3;
	/**
	 * Request codes are matched only in onActivityResult, and menu ids only in
	 * onOptionsItemSelected, so the shared value 1 does not clash.
	 */
	private static final int REQUEST_DEVICE = 1;
	private static final int REQUEST_CONTACT_LIST = 2;

	private ChildProtectionAdapter adapter;
	private BroadcastReceiver updateReceiver;

	public static void startService(Context context, Intent intent)
	{
		Log.d("Main.startService: action = " + intent.getStringExtra("action"));
		context.startService(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Settings.refreshThemeAndLanguage(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setTitle(R.string.childProtection);

		// query(null) loads every entry; later filter text from the list goes through runQuery
		// into the same query.
		adapter = new ChildProtectionAdapter(this, query(null));
		adapter.setFilterQueryProvider(new FilterQueryProvider()
		{
			@Override
			public Cursor runQuery(CharSequence constraint)
			{
				return query(constraint);
			}
		});
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(this);

		updateReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getStringExtra("action");
				Log.d("Main.onCreate.onReceive: action = " + action);
				// Any action other than startRefreshAnimation hides the bar, so a stop broadcast
				// ends the animation before the list is reloaded.
				findViewById(R.id.progressBar).setVisibility("startRefreshAnimation".equals(action) ? View.VISIBLE : View.GONE);
				if ("stopRefreshAnimation".equals(action))
				{
					// Passes the current filter text so a reload keeps the rows the user had
					// narrowed to.
					adapter.changeCursor(query(((ListView) findViewById(R.id.list)).getTextFilter()));
				}
			}
		};
	}

	private Cursor query(CharSequence constraint)
	{
		// Uses the box id stored in the preferences as it is, including -1, with TYPE_ALL so every
		// kind of entry is read.
		return MiscDatabase.getInstance().queryChildProtectionCursor(getContentResolver(), BoxChoose.getBoxId(this), ChildProtectionEntry.TYPE_ALL, constraint);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Registered only while resumed and removed in onPause, so broadcasts arriving while the
		// screen is in the background are not seen here.
		registerReceiver(updateReceiver, new IntentFilter(INTENT_UPDATE));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(updateReceiver);
	}

	private Intent serviceIntent(String action, int boxId)
	{
		Intent intent = new Intent(this, ConnectionService.class);
		intent.putExtra("action", action);
		intent.putExtra("boxid", boxId);
		return intent;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The entry is taken from the row view's tag rather than from the click's position or id.
		ChildProtectionEntry entry = (ChildProtectionEntry) view.getTag();
		Log.d("Main.onItemClick: entry = " + entry);
		if (entry.getType() == ChildProtectionEntry.TYPE_DEVICE)
		{
			Intent intent = new Intent(this, ChildProtectionDeviceDialog.class);
			intent.putExtra("boxid", entry.getBoxId());
			intent.putExtra("device", entry.getDeviceOrProfileId());
			startActivityForResult(intent, REQUEST_DEVICE);
		}
		else if (entry.getType() == ChildProtectionEntry.TYPE_ACCESS_PROFILES)
		{
			// The service fetches the profile from the box and opens the profile dialog itself, so
			// no result comes back here.
			startService(this, serviceIntent("loadChildProtectionProfile", entry.getBoxId()).putExtra("profile", entry.getDeviceOrProfileId()));
		}
		else if (entry.getType() == ChildProtectionEntry.TYPE_ALLOWED_IP_ADDRESSES)
		{
			startService(this, serviceIntent("loadChildProtectionList", entry.getBoxId()));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled dialog, or one that returns no data, changes nothing.
		if (resultCode != RESULT_OK || data == null)
		{
			return;
		}
		// The device dialog may ask for a list reload, or only for the progress bar, which then
		// stays until an update broadcast hides it.
		if (requestCode == REQUEST_DEVICE && "refresh".equals(data.getStringExtra("action")))
		{
			adapter.changeCursor(query(((ListView) findViewById(R.id.list)).getTextFilter()));
		}
		else if (requestCode == REQUEST_DEVICE && "startRefreshAnimation".equals(data.getStringExtra("action")))
		{
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		}
		else if (requestCode == REQUEST_CONTACT_LIST)
		{
			// Stores whatever box, preference key and contacts the list dialog returns, so the
			// dialog's result decides where the contacts land.
			Settings.setPreference(this, data.getIntExtra("boxid", 0), data.getStringExtra("preference"), data.getStringExtra("contacts"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.refresh);
		menu.add(Menu.NONE, MENU_CALL_MONITOR_BLACKLIST, Menu.NONE, R.string.callMonitorBlacklist);
		menu.add(Menu.NONE, MENU_BOX_SETTINGS, Menu.NONE, R.string.boxSettings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The every-box value -1 is raised to 0, so the menu's actions then work on box 0.
		int boxId = Math.max(BoxChoose.getBoxId(this), 0);
		switch (item.getItemId())
		{
			case MENU_REFRESH:
				// "refresh" matches no case in ConnectionService.work, so there it only re-reads
				// the child protection state into the misc table.
				startService(this, serviceIntent("refresh", boxId));
				return true;
			case MENU_CALL_MONITOR_BLACKLIST:
				Intent intent = new Intent(this, ContactListDialog.class);
				intent.putExtra("boxid", boxId);
				intent.putExtra("title", getString(R.string.callMonitorBlacklist));
				intent.putExtra("preference", "callmonitorblacklist");
				// The stored blacklist is sent along so the dialog starts from the current
				// contacts.
				intent.putExtra("contacts", Settings.getPreference(this, boxId, "callmonitorblacklist", ""));
				startActivityForResult(intent, REQUEST_CONTACT_LIST);
				return true;
			case MENU_BOX_SETTINGS:
				startActivity(new Intent(this, BoxSettings.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
