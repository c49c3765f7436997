/*
 * Talks to one box over HTTP. connectionHelper reads the box's address, user and password from the
 * settings, logs in and records the firmware version, and only then returns a Connection whose sid
 * is set. login runs a challenge-response exchange, and afterwards every request adds sid as the
 * first query parameter. Each public operation wraps request, which sends a GET with the
 * parameters in the URL or a POST with them in the body. List answers are split by requestLines
 * into tab-separated rows, and network errors become a BoxToGoException with a box-not-reachable
 * message.
 */
package de.galdeto.boxtogo.connection;

import android.content.Context;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.child_protection.ChildProtectionAccessProfile;
import de.galdeto.boxtogo.child_protection.TimePeriod;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.phonebook.PhonebookContact;
import de.galdeto.boxtogo.phonebook.PhonebookEntry;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Constants;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A logged-in session with one box, over HTTP; every call carries the session id.
 */
public class Connection
{
	/**
	 * The name by which getBlockingPhonebookIdOrCreate finds or creates its phonebook; it must
	 * equal the name the box reports exactly.
	 */
	private static final String BLOCKING_PHONEBOOK_NAME = "Blocked numbers";

	private final Context context;
	private final String address;
	/**
	 * Null until login succeeds; request leaves out the sid parameter while it is null, which the
	 * two login requests rely on.
	 */
	private String sid;

	private Connection(Context context, String address)
	{
		this.context = context;
		this.address = address;
	}

	/**
	 * Logs in to box boxId at its configured address and stores its firmware version.
	 */
	public static Connection connectionHelper(Context context, int boxId, int titleResId) throws BoxToGoException
	{
		String address = Settings.getPreference(context, boxId, "address", "");
		Log.d("Connection.connectionHelper: boxId = " + boxId + ", address = " + address + ", title = " + context.getString(titleResId));
		if (Tools.isEmpty(address))
		{
			throw new BoxToGoException("Connection.connectionHelper.address", context.getString(R.string.noBoxAddress));
		}
		Connection connection = new Connection(context, address);
		connection.login(Settings.getPreference(context, boxId, "user", ""), Settings.getPreference(context, boxId, "password", ""));
		// The version request already carries the new sid, so it must follow login.
		BoxInfo.setVersion(context, boxId, connection.request("/info", false).trim());
		return connection;
	}

	private void login(String user, String password) throws BoxToGoException
	{
		// First round sends the username alone; the box answers with a challenge inside a
		// Challenge tag.
		String challenge = Tools.match(request("/login", false, "username", user), "<Challenge>(.*?)</Challenge>");
		// Example: challenge abc and password pw give "abc-" followed by the hex MD5 of "abc-pw".
		String response = challenge + "-" + md5(challenge + "-" + password);
		String result = Tools.match(request("/login", false, "username", user, "response", response), "<SID>(.*?)</SID>");
		// A missing SID, or one made only of zeros, counts as a failed login and leaves sid unset.
		if (Tools.isEmpty(result) || result.matches("0+"))
		{
			throw new BoxToGoException("Connection.login", context.getString(R.string.loginFailed));
		}
		sid = result;
	}

