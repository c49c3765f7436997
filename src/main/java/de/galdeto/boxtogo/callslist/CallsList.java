/*
 * Confirms and places an outgoing call from a call list entry. dialogDial builds the number, shows
 * an alert with the name and number, and only when the dial button is pressed starts a background
 * thread. That thread logs in to the box through Connection.connectionHelper and asks it to dial.
 * The outcome goes back to the main thread through a Handler as a toast, after which the activity
 * may be finished.
 */
package de.galdeto.boxtogo.callslist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.integration.Integration;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

public class CallsList
{
	/**
	 * Dials a call's number with the box's dial helper once its name and number are confirmed; an
	 * anonymous call is prefixed with the number suppression code.
	 */
	public static void dialogDial(final Activity activity, final int boxId, final CallsListEntry call, final int mode, final boolean finish)
	{
		final String phonenumber = (call.isAnonymous() ? "*31#" : "") + call.getPhonenumber();
		Log.d("CallsList.dialogDial: boxId = " + boxId + ", phonenumber = " + phonenumber + ", mode = " + mode);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.dial);
		builder.setMessage(Tools.isNotEmpty(call.getName()) ? call.getName() + "\n" + phonenumber : phonenumber);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.dial, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Bound to the main looper so that the toast and finish below run on the UI thread
				// rather than on the worker thread.
				final Handler handler = new Handler(Looper.getMainLooper());
				new Thread()
				{
					@Override
					public void run()
					{
						// The success text is the default, so for any mode other than
						// DIAL_MODE_DIAL_HELPER nothing is dialed but this text is still shown.
						String message = activity.getString(R.string.dialOk, phonenumber);
						try
						{
							if (mode == Integration.DIAL_MODE_DIAL_HELPER)
							{
								Connection.connectionHelper(activity, boxId, R.string.dialHelper).dial(phonenumber);
							}
						}
						catch (Exception e)
						{
							Log.w("CallsList.dialogDial", e);
							// A failure in login or dialing replaces the text with the exception's
							// message, so the toast shows the error instead.
							message = e.getMessage();
						}
						// Copied into a final local because the inner Runnable can only capture
						// effectively final variables.
						final String result = message;
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
								// Applies after the toast in either outcome, success or failure.
								if (finish)
								{
									activity.finish();
								}
							}
						});
					}
				}.start();
			}
		});
		builder.show();
	}
}
