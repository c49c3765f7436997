/*
 * Shows a screen for one calls-list entry on which the user blocks or unblocks its number on the
 * box given by boxId. It does this through the box call-lock list or through an entry in a
 * blocking phonebook, and keeps a call-monitor blacklist in the preferences in step. The arrow
 * buttons shorten the number from its end, and that shortened form is what gets locked, looked up
 * and removed. Box work runs on new threads and reports only through handler, which closes the
 * screen on success, opens dialogs for errors or several matches, and always hides the progress
 * bar.
 */
package de.galdeto.boxtogo.callslist;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.contact.ContactList;
import de.galdeto.boxtogo.database.PhonebookDatabase;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.phonebook.PhonebookContact;
import de.galdeto.boxtogo.phonebook.PhonebookEntry;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CallLock extends BoxToGoActivity
{
	/**
	 * Action the receiver registered in onResume listens for; its "action" extra starts or stops
	 * the progress bar.
	 */
	public static final String INTENT_UPDATE = "de.galdeto.boxtogo.CallLock.UPDATE";

	private int boxId;
	private String name;
	private String phonenumber;
	private String extendedPhonenumber;
	/**
	 * Number of trailing digits hidden from phonenumber and extendedPhonenumber; 0 means the whole
	 * number. The back and next buttons change it, and every lookup, lock and unlock below uses
	 * the shortened number.
	 */
	private int mask = 0;
	String countryCode;
	String areaCode;
	CheckBox checkBoxCallMonitor;
	RadioButton radioButtonCallLock;
	RadioButton radioButtonPhonebook;
	/**
	 * Same object as this, kept so the anonymous listeners and worker threads below can reach the
	 * activity.
	 */
	private CallLock context;
	private BroadcastReceiver updateReceiver;

	/**
	 * Cuts mask characters off the end and appends maskSign only if any were cut. Example:
	 * "0301234" with mask 2 and "*" gives "03012*", with "" it gives "03012", and with mask 0 the
	 * number comes back unchanged without the sign.
	 */
	private String getMaskedPhonenumber(String phonenumber, String maskSign)
	{
		return phonenumber.subSequence(0, phonenumber.length() - mask) + (mask > 0 ? maskSign : "");
	}

	/**
	 * Parses the XML stored under callmonitorblacklist and looks up the shortened plain number
	 * first, then the shortened extended number, both with a trailing asterisk when masked; null
	 * if neither matches.
	 */
	private Contact getCallMonitorBlacklistContact()
	{
		String xml = Settings.getPreference(context, boxId, "callmonitorblacklist", "");
		ContactList contactListCallMonitor = new ContactList(xml);
		Log.d("CallLock.getCallMonitorBlacklistContact: contactListCallMonitor = " + contactListCallMonitor);

		Contact result = contactListCallMonitor.get(getMaskedPhonenumber(phonenumber, "*"), countryCode, areaCode);
		if (result == null)
		{
			result = contactListCallMonitor.get(getMaskedPhonenumber(extendedPhonenumber, "*"), countryCode, areaCode);
		}

		Log.d("CallLock.getCallMonitorBlacklistContact: result = " + result);
		return result;
	}

	/**
	 * Returns null, not an empty list, when no blocking phonebook id above 0 is stored (the
	 * default is -1), so callers test for both null and empty. Otherwise reads matching entries
	 * from the local phonebook database, passing paddedNumber through.
	 */
	private List<PhonebookEntry> getPhonebookEntries(String phonenumber, boolean paddedNumber)
	{
		List<PhonebookEntry> result = null;
		int blockingPhonebookId = Settings.getPreference(context, boxId, "blockingPhonebookId", -1);
		if (blockingPhonebookId > 0)
		{
			result = PhonebookDatabase.getInstance().readAll(context.getContentResolver(), boxId, phonenumber, blockingPhonebookId, countryCode, areaCode, paddedNumber);
		}
		Log.d("CallLock.getPhonebookEntries: result = " + result);
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("CallLock.onCreate");

		// Called before super.onCreate and setContentView, so whatever it sets is in place before
		// the window and layout are built.
		Settings.refreshThemeAndLanguage(this);

		super.onCreate(savedInstanceState);
		context = this;

		setContentView(R.layout.call_lock);

		setTitle(R.string.callLock);

		// Created here but registered only between onResume and onPause; it is what ends the
		// progress bar started by dialogRefreshPhonebook, through a stopRefreshAnimation
		// broadcast.
		updateReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getStringExtra("action");
				Log.d("CallLock.onCreate.onReceive: action = " + action);
				if ("startRefreshAnimation".equals(action))
				{
					startProgressBar();
				}

				if ("stopRefreshAnimation".equals(action))
				{
					stopProgressBar();
				}
			}
		};

		// The caller must pass a CallsListEntry as the "call" extra; every field below is read
		// from it.
		CallsListEntry call = getIntent().getParcelableExtra("call");
		boxId = call.getBoxId();
		name = call.getName();
		phonenumber = call.getPhonenumber();
		// Country and area code are read before extendedPhonenumber because it is built from them.
		countryCode = Settings.getPreference(context, boxId, "countrycode", "");
		areaCode = Settings.getPreference(context, boxId, "areacode", "");
		extendedPhonenumber = call.getExtendedPhonenumber(countryCode, areaCode);
		Log.d("CallLock.onCreate: boxId = " + boxId + ", name = " + name + ", phonenumber = " + phonenumber + ", extendedPhonenumber = " + extendedPhonenumber);

		// TextviewPhonenumber
		final TextView textViewPhonenumber = (TextView) findViewById(R.id.textViewPhonenumber);
		textViewPhonenumber.setText(phonenumber);

		radioButtonCallLock = (RadioButton) findViewById(R.id.radioButtonCallLock);
		Tools.makeBoldTitle(radioButtonCallLock);
		radioButtonCallLock.setChecked(true);

		radioButtonPhonebook = (RadioButton) findViewById(R.id.radioButtonPhonebook);
		Tools.makeBoldTitle(radioButtonPhonebook);

		// Padded lookup of the full number, since mask is still 0 here.
		List<PhonebookEntry> phonebookEntries = getPhonebookEntries(phonenumber, true);
		// call type 10: rejected call
		if (call.getType() == 10)
		{
			// For a rejected call the phonebook option is preselected only when the number is
			// already in the blocking phonebook; for other calls the choice last saved by lock
			// decides.
			radioButtonPhonebook.setChecked(phonebookEntries != null && !phonebookEntries.isEmpty());
		}
		else
		{
			if (Settings.getBoolPreference(context, boxId, "callLockRadioPhonebook"))
			{
				radioButtonPhonebook.setChecked(true);
			}
		}

		// Boxes below sub-version 06.50 get no phonebook option, and the call-lock option is
		// checked again.
		if (!BoxInfo.hasMinSubVersion(context, boxId, "06.50"))
		{
			radioButtonPhonebook.setVisibility(View.GONE);
			radioButtonCallLock.setChecked(true);
		}

		// TextviewPhonenumberCaption
		final TextView textViewPhonenumberCaption = (TextView) findViewById(R.id.textViewPhonenumberCaption);

		// ButtonBack
		ImageButton imageButtonBack = (ImageButton) findViewById(R.id.imageButtonBack);
		imageButtonBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Hides one more trailing digit only while at least three are shown, so two always
				// remain: a 4-digit number goes to mask 1, then 2, then stops. The caption
				// switches to the range text on every press, even when mask stays.
				if (phonenumber.length() - mask > 2)
				{
					mask++;
					textViewPhonenumber.setText(getMaskedPhonenumber(phonenumber, "*"));
				}

				textViewPhonenumberCaption.setText(R.string.numberRange);
			}
		});

		// ButtonNext
		ImageButton imageButtonNext = (ImageButton) findViewById(R.id.imageButtonNext);
		imageButtonNext.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Shows one digit more; the caption goes back to the plain number text only once
				// the full number is visible again.
				if (mask > 0)
				{
					mask--;
					textViewPhonenumber.setText(getMaskedPhonenumber(phonenumber, "*"));
				}

				if (mask == 0)
				{
					textViewPhonenumberCaption.setText(R.string.phonenumber);
				}
			}
		});


		final CheckBox checkBoxFilter = (CheckBox) findViewById(R.id.checkBoxFilter);
		Tools.makeBoldTitle(checkBoxFilter);
		// Stored inverted: checked means filter9 is false, and with true as the default the box
		// starts unchecked.
		checkBoxFilter.setChecked(!Settings.getPreference(context, boxId, "filter9", true));
		checkBoxFilter.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Settings.setPreference(context, boxId, "filter9", !checkBoxFilter.isChecked());
			}
		});

		final CheckBox checkBoxNotification = (CheckBox) findViewById(R.id.checkBoxNotification);
		Tools.makeBoldTitle(checkBoxNotification);
		// The list is shared with the listener below and written back whole on each click; the box
		// is checked when type 10, a rejected call, is absent.
		final List<Integer> callTypes = Tools.explodeInt(Settings.getPreference(context, boxId, "notificationcalltypes"), ",");
		checkBoxNotification.setChecked(!callTypes.contains(10));
		checkBoxNotification.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (checkBoxNotification.isChecked())
				{
					// Integer.valueOf selects remove(Object), which drops the first 10; remove(10)
					// with an int would remove by index.
					callTypes.remove(Integer.valueOf(10));
				}
				else
				{
					callTypes.add(10);
				}
				Settings.setPreference(context, boxId, "notificationcalltypes", Tools.implode(callTypes, ","));
			}
		});

		checkBoxCallMonitor = (CheckBox) findViewById(R.id.checkBoxCallMonitor);
		Tools.makeBoldTitle(checkBoxCallMonitor);
		// Stored inverted as well: checked means callmonitorcalllock is false.
		checkBoxCallMonitor.setChecked(!Settings.getBoolPreference(context, boxId, "callmonitorcalllock"));
		checkBoxCallMonitor.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Settings.setPreference(context, boxId, "callmonitorcalllock", !checkBoxCallMonitor.isChecked());
			}
		});

		// ButtonLock
		Button buttonLock = (Button) findViewById(R.id.buttonLock);
		buttonLock.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				lock();
			}
		});


		// ButtonUnlock
		Button buttonUnlock = (Button) findViewById(R.id.buttonUnlock);
		// Callers hide unlocking by passing showUnlockButton false; by default the button is
		// shown.
		buttonUnlock.setVisibility(getIntent().getBooleanExtra("showUnlockButton", true) ? View.VISIBLE : View.GONE);
		buttonUnlock.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				unlock();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Paired with the unregister in onPause, so broadcasts sent while the screen is paused are
		// not seen.
		context.registerReceiver(updateReceiver, new IntentFilter(INTENT_UPDATE));
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (updateReceiver != null)
		{
			context.unregisterReceiver(updateReceiver);
		}
	}

	/**
	 * Lets the user pick one of several matching call locks keyed by their box index. keys and
	 * items come from views of the same unchanged HashMap, which iterate in the same order, so
	 * item which belongs to keys[which]. The chosen lock is removed on a new thread and the
	 * outcome goes to handler.
	 */
	private void dialogUnlock(HashMap<Integer, String> data)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.unlock);

		final Integer[] keys = data.keySet().toArray(new Integer[0]);
		final String[] items = data.values().toArray(new String[0]);
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				startProgressBar();
				new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							Connection connection = Connection.connectionHelper(context, boxId, R.string.callLock);
							connection.removeCallLock(keys[which]);
							Tools.sendMessage(handler, "message", context.getString(R.string.removeCallLockOk));
						}
						catch (Exception e)
						{
							Log.w("CallLock.dialogUnlock", e);
							Tools.sendMessage(handler, e);
						}
					}
				}.start();
			}
		});

		builder.show();
	}

	private void startProgressBar()
	{
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		// FLAG_NOT_TOUCHABLE makes the window ignore touches until stopProgressBar clears it, so
		// no button can be pressed while a request runs.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	private void stopProgressBar()
	{
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	/**
	 * Saves the chosen option, which onCreate reads back for non-rejected calls, then acts on it.
	 * Box work runs on new threads, while the call-monitor blacklist at the end is changed at once
	 * on this thread, before the box has answered.
	 */
	private void lock()
	{
		Settings.setPreference(context, boxId, "callLockRadioCallLock", radioButtonCallLock.isChecked());
		Settings.setPreference(context, boxId, "callLockRadioPhonebook", radioButtonPhonebook.isChecked());

		if (radioButtonCallLock.isChecked())
		{
			startProgressBar();
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						Connection connection = Connection.connectionHelper(context, boxId, R.string.callLock);

						Map<Integer, String> callLocks = connection.readCallLocks();
						Log.d("CallLock.lock: callLocks = " + callLocks);

						// A list holding 32 or more entries is reported as full before anything is
						// added.
						if (callLocks.size() >= 32)
						{
							throw new BoxToGoException("Connection.addCallLock.callLockMaxEntries", getString(R.string.callLockMaxEntries, 32));
						}

						for (Map.Entry<Integer, String> entry : callLocks.entrySet())
						{
							String lockedPhonenumber = CallsListEntry.getExtendedPhonenumber(entry.getValue(), countryCode, areaCode);
							// Exact match against the shortened extended number without a sign; a
							// stored lock that is only a prefix of it does not count here, unlike
							// in unlock.
							if (getMaskedPhonenumber(extendedPhonenumber, "").equals(lockedPhonenumber))
							{
								throw new BoxToGoException("Connection.addCallLock.alreadyCallLocked", getString(R.string.alreadyCallLocked));
							}
						}

						// Sent as the plain number with the hidden digits dropped and no asterisk,
						// so a masked number is stored as its leading digits.
						connection.addCallLock(name, getMaskedPhonenumber(phonenumber, ""));
						Tools.sendMessage(handler, "message", context.getString(R.string.callLockOk));
					}
					catch (Exception e)
					{
						Log.w("CallLock.lock", e);
						Tools.sendMessage(handler, e);
					}
				}
			}.start();
		}

		if (radioButtonPhonebook.isChecked())
		{
			// Unpadded lookup of the shortened number with the asterisk, the same form added
			// below; if it is already there, only a refresh is offered.
			List<PhonebookEntry> phonebookEntries = getPhonebookEntries(getMaskedPhonenumber(phonenumber, "*"), false);
			if (phonebookEntries == null || phonebookEntries.isEmpty())
			{
				startProgressBar();
				new Thread()
				{
					@Override
					public void run()
					{
						try
						{

							Connection connection = Connection.connectionHelper(context, boxId, R.string.callLock);
							// A negative id means no blocking phonebook could be found or made;
							// the id is saved so later getPhonebookEntries calls look in that
							// phonebook.
							int phonebookId = connection.getBlockingPhonebookIdOrCreate();
							if (phonebookId < 0)
							{
								throw new BoxToGoException("CallsList.lock.receivingPhonebook", context.getString(R.string.errorReceivingBlockingPhonebook));
							}

							int orderedPhonebookId = connection.getPhonebookOrderedIdFromId(phonebookId);
							Settings.setPreference(context, boxId, "blockingPhonebookId", phonebookId);

							PhonebookContact contact = new PhonebookContact();
							contact.setBoxId(boxId);
							contact.add(new PhonebookEntry());
							contact.setNumber(0, getMaskedPhonenumber(phonenumber, "*"));
							// Uses the call's name if there is one, otherwise the shortened number
							// doubles as the name.
							contact.setRealName(Tools.isNotEmpty(name) ? name : getMaskedPhonenumber(phonenumber, "*"));
							contact.setType(0, "work");
							contact.setPhonebookId(phonebookId);
							contact.setPhonebookOrderedId(orderedPhonebookId);

							// 3: add entry
							connection.setPhonebookEntry(boxId, 3, contact, null);

							Tools.sendMessage(handler, "message", context.getString(R.string.callLockPhonebookOk));

							// Same manual phonebook sync as refreshPhonebook, so the local
							// database read by getPhonebookEntries gets the new entry.
							Intent intent = new Intent(context, ConnectionService.class);
							intent.putExtra("action", "phonebook");
							intent.putExtra("boxid", boxId);
							intent.putExtra("manual", true);
							Main.startService(context, intent);
						}
						catch (Exception e)
						{
							Log.w("CallLock.lock.phonebook", e);
							Tools.sendMessage(handler, e);
						}
					}
				}.start();
			}
			else
			{
				dialogRefreshPhonebook(R.string.lock, R.string.alreadyCallLockPhonebook);
			}
		}

		// Added only for the call-lock option and only if no blacklist entry matches yet, so
		// repeated locks do not add duplicates.
		if (checkBoxCallMonitor.isChecked() && radioButtonCallLock.isChecked())
		{
			if (getCallMonitorBlacklistContact() == null)
			{
				String xml = Settings.getPreference(context, boxId, "callmonitorblacklist", "");
				ContactList contactListCallMonitor = new ContactList(xml);
				contactListCallMonitor.add(new Contact(name, getMaskedPhonenumber(phonenumber, "*")));
				Settings.setPreference(context, boxId, "callmonitorblacklist", contactListCallMonitor.toXml());

			}
		}
	}

	/**
	 * Asks ConnectionService for a manual phonebook sync of this box.
	 */
	private void refreshPhonebook()
	{
		Log.d("CallLock.refreshPhonebook");
		Intent intent = new Intent(context, ConnectionService.class);
		intent.putExtra("action", "phonebook");
		intent.putExtra("boxid", boxId);
		intent.putExtra("manual", true);
		Main.startService(context, intent);
	}

	/**
	 * Deletes one blocking-phonebook entry on a new thread with mode 2, then reports success and
	 * starts a phonebook sync.
	 */
	private void unlockPhonebook(final PhonebookEntry phonebookEntry)
	{
		startProgressBar();
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// Eintrag löschen
					Connection connection = Connection.connectionHelper(context, boxId, R.string.callLock);
					PhonebookContact contact = new PhonebookContact();
					contact.add(phonebookEntry);
					connection.setPhonebookEntry(boxId, 2, contact, null);

					Tools.sendMessage(handler, "message", context.getString(R.string.removeCallLockPhonebookOk));

					refreshPhonebook();
				}
				catch (Exception e)
				{
					Log.w("CallLock.unlockPhonebook", e);
					// An Internal Server Error from the box is treated as the entry being gone;
					// handler turns this exact text into a refresh offer instead of an error
					// dialog.
					if (e.getMessage() != null && e.getMessage().contains("Internal Server Error"))
					{
						Tools.sendMessage(handler, "errormessage", getString(R.string.phonebookEntryNotFound));
					}
					else
					{
						Tools.sendMessage(handler, e);
					}
				}
			}
		}.start();
	}

	/**
	 * Offers only a refresh button; the progress bar it starts is not stopped here but by a
	 * stopRefreshAnimation broadcast or the next handler message.
	 */
	private void dialogRefreshPhonebook(int title, int message)
	{
		Log.d("CallLock.dialogRefreshPhonebook");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.refresh, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				startProgressBar();
				refreshPhonebook();
			}
		});
		builder.show();
	}

	/**
	 * Created on the main thread while the activity is built, so messages from the worker threads
	 * are handled there. The keys are checked independently: "message" means success and closes
	 * the screen with RESULT_OK, "errormessage" opens a dialog, and "data" holds several call
	 * locks to choose from.
	 */
	final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			super.handleMessage(message);

			String text = message.getData().getString("message");
			String errorMessage = message.getData().getString("errormessage");

			HashMap<Integer, String> data = (HashMap<Integer, String>) message.getData().getSerializable("data");
			Log.d("CallLock.handler: message = " + text + ", errorMessage = " + errorMessage + ", data = " + data);

			if (Tools.isNotEmpty(text))
			{
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
				CallLock.this.setResult(RESULT_OK);
				CallLock.this.finish();
			}

			if (Tools.isNotEmpty(errorMessage))
			{
				// Matched by text against the string unlockPhonebook sends, so that case gets a
				// refresh offer.
				if (errorMessage.equals(getString(R.string.phonebookEntryNotFound)))
				{
					dialogRefreshPhonebook(R.string.unlock, R.string.phonebookEntryNotFound);
				}
				else
				{
					Tools.dialogError(context, "CallLock", R.string.callLock, errorMessage);
				}
			}

			if (data != null && !data.isEmpty())
			{
				dialogUnlock(data);
			}

			stopProgressBar();
		}
	};

	/**
	 * Undoes a lock through the chosen option, and for either option also removes any matching
	 * call-monitor blacklist entry.
	 */
	private void unlock()
	{
		if (radioButtonCallLock.isChecked())
		{
			startProgressBar();
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						Connection connection = Connection.connectionHelper(context, boxId, R.string.callLock);
						Map<Integer, String> callLocks = connection.readCallLocks();
						Log.d("CallLock.unlock: callLocks = " + callLocks);

						int index = -1;
						for (Iterator<Map.Entry<Integer, String>> it = callLocks.entrySet().iterator(); it.hasNext(); )
						{
							Map.Entry<Integer, String> entry = it.next();
							String lockedPhonenumber = CallsListEntry.getExtendedPhonenumber(entry.getValue(), countryCode, areaCode);
							// Keeps each lock whose extended number is a prefix of the shortened
							// extended number and drops the rest. Example: with 030 and 0301234
							// stored and 0301234 unmasked, both stay and the user must choose;
							// with only 030 stored, it alone stays and is removed.
							if (getMaskedPhonenumber(extendedPhonenumber, "").startsWith(lockedPhonenumber))
							{
								// Ends as the key of the last kept entry; it is used only when
								// exactly one remains.
								index = entry.getKey();
							}
							else
							{
								it.remove();
							}
						}
						Log.d("CallLock.unlock: callLocks = " + callLocks);

						if (callLocks.isEmpty())
						{
							throw new BoxToGoException("CallsList.removeCallLock.callLockNotFound", context.getString(R.string.callLockNotFound));
						}
						else if (callLocks.size() > 1)
						{
							// Sent as a HashMap copy because handler casts the "data" value to
							// HashMap before opening dialogUnlock.
							Tools.sendMessage(handler, "data", new HashMap<Integer, String>(callLocks));
						}
						else
						{
							connection.removeCallLock(index);
							Tools.sendMessage(handler, "message", context.getString(R.string.removeCallLockOk));
						}
					}
					catch (Exception e)
					{
						Log.w("CallLock.unlock", e);
						Tools.sendMessage(handler, e);
					}
				}
			}.start();
		}

		if (radioButtonPhonebook.isChecked())
		{
			// Same padded full-number lookup as in onCreate; unlike lock, mask is not applied
			// here.
			final List<PhonebookEntry> phonebookEntries = getPhonebookEntries(phonenumber, true);
			Log.d("CallLock.unlock: phonebookEntries = " + phonebookEntries);
			if (phonebookEntries != null && !phonebookEntries.isEmpty())
			{
				// Several matches open a chooser of their numbers, and item which maps to the same
				// position in phonebookEntries.
				if (phonebookEntries.size() > 1)
				{
					List<String> numbers = new ArrayList<String>();
					for (PhonebookEntry phonebookEntry : phonebookEntries)
					{
						numbers.add(phonebookEntry.getNumber());
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.unlock);
					builder.setSingleChoiceItems(Tools.stringListToArray(numbers), -1, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							unlockPhonebook(phonebookEntries.get(which));
						}
					});
					builder.show();
				}
				else
				{
					unlockPhonebook(phonebookEntries.get(0));
				}
			}
			else
			{
				dialogRefreshPhonebook(R.string.unlock, R.string.phonebookEntryNotFound);
			}
		}

		// Runs at once on this thread, before any box result arrives.
		if (getCallMonitorBlacklistContact() != null)
		{
			String xml = Settings.getPreference(context, boxId, "callmonitorblacklist", "");
			ContactList contactListCallMonitor = new ContactList(xml);
			contactListCallMonitor.remove(getCallMonitorBlacklistContact());
			Settings.setPreference(context, boxId, "callmonitorblacklist", contactListCallMonitor.toXml());
		}
	}
}
