/*
 * Edits the settings of box 0 only, plus the app-wide demo flag. IDS and KEYS are parallel arrays,
 * so the field at IDS[i] is loaded from and saved to preference KEYS[i]; adding a field means
 * adding to both at the same index. Save writes every field trimmed, stores the demo flag under
 * box -1 and closes the screen, while leaving any other way stores nothing.
 */
package de.galdeto.boxtogo.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

/**
 * The settings of box 0, and the demo mode.
 */
public class BoxSettings extends BoxToGoActivity
{
	private static final int BOX_ID = 0;
	private static final int[] IDS = { R.id.editTextName, R.id.editTextAddress, R.id.editTextUser, R.id.editTextPassword, R.id.editTextCountryCode, R.id.editTextAreaCode };
	private static final String[] KEYS = { "name", "address", "user", "password", "countrycode", "areacode" };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Settings.refreshThemeAndLanguage(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.box_settings);
		setTitle(R.string.boxSettings);

		for (int i = 0; i < IDS.length; i++)
		{
			((EditText) findViewById(IDS[i])).setText(Settings.getPreference(this, BOX_ID, KEYS[i]));
		}
		final CheckBox checkBoxDemo = (CheckBox) findViewById(R.id.checkBoxDemo);
		checkBoxDemo.setChecked(Tools.isDemo(this));

		findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				for (int i = 0; i < IDS.length; i++)
				{
					Settings.setPreference(BoxSettings.this, BOX_ID, KEYS[i], ((EditText) findViewById(IDS[i])).getText().toString().trim());
				}
				// Box -1 holds settings shared by all boxes, the same slot BoxChoose reads "boxid"
				// from.
				Settings.setPreference(BoxSettings.this, -1, "demo", checkBoxDemo.isChecked());
				Log.d("BoxSettings.onClick: saved");
				finish();
			}
		});
	}
}