	private static String md5(String text) throws BoxToGoException
	{
		try
		{
			StringBuilder builder = new StringBuilder();
			// The text is hashed as UTF-16LE bytes, two per char, and each of the 16 digest bytes
			// becomes two lowercase hex digits, giving 32 characters.
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_16LE)))
			{
				// %02x on a Byte formats its unsigned value, so byte -1 gives "ff".
				builder.append(String.format("%02x", b));
			}
			return builder.toString();
		}
		catch (Exception e)
		{
			throw new BoxToGoException("Connection.md5", e.getMessage());
		}
	}

	/**
	 * Sends name/value pairs to the path, with the session id once logged in, and gives the answer.
	 */
	private String request(String path, boolean post, String... params) throws BoxToGoException
	{
		try
		{
			// Example: sid 12ab and the params name and "x y" give "sid=12ab&name=x+y", since
			// URLEncoder encodes a space as +.
			StringBuilder query = new StringBuilder(sid != null ? "sid=" + sid : "");
			// Params are name/value pairs; the bound i + 1 < length drops an odd trailing name.
			for (int i = 0; i + 1 < params.length; i += 2)
			{
				query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
			// A GET puts the query in the URL; a POST leaves the URL bare and writes the query as
			// the body below.
			HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address + path + (post ? "" : "?" + query)).openConnection();
			// Connecting may take up to 10 s and each read up to 20 s; a timeout is an IOException
			// and surfaces as box not reachable.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			if (post)
			{
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream())
				{
					out.write(query.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new BoxToGoException("Connection.request", connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			try (InputStream in = connection.getInputStream())
			{
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// read blocks until at least one byte arrives or the stream ends, so n > 0 stops
				// the loop only at the end, when read returns -1.
				for (int n = in.read(buffer); n > 0; n = in.read(buffer))
				{
					body.write(buffer, 0, n);
				}
				// The whole body is decoded at once, so a multi-byte UTF-8 character split across
				// two buffers stays intact.
				return body.toString("UTF-8");
			}
		}
		catch (IOException e)
		{
			Log.w("Connection.request: path = " + path, e);
			throw new BoxToGoException("Connection.request", context.getString(R.string.boxNotReachable, address));
		}
	}

	/**
	 * Lines of tab-separated fields.
	 */
	private List<String[]> requestLines(String path, String... params) throws BoxToGoException
	{
		List<String[]> result = new ArrayList<String[]>();
		// Lines that are empty or hold only whitespace are skipped.
		for (String line : request(path, false, params).split("\n"))
		{
			if (!line.trim().isEmpty())
			{
				// Limit -1 keeps trailing empty fields, so "a\t\t" gives three fields and callers
				// can index by position.
				result.add(line.split("\t", -1));
			}
		}
		return result;
	}

	/**
	 * The call barring entries, id to number.
	 */
	public Map<Integer, String> readCallLocks() throws BoxToGoException
	{
		Map<Integer, String> result = new LinkedHashMap<Integer, String>();
		for (String[] line : requestLines("/calllocks"))
		{
			// The first field is the lock id and the third its number; the second field is not
			// used. The LinkedHashMap keeps the box's order.
			result.put(Integer.valueOf(line[0]), line[2]);
		}
		return result;
	}

	public void addCallLock(String name, String phonenumber) throws BoxToGoException
	{
		request("/calllocks", true, "action", "add", "name", name == null ? "" : name, "number", phonenumber);
	}

	public void removeCallLock(int id) throws BoxToGoException
	{
		request("/calllocks", true, "action", "remove", "id", String.valueOf(id));
	}

	/**
	 * The box's phonebooks, in the box's order: id and name.
	 */
	private List<String[]> readPhonebooks() throws BoxToGoException
	{
		return requestLines("/phonebooks");
	}

	/**
	 * The id of the box's blocking phonebook, found by its name or else created; -1 when neither
	 * works.
	 */
	public int getBlockingPhonebookIdOrCreate()
	{
		try
		{
			// At most two passes: look the name up, create the phonebook once on the first miss,
			// then look again; a second miss falls through to -1.
			for (int i = 0; i < 2; i++)
			{
				for (String[] phonebook : readPhonebooks())
				{
					if (BLOCKING_PHONEBOOK_NAME.equals(phonebook[1]))
					{
						return Integer.parseInt(phonebook[0]);
					}
				}
				if (i == 0)
				{
					request("/phonebooks", true, "name", BLOCKING_PHONEBOOK_NAME);
				}
			}
		}
		catch (BoxToGoException e)
		{
			// Any box error ends the search with -1 instead of an exception.
			Log.w("Connection.getBlockingPhonebookIdOrCreate", e);
		}
		return -1;
	}

	/**
	 * The phonebook's position among the box's phonebooks, by which the box adds entries.
	 */
	public int getPhonebookOrderedIdFromId(int phonebookId) throws BoxToGoException
	{
		List<String[]> phonebooks = readPhonebooks();
		for (int i = 0; i < phonebooks.size(); i++)
		{
			// Example: phonebooks with ids 5, 0 and 7 give position 2 for id 7; an unknown id
			// gives -1.
			if (Integer.parseInt(phonebooks.get(i)[0]) == phonebookId)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Action 3 adds the contact's first number to its phonebook, 2 deletes the contact's first
	 * entry; oldContact is the contact an edit replaces, none for these two.
	 */
	public void setPhonebookEntry(int boxId, int action, PhonebookContact contact, PhonebookContact oldContact) throws BoxToGoException
	{
		Log.d("Connection.setPhonebookEntry: boxId = " + boxId + ", action = " + action + ", contact = " + contact + ", oldContact = " + oldContact);
		PhonebookEntry entry = contact.get(0);
		// Any action other than 3 or 2 sends nothing.
		if (action == 3)
		{
			// The add passes the contact's ordered phonebook id, while the delete below passes the
			// entry's phonebook id and unique id.
			request("/phonebook", true, "action", "add", "book", String.valueOf(contact.getPhonebookOrderedId()), "name", contact.getRealName(), "number", entry.getNumber(), "type", entry.getType());
		}
		else if (action == 2)
		{
			request("/phonebook", true, "action", "delete", "id", String.valueOf(entry.getPhonebookId()), "entry", entry.getUniqueId());
		}
	}

	/**
	 * Every entry of every phonebook of the box, as its export gives them.
	 */
	public List<PhonebookEntry> readPhonebookEntries() throws BoxToGoException
	{
		List<PhonebookEntry> result = new ArrayList<PhonebookEntry>();
		for (String[] phonebook : readPhonebooks())
		{
			for (String[] line : requestLines("/phonebook", "id", phonebook[0]))
			{
				// Each row must hold at least four fields, in the order the PhonebookEntry
				// constructor takes them.
				result.add(new PhonebookEntry(Integer.parseInt(phonebook[0]), line[0], line[1], line[2], line[3]));
			}
		}
		return result;
	}

	public String getChildProtection() throws BoxToGoException
	{
		return request("/childprotection", false);
	}

	/**
	 * Assigns each device of the map, by its id, the profile of the map's key.
	 */
	public void setChildProtectionProfiles(Map<String, String> deviceMap) throws BoxToGoException
	{
		List<String> params = new ArrayList<String>();
		for (Map.Entry<String, String> entry : deviceMap.entrySet())
		{
			// Example: key d1 and value p2 send the pair profile:d1=p2, so the whole map goes in
			// one POST.
			params.add("profile:" + entry.getKey());
			params.add(entry.getValue());
		}
		request("/childprotection", true, Tools.stringListToArray(params));
	}

	public void lockChildProtectionDevice(String device, boolean lock) throws BoxToGoException
	{
		request("/childprotection", true, "block", device, "blocked", String.valueOf(lock));
	}

	public void childProtectionTicket(String device) throws BoxToGoException
	{
		request("/childprotection", true, "ticket", device);
	}

	public ChildProtectionAccessProfile getChildProtectionProfile(String profileId) throws BoxToGoException
	{
		return new ChildProtectionAccessProfile(profileId, request("/profile", false, "id", profileId));
	}

	/**
	 * Saves the profile's settings; its periods and budget days go back as they were loaded.
	 */
	public void saveChildProtectionProfile(ChildProtectionAccessProfile profile) throws BoxToGoException
	{
		// The profile's time limit, budget and filter ints pick a word by position, and -1 sends
		// an empty word; the order matches the dialog's radio-button arrays.
		String[] times = { "unlimited", "never", "limited" };
		String[] budgets = { "unlimited", "limited" };
		String[] filters = { "white", "black" };
		List<String> periods = new ArrayList<String>();
		for (TimePeriod period : profile.getPeriods())
		{
			// Each period becomes six comma-separated numbers and periods are joined by
			// semicolons, for example "1,8,0,1,18,30;2,8,0,2,18,30".
			periods.add(period.getStartDay() + "," + period.getStartHour() + "," + period.getStartMinute() + "," + period.getEndDay() + "," + period.getEndHour() + "," + period.getEndMinute());
		}
		List<String> budgetDays = new ArrayList<String>();
		for (TimePeriod day : profile.getBudgetDays())
		{
			// Only the start hour and minute are sent, such as "2,30"; the start day is not sent.
			budgetDays.add(day.getStartHour() + "," + day.getStartMinute());
		}
		request("/profile", true, "id", profile.getProfileId(), "name", profile.getName(),
				"time", profile.getTimeLimit() >= 0 ? times[profile.getTimeLimit()] : "",
				"budget", profile.getBudget() >= 0 ? budgets[profile.getBudget()] : "",
				"periods", Tools.implode(periods, ";"), "budgetdays", Tools.implode(budgetDays, ";"),
				"share_budget", String.valueOf(profile.isShareBudget()), "disallow_guest", String.valueOf(profile.isDisallowGuest()),
				"parental", String.valueOf(profile.isParental()), "filter", profile.getFilter() >= 0 ? filters[profile.getFilter()] : "",
				"bpjm", String.valueOf(profile.isBpjm()));
	}

	/**
	 * The allowed IP addresses, each its label and Constants.LIST_SEPARATOR and "1" when allowed.
	 */
	public String[] getAllowedIpAddresses() throws BoxToGoException
	{
		List<String> result = new ArrayList<String>();
		for (String[] line : requestLines("/allowedip"))
		{
			// Example: fields a, b and 1 give "a (b)" followed by the separator and "1"; an empty
			// second field drops the parenthesis.
			result.add(line[0] + (Tools.isNotEmpty(line[1]) ? " (" + line[1] + ")" : "") + Constants.LIST_SEPARATOR + line[2]);
		}
		return Tools.stringListToArray(result);
	}

	/**
	 * Saves the allowed flags, given as address, Constants.LIST_SEPARATOR and "1"/"0".
	 */
	public void saveAllowedIpAddresses(String[] data) throws BoxToGoException
	{
		// All entries go as one parameter, joined by newlines.
		request("/allowedip", true, "data", Tools.implode(data, "\n"));
	}

	/**
	 * Has the box's dial helper dial the number.
	 */
	public void dial(String phonenumber) throws BoxToGoException
	{
		request("/dial", true, "number", phonenumber);
	}
}
