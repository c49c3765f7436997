/*
 * Checks the parsing and storage code that needs no server: ChildProtectionArray and
 * ChildProtectionAccessProfile built straight from the HTML constants, the rows MiscDatabase keeps
 * for them, number matching in PhonebookDatabase, and BoxInfo's version check. Each assertion on a
 * parsed value ties back to a particular cell, input or script line in those constants. The
 * databases are reached through the application's ContentResolver, and rows are written before
 * they are queried in the same test.
 */
package de.galdeto.boxtogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.os.Parcel;

import de.galdeto.boxtogo.child_protection.ChildProtectionAccessProfile;
import de.galdeto.boxtogo.child_protection.ChildProtectionArray;
import de.galdeto.boxtogo.child_protection.ChildProtectionEntry;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.PhonebookDatabase;
import de.galdeto.boxtogo.phonebook.PhonebookEntry;
import de.galdeto.boxtogo.settings.BoxInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest
{
	/**
	 * The devices table has one full row and a NoProfile row that lacks the usage, time and block
	 * cells and has no selected option; that row is expected to be left out. Then come two profile
	 * rows, a row with class skipped that is also left out, and a tickets row in which abc sits
	 * between two numbers.
	 */
	private static final String PAGE = "<table id=\"uiDevices\">"
			+ "<tr><td class=\"name\">Lap&auml;top</td><td class=\"usage\"> 1 GB </td><td class=\"bar time\"><div style=\"width:40%\"></div><span title=\"40 min\">x</span></td>"
			+ "<td class=\"profile\"><select name=\"profile:dev1\"><option value=\"p1\" selected>Standard</option><option value=\"p2\">Kids</option></select></td><td class=\"block\" data-blocked=\"true\"></td></tr>"
			+ "<tr><td class=\"name\">NoProfile</td><td class=\"profile\"><select name=\"profile:dev9\"><option value=\"p1\">Standard</option></select></td></tr>"
			+ "</table>"
			+ "<table id=\"uiProfileList\"><tr><td class=\"name\">Kids</td><td>limited</td><td>&nbsp;\u2014&nbsp;</td><td>whitelist</td><td><b>Game</b></td>"
			+ "<td><button name=\"edit\" value=\"p2\"></button><button name=\"delete\" value=\"p2\"></button></td></tr>"
			+ "<tr><td class=\"name\">Standard</td><td>unlimited</td><td>yes</td><td>x</td><td>y</td><td><button name=\"edit\" value=\"p1\"></button><button name=\"delete\" disabled></button></td></tr>"
			+ "<tr class=\"skipped\"><td class=\"name\">Ignored</td></tr></table>"
			+ "<table id=\"uiTickets\"><tr><td>111</td><td>abc</td><td>222</td></tr></table>";

	/**
	 * A second devices markup in which cells are labelled by datalabel, and the time cell has only
	 * a span title with 20 minutes left and no bar width.
	 */
	private static final String OTHER_MARKUP = "<table id=\"uiList\"><tr><td datalabel=\"Name\" class=\"name\">Phone</td><td datalabel=\"Internetnutzung\">5 MB</td>"
			+ "<td datalabel=\"Onlinezeit heute\"><span title=\"verl\u00e4ngert, noch 20 Min\">x</span></td>"
			+ "<td datalabel=\"Zugangsprofil\"><select name=\"profile:dev2\"><option value=\"p2\" selected>Kids</option></select></td></tr></table>";

	/**
	 * The profile page has an editable name, limited time with two Period script lines, and
	 * limited budget with hours and minutes for monday and tuesday but only hours for wednesday.
	 * It also has checkboxes, the black filter radio, and two net apps keyed by value_ names.
	 */
	private static final String PROFILE = "<input type=\"text\" id=\"uiName\" value=\"Kids\">\n"
			+ "<input type=\"radio\" id=\"uiTime:unlimited\">\n<input type=\"radio\" checked id=\"uiTime:limited\">\n"
			+ "new Period(new Moment(1,8,0), new Moment(1,20,30));\nnew Period(new Moment(2,9,5), new Moment(3,1,0));\n"
			+ "<input type=\"radio\" checked id=\"uiBudget:limited\">\n"
			+ "<input type=\"text\" value=\"2\" id=\"uiHours_monday\">\n<input type=\"text\" value=\"30\" id=\"uiMinutes_monday\">\n"
			+ "<input type=\"text\" value=\"1\" id=\"uiHours_tuesday\">\n<input type=\"text\" value=\"0\" id=\"uiMinutes_tuesday\">\n<input type=\"text\" value=\"4\" id=\"uiHours_wednesday\">\n"
			+ "<input type=\"checkbox\" checked id=\"uiShare_budget\">\n<input type=\"checkbox\" id=\"uiDisallow_guest\">\n<input type=\"checkbox\" checked id=\"uiParental\">\n"
			+ "<input type=\"radio\" id=\"uiWhite\">\n<input type=\"radio\" checked id=\"uiBlack\">\n<input type=\"checkbox\" checked id=\"uiBpjm\">\n"
			+ "<table id=\"uiNetappsTable\"><tr><td>Game</td><td><input name=\"value_42\"></td></tr><tr><td>Chat</td><td><input name=\"value_7\"></td></tr></table>\n";

	@Test
	public void childProtectionArrayParsesBothDeviceMarkupsProfilesTicketsAndFixedRows()
	{
		ChildProtectionArray array = new ChildProtectionArray(3, PAGE);
		// Devices come first, then profiles, then four trailing rows with null titles; &auml; is
		// decoded to ä.
		assertEquals(Arrays.asList("Lap\u00e4top", "Kids", "Standard", null, null, null, null), array.getTitleList());
		ChildProtectionEntry laptop = array.get(0);
		assertEquals("dev1", laptop.getDeviceOrProfileId());
		// The usage cell holds spaces around 1 GB, and they are expected to be trimmed.
		assertEquals("1 GB", laptop.getUsage());
		assertEquals(40f, laptop.getOnlineTime(), 0.01);
		assertEquals("40 min", laptop.getOnlineTimeTitle());
		assertEquals("p1", laptop.getProfile());
		// getProfiles maps each option value to its label, so p2 gives Kids.
		assertEquals("Kids", laptop.getProfiles().get("p2"));
		// The first markup's block cell has data-blocked set to true; OTHER_MARKUP has no block
		// cell and gives false.
		assertTrue(laptop.isLocked());
		ChildProtectionEntry phone = new ChildProtectionArray(3, OTHER_MARKUP).get(0);
		assertEquals("5 MB", phone.getUsage());
		// With no bar width, the expected value is built from the 20 in the span title: (47 - 20)
		// * 100 / 47, about 57.45.
		assertEquals((47 - 20) * 100f / 47, phone.getOnlineTime(), 0.01);
		assertEquals("dev2", phone.getDeviceOrProfileId());
		assertFalse(phone.isLocked());

		ChildProtectionEntry kids = array.get(1);
		assertEquals(ChildProtectionEntry.TYPE_ACCESS_PROFILES, kids.getType());
		assertEquals("p2", kids.getDeviceOrProfileId());
		// The cell's &nbsp; entities decode to spaces, and the dash is kept as text rather than
		// turned into null.
		assertEquals(" \u2014 ", kids.getSharedBudget());
		assertEquals("whitelist", kids.getFilter());
		// Tags are stripped from the cell, so <b>Game</b> gives Game.
		assertEquals("Game", kids.getLockedApplications());
		// The Kids delete button has a value; the Standard one is disabled and has none, and only
		// Kids is deleteable.
		assertTrue(kids.isDeleteable());
		assertFalse(array.get(2).isDeleteable());

		// Index 3 carries the tickets, and only the numeric cells 111 and 222 are kept.
		assertEquals(Arrays.asList("111", "222"), array.get(3).getTickets());
		assertEquals(Arrays.asList(0, 4, 5, 6), Arrays.asList(array.get(3).getType(), array.get(4).getType(), array.get(5).getType(), array.get(6).getType()));
		// An empty page still gives three trailing rows, one fewer than the four that follow the
		// first markup's profiles.
		assertEquals(3, new ChildProtectionArray(0, "").size());

		assertEquals(laptop, array.findByDeviceOrProfileId("dev1", ChildProtectionEntry.TYPE_DEVICE));
		// Lookups are limited to the given type, so the profile id p2 is not found among devices;
		// a null title matches nothing.
		assertNull(array.findByDeviceOrProfileId("p2", ChildProtectionEntry.TYPE_DEVICE));
		assertEquals(kids, array.findByTitle("Kids", ChildProtectionEntry.TYPE_ACCESS_PROFILES));
		assertNull(array.findByTitle(null, ChildProtectionEntry.TYPE_DEVICE));
		// filterByType keeps page order, with Kids (p2) before Standard (p1).
		assertEquals(Arrays.asList("p2", "p1"), array.filterByType(ChildProtectionEntry.TYPE_ACCESS_PROFILES).getDeviceOrProfileIdList());
	}

	@Test
	public void accessProfileParsesPageAndSurvivesParcel()
	{
		ChildProtectionAccessProfile profile = new ChildProtectionAccessProfile("p2", PROFILE);
		assertEquals("Kids", profile.getName());
		assertTrue(profile.isNameEditable());
		assertEquals(ChildProtectionAccessProfile.TIME_LIMITED, profile.getTimeLimit());
		// Each Period line becomes a TimePeriod printed as day hour:minute, so Moment(2,9,5) shows
		// as 2 9:5.
		assertEquals("[TimePeriod{1 8:0 - 1 20:30}, TimePeriod{2 9:5 - 3 1:0}]", profile.getPeriods().toString());
		assertEquals(ChildProtectionAccessProfile.BUDGET_LIMITED, profile.getBudget());
		// Each day's hours and minutes form one entry: monday 2 and 30 gives 0 2:30, and tuesday 1
		// and 0 gives 1 1:0. Wednesday has hours but no minutes input and yields no entry.
		assertEquals("[TimePeriod{0 2:30 - 0 0:0}, TimePeriod{1 1:0 - 0 0:0}]", profile.getBudgetDays().toString());
		assertTrue(profile.isShareBudget());
		assertFalse(profile.isDisallowGuest());
		assertTrue(profile.isParental());
		assertEquals(ChildProtectionAccessProfile.FILTER_BLACKLIST, profile.getFilter());
		assertTrue(profile.isBpjm());
		// Keys are the numbers after value_ in the net app inputs, in table order.
		assertEquals(Arrays.asList(42, 7), profile.getNetAppKeys());
		assertEquals(Arrays.asList("Game", "Chat"), profile.getNetAppNames());

		// A null budget-day list must come out of the parcel as null.
		profile.setBudgetDays(null);
		Parcel parcel = Parcel.obtain();
		profile.writeToParcel(parcel, 0);
		// The read position has to go back to the start, because writing leaves it at the end.
		parcel.setDataPosition(0);
		ChildProtectionAccessProfile copy = ChildProtectionAccessProfile.CREATOR.createFromParcel(parcel);
		assertNull(copy.getBudgetDays());
		// Comparing the toString output checks all the copied fields in one assertion.
		assertEquals(profile.toString(), copy.toString());

		// In this second page form the name is a read-only span, the periods come from a timerData
		// JSON plan, and there are no budget or filter inputs, so both stay UNKNOWN.
		ChildProtectionAccessProfile fallback = new ChildProtectionAccessProfile("p1", "<span class=\"output\">Standard</span>\n"
				+ "var timerData = {\"timerPlan\":[{\"start\":{\"d\":0,\"h\":7,\"m\":15},\"end\":{\"d\":0,\"h\":9,\"m\":0}}]};\n<input type=\"radio\" checked id=\"uiTime:never\">");
		assertEquals("Standard", fallback.getName());
		assertFalse(fallback.isNameEditable());
		assertEquals(ChildProtectionAccessProfile.TIME_NEVER, fallback.getTimeLimit());
		// d 0, h 7, m 15 to d 0, h 9, m 0 gives TimePeriod{0 7:15 - 0 9:0}.
		assertEquals("[TimePeriod{0 7:15 - 0 9:0}]", fallback.getPeriods().toString());
		assertEquals(ChildProtectionAccessProfile.BUDGET_UNKNOWN, fallback.getBudget());
		assertEquals(ChildProtectionAccessProfile.FILTER_UNKNOWN, fallback.getFilter());
		// An empty page gives an empty period list, not null.
		assertTrue(new ChildProtectionAccessProfile("p0", "").getPeriods().isEmpty());
	}

	@Test
	public void childProtectionRowsReplaceTheBoxsRowsInTheMiscTable()
	{
		Application context = RuntimeEnvironment.getApplication();
		MiscDatabase database = MiscDatabase.getInstance();
		// Box 1 is first written with one old device row, box 3 with the first markup, then box 1
		// again with it. The replace must drop box 1's old rows and leave box 3's rows untouched.
		database.replaceChildProtection(context.getContentResolver(), 1, new ChildProtectionArray(1, "<table id=\"uiDevices\"><tr><td class=\"name\">Old</td><td class=\"profile\"><select name=\"profile:d0\"><option value=\"p\" selected>P</option></select></td></tr></table>"));
		database.replaceChildProtection(context.getContentResolver(), 3, new ChildProtectionArray(3, PAGE));
		database.replaceChildProtection(context.getContentResolver(), 1, new ChildProtectionArray(1, PAGE));

		ChildProtectionArray stored = database.queryChildProtection(context.getContentResolver(), 1, ChildProtectionEntry.TYPE_ALL);
		ChildProtectionArray parsed = new ChildProtectionArray(1, PAGE);
		// The stored rows must match freshly parsed ones in count, order and every listed field.
		assertEquals(parsed.size(), stored.size());
		for (int i = 0; i < parsed.size(); i++)
		{
			ChildProtectionEntry a = parsed.get(i), b = stored.get(i);
			// An empty stored profile map is compared as null, matching parsed rows that have no
			// profiles.
			assertEquals(Arrays.asList(a.getBoxId(), a.getType(), a.getTitle(), a.getUsage(), a.getOnlineTime(), a.getOnlineTimeTitle(), a.getProfile(), a.getProfiles(), a.getSharedBudget(), a.getFilter(), a.getLockedApplications(), a.isDeleteable(), a.isLocked()),
					Arrays.asList(b.getBoxId(), b.getType(), b.getTitle(), b.getUsage(), b.getOnlineTime(), b.getOnlineTimeTitle(), b.getProfile(), b.getProfiles().isEmpty() ? null : b.getProfiles(), b.getSharedBudget(), b.getFilter(), b.getLockedApplications(), b.isDeleteable(), b.isLocked()));
		}
		// The tickets survive storage in the row at index 3.
		assertEquals(Arrays.asList("111", "222"), stored.get(3).getTickets());
		// Box id -1 is expected to cover all boxes: 7 rows each for boxes 1 and 3 give 14.
		assertEquals(14, database.queryChildProtection(context.getContentResolver(), -1, ChildProtectionEntry.TYPE_ALL).size());
		// Only the single device row is of TYPE_DEVICE.
		assertEquals(1, database.queryChildProtection(context.getContentResolver(), 1, ChildProtectionEntry.TYPE_DEVICE).size());
		// An unknown device id falls back to matching the title, but only among devices, so the
		// profile title Kids finds nothing.
		assertEquals("dev1", ChildProtectionEntry.findByDeviceIdOrTitle(context, 1, "gone", "Lap\u00e4top").getDeviceOrProfileId());
		assertNull(ChildProtectionEntry.findByDeviceIdOrTitle(context, 1, "gone", "Kids"));
		assertNull(database.queryWidget(context.getContentResolver(), 5));
	}

	@Test
	public void readAllMatchesExactlyOrByRangeInExtendedForm()
	{
		Application context = RuntimeEnvironment.getApplication();
		PhonebookDatabase database = PhonebookDatabase.getInstance();
		// The first constructor argument, 5 or 6, is matched against the 5 passed to readAll, so
		// entry 4 never appears. Entries 2 and 3 store ranges ending in *.
		database.write(context.getContentResolver(), 0, Arrays.asList(new PhonebookEntry(5, "1", "A", "+49301234567", "work"), new PhonebookEntry(5, "2", "B", "1234*", "work"),
				new PhonebookEntry(5, "3", "C", "0309*", "work"), new PhonebookEntry(6, "4", "D", "0301234567", "work")));

		// With extended set, 1234567 plus 49 and 030 matches +49301234567 exactly and also falls
		// in the range 1234*. It is not in 0309*, because 0301234567 does not start with 0309.
		assertEquals(Arrays.asList("1", "2"), uniqueIds(database.readAll(context.getContentResolver(), 0, "1234567", 5, "49", "030", true)));
		// Without extended form only the exact match remains.
		assertEquals(Arrays.asList("1"), uniqueIds(database.readAll(context.getContentResolver(), 0, "1234567", 5, "49", "030", false)));
		// The query 0301234* is expected to find only entry 2, the 1234* range.
		assertEquals(Arrays.asList("2"), uniqueIds(database.readAll(context.getContentResolver(), 0, "0301234*", 5, "49", "030", false)));
		// Country 43 with no area code finds nothing, and neither does box 1, which has no
		// entries.
		assertTrue(database.readAll(context.getContentResolver(), 0, "0301234567", 5, "43", "", true).isEmpty());
		assertTrue(database.readAll(context.getContentResolver(), 1, "0301234567", 5, "49", "030", true).isEmpty());
	}

	private static java.util.List<String> uniqueIds(java.util.List<PhonebookEntry> entries)
	{
		java.util.List<String> result = new java.util.ArrayList<String>();
		for (PhonebookEntry entry : entries)
		{
			result.add(entry.getUniqueId());
		}
		return result;
	}

	@Test
	public void boxInfoComparesThePartAfterTheFirstDot()
	{
		Application context = RuntimeEnvironment.getApplication();
		// No version has been stored yet, so every check fails.
		assertFalse(BoxInfo.hasMinSubVersion(context, 0, "06.50"));
		BoxInfo.setVersion(context, 0, "154.07.21");
		// For 154.07.21 the part after the first dot, 07.21, is compared: 07.19 and 07.21 pass,
		// and 07.50 fails.
		assertTrue(BoxInfo.hasMinSubVersion(context, 0, "07.19"));
		assertTrue(BoxInfo.hasMinSubVersion(context, 0, "07.21"));
		assertFalse(BoxInfo.hasMinSubVersion(context, 0, "07.50"));
		BoxInfo.setVersion(context, 0, "113.06.30");
		assertTrue(BoxInfo.hasMinSubVersion(context, 0, "06.30"));
		assertFalse(BoxInfo.hasMinSubVersion(context, 0, "06.50"));
		// Versions are kept per box, and box 1 has none.
		assertFalse(BoxInfo.hasMinSubVersion(context, 1, "06.50"));
	}
}
