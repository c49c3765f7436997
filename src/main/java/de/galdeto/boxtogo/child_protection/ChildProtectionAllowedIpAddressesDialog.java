/*
 * Shows a full-screen checklist of allowed IP entries passed in the "data" extra, where each item
 * is a text part and a "1" or "0" flag joined by Constants.LIST_SEPARATOR. The text part becomes
 * the list label, and the flag sets whether it starts checked. OK rebuilds each item from its
 * label and current check state, then sends the list to ConnectionService with the action
 * "saveChildProtectionList". With no items it only shows a toast, and no OK handler is attached.
 */
package de.galdeto.boxtogo.child_protection;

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
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.Constants;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

public class ChildProtectionAllowedIpAddressesDialog extends BoxToGoActivity {

	private Context context = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Settings.refreshDialogThemeAndLanguage(context);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.child_protection_allowed_ip_addresses);

		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Reads from the launching intent; that same intent is copied below, so its other extras
		// are passed through to the service.
		String[] values = getIntent().getStringArrayExtra("data");
		Log.d("ChildProtectionAllowedIpAddressesDialog.onCreate: values = " + Tools.arrayToString(values));

		if (values != null && values.length > 0) {
			final ListView listView = (ListView) findViewById(R.id.listView);

			final String[] ipAddresses = new String[values.length];

			for (int i = 0; i < values.length; i++) {
				// String.split takes a regular expression, so the separator is matched as a
				// pattern.
				ipAddresses[i] = values[i].split(Constants.LIST_SEPARATOR)[0];
			}

			listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, ipAddresses));

			for (int i = 0; i < values.length; i++) {
				listView.setItemChecked(i, "1".equals(values[i].split(Constants.LIST_SEPARATOR)[1]));
			}

			Button buttonOk = (Button) findViewById(R.id.buttonOk);

			buttonOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					for (int i = 0; i < ipAddresses.length; i++) {
						// A label such as "host (note)" is cut to "host" before the flag is added,
						// so a trailing parenthesised part is not saved.
						if (Tools.match(ipAddresses[i], "(.*?) \\(.*?\\)") != null) {
							ipAddresses[i] = Tools.match(ipAddresses[i], "(.*?) \\(");
						}
						// For example, a checked "host" becomes "host", the separator, then "1".
						ipAddresses[i] += Constants.LIST_SEPARATOR + (listView.isItemChecked(i) ? "1" : "0");
					}

					Log.d("ChildProtectionAllowedIpAddressesDialog.onCreate: values = " + Tools.arrayToString(ipAddresses));

					Intent intent= new Intent(getIntent());
					intent.setClass(context, ConnectionService.class);
					intent.putExtra("action", "saveChildProtectionList");
					intent.putExtra("data", ipAddresses);
					Main.startService(context, intent);

					finish();
				}
			});
		}
		else {
			Toast.makeText(context, R.string.emptyAllowedIpAddresses, Toast.LENGTH_LONG).show();
		}
	}
}
