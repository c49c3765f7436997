/*
 * Static helpers with no state of their own: regex extraction, splitting and joining separator
 * lists, small HTML-text cleanups, handler messaging, dialogs, text styling, unit conversion and
 * keyboard control. explode and implode are the pair Settings uses to store lists, and isDemo
 * reads the app-wide demo flag back through Settings.
 */
package de.galdeto.boxtogo.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.settings.Settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tools
{
	/**
	 * First group of the first match, or null.
	 */
	public static String match(String text, String regex)
	{
		if (text == null)
		{
			return null;
		}
		// The regex needs a capturing group, because group(1) on a pattern without one throws
		// IndexOutOfBoundsException.
		Matcher matcher = Pattern.compile(regex).matcher(text);
		return matcher.find() ? matcher.group(1) : null;
	}

	public static float matchFloat(String text, String regex, float defaultValue)
	{
		try
		{
			// When nothing matches, trim() on null throws and the catch returns defaultValue, as
			// it also does for unparsable text; matchFloat("Load: 1.5 GB", "Load:(.*)GB", 0)
			// yields 1.5.
			return Float.parseFloat(match(text, regex).trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public static List<String> explode(String text, String separator)
	{
		List<String> result = new ArrayList<String>();
		if (isNotEmpty(text))
		{
			// Pattern.quote makes the separator literal, and limit -1 keeps trailing empty items,
			// so "a<sep>" gives ["a", ""]; null or "" gives an empty list.
			result.addAll(Arrays.asList(text.split(Pattern.quote(separator), -1)));
		}
		return result;
	}

	public static List<Integer> explodeInt(String text, String separator)
	{
		List<Integer> result = new ArrayList<Integer>();
		for (String item : explode(text, separator))
		{
			// Items that are not whole numbers are dropped, so "1, x,-2" split on "," gives [1,
			// -2]; a digit run beyond int range passes the regex and makes Integer.valueOf throw
			// NumberFormatException.
			if (item.trim().matches("-?\\d+"))
			{
				result.add(Integer.valueOf(item.trim()));
			}
		}
		return result;
	}

	public static String implode(List<?> list, String separator)
	{
		StringBuilder builder = new StringBuilder();
		for (int i = 0; list != null && i < list.size(); i++)
		{
			// The separator goes before every item but the first, and null items print as "null";
			// ["a", "b"] with "<sep>" gives "a<sep>b".
			builder.append(i > 0 ? separator : "").append(list.get(i));
		}
		return builder.toString();
	}

	public static String implode(Object[] array, String separator)
	{
		return array == null ? "" : implode(Arrays.asList(array), separator);
	}

	public static String implode(int[] array, String separator)
	{
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; array != null && i < array.length; i++)
		{
			list.add(array[i]);
		}
		return implode(list, separator);
	}

	public static String removeTags(String text)
	{
		// (?s) lets a tag span lines, and the lazy .*? ends each match at the first '>', so
		// "<b>Hi</b>" becomes "Hi".
		return text == null ? null : text.replaceAll("(?s)<.*?>", "");
	}

	/**
	 * Trims the text, then turns each &nbsp; into a space, so "&nbsp;\u2014&nbsp;" keeps its spaces.
	 */
	public static String trim(String text)
	{
		return text == null ? null : text.trim().replace("&nbsp;", " ");
	}

	public static String replaceUmlaut(String text)
	{
		if (text == null)
		{
			return null;
		}
		// &amp; is replaced last, so "&amp;auml;" ends as the literal text "&auml;" instead of
		// being turned into an umlaut.
		return text.replace("&auml;", "\u00e4").replace("&ouml;", "\u00f6").replace("&uuml;", "\u00fc").replace("&Auml;", "\u00c4").replace("&Ouml;", "\u00d6").replace("&Uuml;", "\u00dc").replace("&szlig;", "\u00df").replace("&amp;", "&");
	}

	public static boolean isEmpty(String text)
	{
		return text == null || text.length() == 0;
	}

	public static boolean isNotEmpty(String text)
	{
		return !isEmpty(text);
	}

	public static String[] stringListToArray(List<String> list)
	{
		return list.toArray(new String[0]);
	}

	public static String arrayToString(Object[] array)
	{
		return Arrays.toString(array);
	}

	public static void sendMessage(Handler handler, String key, Serializable value)
	{
		Message message = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putSerializable(key, value);
		message.setData(data);
		handler.sendMessage(message);
	}

	public static void sendMessage(Handler handler, Exception e)
	{
		// Falls back to toString() when the exception has no message, so the receiver finds text
		// under "errormessage".
		sendMessage(handler, "errormessage", e.getMessage() != null ? e.getMessage() : e.toString());
	}

	public static void dialogError(Context context, String tag, int title, String message)
	{
		Log.d(tag + ".dialogError: message = " + message);
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * Bolds a compound text's first line, its title.
	 */
	public static void makeBoldTitle(TextView textView)
	{
		String text = textView.getText().toString();
		// For "Kids\nOnline", end is 4 and only "Kids" turns bold; text without a newline is
		// bolded whole.
		int end = text.contains("\n") ? text.indexOf('\n') : text.length();
		SpannableString spannable = new SpannableString(text);
		spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(spannable);
	}

	public static int dpToPixels(Context context, int dp)
	{
		// The cast truncates: at density 1.5, 10 dp gives 15 pixels and 3 dp gives 4.5, which
		// becomes 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static void showKeyboard(Context context, View view)
	{
		// The view is focused first so the soft keyboard has a view to send its input to.
		view.requestFocus();
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideKeyboard(Context context, View view)
	{
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static boolean isDemo(Context context)
	{
		// Read with box id -1, so the demo flag is app-wide and false when unset.
		return Settings.getBoolPreference(context, -1, "demo");
	}
}
