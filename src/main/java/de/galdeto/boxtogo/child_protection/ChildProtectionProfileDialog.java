/*
 * Edits one child protection access profile in a dialog that fills the window. onCreate fills the
 * form from the profile passed in the intent. The save button copies the form back into that same
 * profile object, hands it with the box id to ConnectionService under the action
 * saveChildProtectionProfile, and closes. Each of the three choices is an int that indexes a
 * radio-button id array, and check and checked translate between the constant and the button in
 * both directions.
 */
package de.galdeto.boxtogo.child_protection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

/**
 * Shows an access profile (extra "profile") as a dialog; Save sends the edited profile to the box.
 */
public class ChildProtectionProfileDialog extends BoxToGoActivity
{
	/**
	 * The radio buttons of each choice, in the order of its constants.
	 */
	private static final int[] TIME_IDS = { R.id.radioTimeUnlimited, R.id.radioTimeNever, R.id.radioTimeLimited };
	/**
	 * Budget 0 is unlimited and 1 limited; filter 0 is whitelist and 1 blacklist, the same order
	 * as the words Connection.saveChildProtectionProfile sends for these indexes.
	 */
	private static final int[] BUDGET_IDS = { R.id.radioBudgetUnlimited, R.id.radioBudgetLimited };
	private static final int[] FILTER_IDS = { R.id.radioFilterWhitelist, R.id.radioFilterBlacklist };

	private Context context = this;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate and setContentView so the views are inflated with the chosen
		// theme and language.
		Settings.refreshDialogThemeAndLanguage(context);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.child_protection_profile);
		// Stretches the dialog-themed window to fill the screen in both directions.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		final int boxId = getIntent().getIntExtra("boxid", 0);
		// The profile extra must be present, since setTitle dereferences it right away.
		final ChildProtectionAccessProfile profile = getIntent().getParcelableExtra("profile");
		Log.d("ChildProtectionProfileDialog.onCreate: boxId = " + boxId + ", profile = " + profile);
		setTitle(profile.getName());

		final EditText editTextName = (EditText) findViewById(R.id.editTextName);
		editTextName.setText(profile.getName());
		// A profile whose name cannot be edited still shows its name, and Save then keeps the old
		// name.
		editTextName.setEnabled(profile.isNameEditable());
		// An out-of-range value such as -1 leaves every button of the group unchecked.
		check(TIME_IDS, profile.getTimeLimit());
		check(BUDGET_IDS, profile.getBudget());
		check(FILTER_IDS, profile.getFilter());
		final CheckBox checkBoxShareBudget = (CheckBox) findViewById(R.id.checkBoxShareBudget);
		checkBoxShareBudget.setChecked(profile.isShareBudget());
		final CheckBox checkBoxDisallowGuest = (CheckBox) findViewById(R.id.checkBoxDisallowGuest);
		checkBoxDisallowGuest.setChecked(profile.isDisallowGuest());
		final CheckBox checkBoxParental = (CheckBox) findViewById(R.id.checkBoxParental);
		checkBoxParental.setChecked(profile.isParental());
		final CheckBox checkBoxBpjm = (CheckBox) findViewById(R.id.checkBoxBpjm);
		checkBoxBpjm.setChecked(profile.isBpjm());
		((TextView) findViewById(R.id.textViewNetApps)).setText(getString(R.string.netApplications, Tools.removeTags(Tools.implode(profile.getNetAppNames(), ", "))));

		findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The name is trimmed, so "  Kids " is saved as "Kids".
				if (profile.isNameEditable())
				{
					profile.setName(editTextName.getText().toString().trim());
				}
				// When no button of a group is checked, checked returns the loaded value, so an
				// unset -1 stays -1 and Connection then sends an empty word for it.
				profile.setTimeLimit(checked(TIME_IDS, profile.getTimeLimit()));
				profile.setBudget(checked(BUDGET_IDS, profile.getBudget()));
				profile.setFilter(checked(FILTER_IDS, profile.getFilter()));
				profile.setShareBudget(checkBoxShareBudget.isChecked());
				profile.setDisallowGuest(checkBoxDisallowGuest.isChecked());
				profile.setParental(checkBoxParental.isChecked());
				profile.setBpjm(checkBoxBpjm.isChecked());

				Intent intent = new Intent(context, ConnectionService.class);
				intent.putExtra("action", "saveChildProtectionProfile");
				intent.putExtra("boxid", boxId);
				intent.putExtra("profile", profile);
				// The service does the network save; the dialog finishes at once without waiting
				// for the result.
				Main.startService(context, intent);
				finish();
			}
		});
	}

	private void check(int[] ids, int value)
	{
		// Example: budget 1 checks R.id.radioBudgetLimited, while budget 2 or -1 checks nothing.
		if (value >= 0 && value < ids.length)
		{
			((RadioButton) findViewById(ids[value])).setChecked(true);
		}
	}

	/**
	 * The index of the checked radio button, or the value as it was when none is checked.
	 */
	private int checked(int[] ids, int value)
	{
		// Buttons are tried in index order, so if several were checked the lowest index would win.
		for (int i = 0; i < ids.length; i++)
		{
			if (((RadioButton) findViewById(ids[i])).isChecked())
			{
				return i;
			}
		}
		return value;
	}
}
