/*
 * Shows a full-screen activity for one child-protection device of a box, found by the "device"
 * extra or, failing that, by the launching widget's action name. The device's access profiles fill
 * a single-choice list. Buttons assign or edit the checked profile, hide or unhide the device, and
 * either extend its time or lock/unlock it, depending on a box version check. Assign, extend and
 * lock go through private helpers that each send one action intent to ConnectionService and set an
 * OK result asking the caller to start its refresh animation. Every button finishes the activity
 * right after issuing its action.
 */
package de.galdeto.boxtogo.child_protection;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.widget.WidgetEntry;
import de.galdeto.boxtogo.widget.WidgetProviderChildProtection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChildProtectionDeviceDialog extends BoxToGoActivity
{
	/**
	 * Alias of the activity itself, used wherever a Context is needed, including inside the
	 * anonymous click listeners.
	 */
	private Context context = this;

	/**
	 * Device entry resolved in onCreate; the click listeners read it later and are attached only
	 * when it is non-null.
	 */
	private ChildProtectionEntry entry = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Applied before super.onCreate and setContentView so the theme and language are in effect
		// when the layout is inflated.
		Settings.refreshDialogThemeAndLanguage(context);

		Log.d("ChildProtectionDeviceDialog.onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.child_protection_device);

		// Stretches the window to the full screen width and height, so the list and buttons get
		// all available space.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// A missing box id defaults to 0 and a missing device id to null.
		final int boxId = getIntent().getIntExtra("boxid", 0);
		String deviceId = getIntent().getStringExtra("device");

		Log.d("ChildProtectionDeviceDialog.onCreate: boxId = " + boxId + ", deviceId = " + deviceId);

		// Used only for the title fallback below; a missing widget id is passed as
		// INVALID_APPWIDGET_ID, and a null result skips the fallback.
		final WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));

		Log.d("ChildProtectionDeviceDialog.onCreate: widgetEntry = " + widgetEntry);

		// Only device-type rows of this box are loaded, so both lookups below can match devices
		// only.
		ChildProtectionArray childProtectionArray = MiscDatabase.getInstance().queryChildProtection(context.getContentResolver(), boxId, ChildProtectionEntry.TYPE_DEVICE);

		entry = childProtectionArray.findByDeviceOrProfileId(deviceId, ChildProtectionEntry.TYPE_DEVICE);

		// fall back to the widget's action name when the device id is unknown
		if (entry == null && widgetEntry != null)
			entry = childProtectionArray.findByTitle(widgetEntry.getActionName(), ChildProtectionEntry.TYPE_DEVICE);

		Log.d("ChildProtectionDeviceDialog.onCreate: entry = " + entry);

		if (entry != null)
		{
			setTitle(entry.getTitle());

			Log.d("ChildProtectionDeviceDialog.onCreate: entry = " + entry);

			final ListView listView = (ListView) findViewById(R.id.listView);

			// Keys and values are copied from the same unchanged map, so position i of the shown
			// names matches position i of the profile ids; the click handlers rely on this to turn
			// a checked row back into an id.
			final List<String> profileNamesKeys = new ArrayList<String>(entry.getProfiles().keySet());

			final List<String> profileNamesValues = new ArrayList<String>(entry.getProfiles().values());

			listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, profileNamesValues));

			// Pre-selects the row whose id equals the device's current profile, e.g. keys [p1, p2]
			// with current profile p2 checks row 1.
			listView.setItemChecked(profileNamesKeys.indexOf(entry.getProfile()), true);

			Button buttonAssign = (Button) findViewById(R.id.buttonAssign);

			buttonAssign.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// No row is checked while the current profile isn't listed and none was picked.
					if (listView.getCheckedItemPosition() == ListView.INVALID_POSITION)
						return;

					String profile = profileNamesKeys.get(listView.getCheckedItemPosition());

					Log.d("ChildProtectionDeviceDialog.onCreate.onClick.assign: profile = " + profile);

					setProfile(entry, profile);

					finish();
				}
			});

			Button buttonEdit = (Button) findViewById(R.id.buttonEdit);

			buttonEdit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (listView.getCheckedItemPosition() == ListView.INVALID_POSITION)
						return;

					String profile = profileNamesKeys.get(listView.getCheckedItemPosition());

					Log.d("ChildProtectionDeviceDialog.onCreate.onClick.edit: profile = " + profile);

					// Asks the service to load the checked profile for editing; unlike assign,
					// extend and lock, this path sets no result before finishing.
					Intent intent = new Intent(context, ConnectionService.class);

					intent.putExtra("action", "loadChildProtectionProfile");
					intent.putExtra("boxid", entry.getBoxId());
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID));
					intent.putExtra("profile", profile);

					Main.startService(context, intent);

					finish();
				}
			});

			final Button buttonHide = (Button) findViewById(R.id.buttonHide);

			// Per-box list of hidden device ids; a null result is treated as an empty list so
			// contains/add/remove work below.
			List<String> hiddenDevices = Settings.getListPreference(context, boxId, "hiddenChildProtectionDevices", null);

			if (hiddenDevices == null)
				hiddenDevices = new ArrayList<String>();

			// Decided once when the dialog opens; the button label and the click action both
			// follow this snapshot, so one click flips the state shown.
			final boolean isHidden = hiddenDevices.contains(entry.getDeviceOrProfileId());

			buttonHide.setText(isHidden ? R.string.unhide : R.string.hide);

			final List<String> hiddenDevicesFinal = hiddenDevices;

			buttonHide.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (isHidden)
						hiddenDevicesFinal.remove(entry.getDeviceOrProfileId());

					else
					{
						hiddenDevicesFinal.add(entry.getDeviceOrProfileId());

						Toast.makeText(context, R.string.hiddenDevicesHint, Toast.LENGTH_LONG).show();
					}

					// The whole updated list is written back under the same per-box key, the
					// caller gets a refresh result, and all child-protection widgets are redrawn
					// with the new hidden state.
					Settings.setPreference(context, entry.getBoxId(), "hiddenChildProtectionDevices", hiddenDevicesFinal);

					Intent intent = new Intent();

					intent.putExtra("action", "refresh");

					setResult(Activity.RESULT_OK, intent);

					WidgetProviderChildProtection.updateAll(context);

					finish();
				}
			});

			Button buttonExtend = (Button) findViewById(R.id.buttonExtend);

			// Extend and Lock are mutually exclusive: boxes passing the minimum sub-version check
			// get Lock, all others get Extend.
			buttonExtend.setVisibility(BoxInfo.hasMinSubVersion(context, boxId, "07.19") ? View.GONE : View.VISIBLE);

			// Each explanatory text follows its button's visibility.
			findViewById(R.id.textViewExtend).setVisibility(buttonExtend.getVisibility());

			buttonExtend.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					ticket(entry);

					finish();
				}
			});

			Button buttonLock = (Button) findViewById(R.id.buttonLock);

			buttonLock.setVisibility(BoxInfo.hasMinSubVersion(context, boxId, "07.19") ? View.VISIBLE : View.GONE);

			buttonLock.setText(entry.isLocked() ? R.string.unlock : R.string.lock);

			findViewById(R.id.textViewLock).setVisibility(buttonLock.getVisibility());

			buttonLock.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Requests the opposite of the stored lock state, so a locked device is
					// unlocked and an unlocked one locked.
					lock(entry, !entry.isLocked());

					finish();
				}
			});
		}

		else
		{
			// Reached when neither the device id nor the widget title matched a device; the caller
			// receives RESULT_CANCELED.
			setResult(Activity.RESULT_CANCELED);

			Toast.makeText(context, R.string.deviceNotFound, Toast.LENGTH_LONG).show();

			finish();
		}
	}

	/**
	 * Sends a lockDevice action with the device id and target lock state; this activity only
	 * records an OK result telling the caller to start its refresh animation.
	 */
	private void lock(ChildProtectionEntry entry, boolean lock)
	{
		// Bundle.getInt returns 0 when the widget id extra is absent.
		int appWidgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

		Log.d("ChildProtectionDeviceDialog.lock: entry = " + entry + ", widgetId = " + appWidgetId);

		Intent intent = new Intent(context, ConnectionService.class);

		intent.putExtra("action", "lockDevice");
		intent.putExtra("boxid", entry.getBoxId());
		intent.putExtra("device", entry.getDeviceOrProfileId());
		intent.putExtra("lock", lock);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		Main.startService(context, intent);

		intent = new Intent();

		intent.putExtra("action", "startRefreshAnimation");

		setResult(Activity.RESULT_OK, intent);
	}

	/**
	 * Same flow as lock, but sends childProtectionTicket for the device and carries no lock flag.
	 */
	private void ticket(ChildProtectionEntry entry)
	{
		int appWidgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

		Log.d("ChildProtectionDeviceDialog.ticket: entry = " + entry + ", widgetId = " + appWidgetId);

		Intent intent = new Intent(context, ConnectionService.class);

		intent.putExtra("action", "childProtectionTicket");
		intent.putExtra("boxid", entry.getBoxId());
		intent.putExtra("device", entry.getDeviceOrProfileId());
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		Main.startService(context, intent);

		intent = new Intent();

		intent.putExtra("action", "startRefreshAnimation");

		setResult(Activity.RESULT_OK, intent);
	}

	/**
	 * Wraps the assignment in a one-entry map, e.g. {deviceId -> p2}, sent as the deviceMap extra;
	 * HashMap is Serializable, which lets putExtra carry it.
	 */
	private void setProfile(ChildProtectionEntry entry, String profile)
	{
		int appWidgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

		Log.d("ChildProtectionDeviceDialog.setProfile: entry = " + entry + ", profile = " + profile + ", widgetId = " + appWidgetId);

		Intent intent = new Intent(context, ConnectionService.class);

		intent.putExtra("action", "setChildProtectionProfile");
		intent.putExtra("boxid", entry.getBoxId());
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(entry.getDeviceOrProfileId(), profile);
		intent.putExtra("deviceMap", map);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		Main.startService(context, intent);

		intent = new Intent();

		intent.putExtra("action", "startRefreshAnimation");

		setResult(Activity.RESULT_OK, intent);
	}
}
