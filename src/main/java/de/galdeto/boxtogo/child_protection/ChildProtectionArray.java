/*
 * Parses a box's child-protection HTML page into an ordered list of ChildProtectionEntry objects,
 * one for each displayable row. The constructor scans the device table, then the access-profile
 * table, then the tickets table, and finally always appends three fixed website and IP-address
 * entries. It gives ids from one counter that runs across all sections. The helper methods extract
 * titles or ids, find the first entry of a type by id or title, and filter by type.
 */
package de.galdeto.boxtogo.child_protection;

import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChildProtectionArray extends ArrayList<ChildProtectionEntry> {

    /**
     * Creates an empty list; filterByType uses it to collect results.
     */
    public ChildProtectionArray() {
    }

	/**
	 * Ids start at 0 and go up in add order, so they match list positions. Missing tables just
	 * skip their section, which means even empty content yields the three fixed entries.
	 */
	public ChildProtectionArray(int boxId, String content) {
		String text;
		long id = 0;

        // The device table can carry either of two ids, and only the first matching table is used.
        text = Tools.match(content, "(?s)<table.*?id=\"(?:uiList|uiDevices)\".*?>(.*?)</table>");
        if (Tools.isNotEmpty(text)) {
        	Pattern pattern = Pattern.compile("(?s)<tr.*?>(.*?)</tr>");
    		Matcher matcher = pattern.matcher(text);

    		while (matcher.find()) {
    			String row = matcher.group(1);

    			String name = Tools.removeTags(Tools.match(row, "(?s)<td.*?class=\"name\".*?>(.*?)</td>"));
        		String usage = Tools.match(row, "(?s)<td.*?class=\"usage\".*?>(.*?)</td>");
                // Each field tries the class-based cell first, then a datalabel cell, then a
                // position-based fallback, so whichever markup variant the page uses still fills
                // the field.
                if (Tools.isEmpty(usage)) usage = Tools.match(row, "(?s)<td datalabel=\"Internetnutzung\">(.*?)</td>");
                if (Tools.isEmpty(usage)) usage = Tools.match(row, "(?s)<td.*?</td>\\s*<td>(.*?)</td>");

                // -1 marks "no bar width found"; the adapter draws the bar only for values above
                // 0.
                float onlineTime = Tools.matchFloat(row, "(?s)<td.*?class=\"bar(?: time)?\".*?width:(.*?)%.*?</td>", -1f);
                if (onlineTime == -1f) onlineTime = Tools.matchFloat(row, "(?s)<td datalabel=\"Onlinezeit heute\".*?width:(.*?)%.*?</td>", -1f);

        		String onlineTimeTitle = Tools.match(row, "(?s)<td.*?class=\"bar(?: time)?\".*?>(.*?)</td>");
                if (Tools.isEmpty(onlineTimeTitle)) onlineTimeTitle = Tools.match(row, "(?s)<td datalabel=\"Onlinezeit heute\".*?>(.*?)</td>");

                if (Tools.isNotEmpty(Tools.match(onlineTimeTitle, "(?s)<span title=\"(.*?)\">"))) onlineTimeTitle = Tools.match(onlineTimeTitle, "(?s)<span title=\"(.*?)\">");

                // An extended-time title replaces the bar width with (47 - minutes) * 100 / 47:
                // for 10 minutes that gives 37 * 100 / 47, about 78.7.
                if (Tools.isNotEmpty(onlineTimeTitle) && onlineTimeTitle.matches("(?s)verlängert, noch (\\d+) Min")) {
                    float minutes = Tools.matchFloat(onlineTimeTitle, "(?s)verlängert, noch (\\d+) Min", 0);
                    onlineTime = 47 - minutes;
                    onlineTime = onlineTime * 100 / 47;
                }

                String profilesContent = Tools.match(row, "(?s)<td.*?class=\"profile\".*?><select(.*?)</select></td>");
                if (Tools.isEmpty(profilesContent)) profilesContent = Tools.match(row, "(?s)<td datalabel=\"Zugangsprofil\">\\s*<select(.*?)</select>\\s*</td>");
                if (Tools.isEmpty(profilesContent)) profilesContent = Tools.match(row, "(?s)<td>\\s*<select(.*?)</select>\\s*</td>");
                String profile = null;
                Map<String, String> profiles = new HashMap<String, String>();
                if (Tools.isNotEmpty(profilesContent)) {
            		// Maps each option value to its trimmed label; the value of the option marked
            		// selected becomes the profile, and if several are marked, the last one wins.
            		Pattern patternProfiles = Pattern.compile("(?s)<option.*?value=\"(.*?)\"\\s*(selected)?\\s*>(.*?)</option>");
            		Matcher matcherProfiles = patternProfiles.matcher(profilesContent);
            		while (matcherProfiles.find()) {
            			profiles.put(matcherProfiles.group(1), matcherProfiles.group(3).trim());
            			if (Tools.isNotEmpty(matcherProfiles.group(2))) profile = matcherProfiles.group(1);
            		}
                }

        		String deviceOrProfileId = Tools.match(row, "(?s)<td.*?class=\"profile\".*?>.*?name=\"profile:(.*?)\".*?</td>");
                if (Tools.isEmpty(deviceOrProfileId)) deviceOrProfileId = Tools.match(row, "(?s)<td datalabel=\"Zugangsprofil\".*?name=\"profile:(.*?)\".*?</td>");
                if (Tools.isEmpty(deviceOrProfileId)) deviceOrProfileId = Tools.match(row, "<select.*?name=\"profile:(.*?)\".*?>");

        		// Counts as blocked only when the block cell's data-blocked attribute is exactly
        		// "true".
        		boolean blocked = "true".equals(Tools.match(row, "<td.*?class=\"block\".*?data-blocked=\"(.*?)\".*?</td>"));

        		// A device row is kept only if it has both a name and a selected profile, so rows
        		// without a selected option are dropped.
        		if (Tools.isNotEmpty(name) && Tools.isNotEmpty(profile)) {
        			ChildProtectionEntry childProtectionEntry = new ChildProtectionEntry();
        			childProtectionEntry.setId(id++);
        			childProtectionEntry.setBoxId(boxId);
        			childProtectionEntry.setDeviceOrProfileId(deviceOrProfileId);
        			childProtectionEntry.setType(ChildProtectionEntry.TYPE_DEVICE);
        			childProtectionEntry.setTitle(Tools.replaceUmlaut(name.trim()));
        			childProtectionEntry.setUsage(Tools.trim(Tools.removeTags(usage)));
        			childProtectionEntry.setOnlineTime(onlineTime);
        			childProtectionEntry.setOnlineTimeTitle(Tools.trim(onlineTimeTitle));
        			childProtectionEntry.setProfile(Tools.replaceUmlaut(profile.trim()));
        			childProtectionEntry.setProfiles(profiles);
        			childProtectionEntry.setLocked(blocked);

        			add(childProtectionEntry);
        		}
    		}
        }

        text = Tools.match(content, "(?s)<table.*?id=\"uiProfileList\".*?>(.*?)</table>");
        if (Tools.isNotEmpty(text)) {
        	// Unlike the device table, this pattern matches only bare <tr> tags, so rows whose tr
        	// carries attributes are skipped.
        	Pattern pattern = Pattern.compile("(?s)<tr>(.*?)</tr>");
    		Matcher matcher = pattern.matcher(text);
    		while (matcher.find()) {
    			String row = matcher.group(1);

    			String name = Tools.removeTags(Tools.match(row, "(?s)<td.*?class=\"name\".*?>(.*?)</td>"));
	    		// The profile fields are taken by column position: second cell online time, third
	    		// shared budget, fourth filter, fifth locked applications.
	    		String onlineTimeTitle = Tools.match(row, "(?s)<td.*?</td>\\s*<td.*?>(.*?)</td>");
	    		String sharedBudget = Tools.match(row, "(?s)<td.*?</td>\\s*<td.*?</td>\\s*<td.*?>(.*?)</td>");
	    		String filter = Tools.match(row, "(?s)<td.*?</td>\\s*<td.*?</td>\\s*<td.*?</td>\\s*<td.*?>(.*?)</td>");
	    		String lockedApplications = Tools.match(row, "(?s)<td.*?</td>\\s*<td.*?</td>\\s*<td.*?</td>\\s*<td.*?</td>\\s*<td.*?>(.*?)</td>");
	    		String profileId = Tools.match(row, "(?s)<button.*?name=\"edit\".*?value=\"(.*?)\"");
	    		String deleteButton = Tools.match(row, "(?s)<button(.*?name=\"delete\".*?)</button>");

	    		if (Tools.isNotEmpty(name)) {
	    			ChildProtectionEntry childProtectionEntry = new ChildProtectionEntry();
	    			childProtectionEntry.setId(id++);
	    			childProtectionEntry.setBoxId(boxId);
	    			childProtectionEntry.setDeviceOrProfileId(profileId);
	    			childProtectionEntry.setType(ChildProtectionEntry.TYPE_ACCESS_PROFILES);
	    			childProtectionEntry.setTitle(Tools.replaceUmlaut(name.trim()));
	    			childProtectionEntry.setOnlineTimeTitle(Tools.trim(onlineTimeTitle));
    				childProtectionEntry.setSharedBudget(Tools.trim(sharedBudget));
    				childProtectionEntry.setFilter(Tools.trim(filter));
	    			childProtectionEntry.setLockedApplications(Tools.trim(Tools.removeTags(lockedApplications)));
	    			// Deletable only when a delete button exists and its markup does not contain
	    			// "disabled".
	    			childProtectionEntry.setDeleteable(Tools.isNotEmpty(deleteButton) && !deleteButton.contains("disabled"));

	    			add(childProtectionEntry);
	    		}
    		}
        }

        text = Tools.match(content, "(?s)<table.*?id=\"uiTickets\".*?>(.*?)</table>");
        if (Tools.isNotEmpty(text)) {
        	// Only cells holding nothing but digits count as tickets, and they are all gathered
        	// into one entry that is added only if at least one was found.
        	Pattern pattern = Pattern.compile("(?s)<td>(\\d+)</td>");
    		Matcher matcher = pattern.matcher(text);
    		List<String> tickets = new ArrayList<String>();
    		while (matcher.find()) {
    			tickets.add(matcher.group(1));
    		}
    		if (!tickets.isEmpty()) {
    			ChildProtectionEntry childProtectionEntry = new ChildProtectionEntry();
    			childProtectionEntry.setId(id++);
    			childProtectionEntry.setBoxId(boxId);
    			childProtectionEntry.setType(ChildProtectionEntry.TYPE_TICKETS);
    			childProtectionEntry.setTickets(tickets);

    			add(childProtectionEntry);
    		}
        }

		// These three entries are added for every box, whatever the page contains.
		ChildProtectionEntry childProtectionEntry = new ChildProtectionEntry();
		childProtectionEntry.setId(id++);
		childProtectionEntry.setBoxId(boxId);
		childProtectionEntry.setType(ChildProtectionEntry.TYPE_ALLOWED_WEBSITES);
		add(childProtectionEntry);

		childProtectionEntry = new ChildProtectionEntry();
		childProtectionEntry.setId(id++);
		childProtectionEntry.setBoxId(boxId);
		childProtectionEntry.setType(ChildProtectionEntry.TYPE_BLOCKED_WEBSITES);
		add(childProtectionEntry);

		childProtectionEntry = new ChildProtectionEntry();
		childProtectionEntry.setId(id++);
		childProtectionEntry.setBoxId(boxId);
		childProtectionEntry.setType(ChildProtectionEntry.TYPE_ALLOWED_IP_ADDRESSES);
		add(childProtectionEntry);
    }

    /**
     * Keeps list order and one title per entry; the constructor sets no title on ticket or fixed
     * entries.
     */
    public List<String> getTitleList() {
    	List<String> list = new ArrayList<String>();
    	for (ChildProtectionEntry entry : this) {
    		list.add(entry.getTitle());
    	}
    	return list;
    }

    public List<String> getDeviceOrProfileIdList() {
    	List<String> list = new ArrayList<String>();
    	for (ChildProtectionEntry entry : this) {
    		list.add(entry.getDeviceOrProfileId());
    	}
    	return list;
    }

    /**
     * Returns the first entry that has both the given type and this id, or null when nothing
     * matches or the id is empty.
     */
    public ChildProtectionEntry findByDeviceOrProfileId(String deviceOrProfileId, int type) {
    	if (Tools.isNotEmpty(deviceOrProfileId)) {
			for (ChildProtectionEntry entry : this) {
				if (entry.getType() == type && deviceOrProfileId.equals(entry.getDeviceOrProfileId())) {
					return entry;
				}
			}
    	}
		return null;
	}

    /**
     * Same lookup as above, keyed on the title.
     */
    public ChildProtectionEntry findByTitle(String title, int type) {
    	if (Tools.isNotEmpty(title)) {
			for (ChildProtectionEntry entry : this) {
				if (entry.getType() == type && title.equals(entry.getTitle())) {
					return entry;
				}
			}
    	}
		return null;
	}

    /**
     * The new list holds the same entry objects, so changing one changes it in this list too.
     */
    public ChildProtectionArray filterByType(int type) {
    	ChildProtectionArray newArray = new ChildProtectionArray();
		for (ChildProtectionEntry entry : this) {
			if (entry.getType() == type) {
				newArray.add(entry);
			}
		}
		return newArray;
	}

    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder();
    	for (ChildProtectionEntry entry : this) {
    		builder.append(entry).append("\n");
    	}
    	return builder.toString();
    }
}
