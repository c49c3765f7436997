/*
 * Holds one child-protection access profile, built either by scraping an HTML profile page with
 * regular expressions or by rebuilding it from an Android Parcel. The String constructor fills
 * every field from the page: int settings fall back to their UNKNOWN constant and flags fall back
 * to false when the matching input is missing or unchecked. writeToParcel and the Parcel
 * constructor must handle fields in the same order. Each list is preceded by a presence byte so
 * that a null list survives the round trip. Getters and setters hand out and store the list fields
 * themselves rather than copies.
 */
package de.galdeto.boxtogo.child_protection;

import android.os.Parcel;
import android.os.Parcelable;

import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChildProtectionAccessProfile implements Parcelable {
    /**
     * Values for timeLimit, taken from the checked uiTime radio input; -1 means no known option
     * was checked.
     */
    public static final int TIME_LIMIT_UNKNOWN = -1;
    public static final int TIME_UNLIMITED = 0;
    public static final int TIME_NEVER = 1;
    public static final int TIME_LIMITED = 2;

    /**
     * Values for budget, taken from the checked uiBudget radio input; -1 means no known option was
     * checked.
     */
    public static final int BUDGET_UNKNOWN = -1;
    public static final int BUDGET_UNLIMITED = 0;
    public static final int BUDGET_LIMITED = 1;

    /**
     * Values for filter; when both the uiWhite and uiBlack inputs are checked, the whitelist wins.
     */
    public static final int FILTER_UNKNOWN = -1;
    public static final int FILTER_WHITELIST = 0;
    public static final int FILTER_BLACKLIST = 1;

    public static final int MODE_ADD = 1;
    public static final int MODE_EDIT = 2;
    public static final int MODE_DELETE = 3;

    /**
     * Recreates profiles through the protected Parcel constructor, which reads the layout produced
     * by writeToParcel.
     */
    public static final Parcelable.Creator<ChildProtectionAccessProfile> CREATOR = new Parcelable.Creator<ChildProtectionAccessProfile>() {
        public ChildProtectionAccessProfile createFromParcel(Parcel _data) {
            return new ChildProtectionAccessProfile(_data);
        }

        public ChildProtectionAccessProfile[] newArray(int size) {
            return new ChildProtectionAccessProfile[size];
        }
    };

    private String profileId;
    private String name;
    private boolean nameEditable;
    private int timeLimit;
    /**
     * Starts empty so the parsing constructor can append to it; the Parcel constructor may replace
     * it with null.
     */
    private List<TimePeriod> periods = new ArrayList<>();
    private int budget;
    /**
     * One entry per weekday, in page order. The day index, budget hours and budget minutes sit in
     * the start fields, and the end fields are always zero.
     */
    private List<TimePeriod> budgetDays = new ArrayList<>();
    private boolean shareBudget;
    private boolean disallowGuest;
    private boolean parental;
    private int filter;
    private boolean bpjm;

    /**
     * Parallel to netAppNames: the key and the name at the same index come from the same table
     * row.
     */
    private List<Integer> netAppKeys = new ArrayList<>();
    private List<String> netAppNames = new ArrayList<>();

    // default ctor
    public ChildProtectionAccessProfile() {
    }

    // ctor for Parcel
    protected ChildProtectionAccessProfile(Parcel _data) {
        // The read order here must mirror writeToParcel field by field, or every later value is
        // read from the wrong bytes.
        this.profileId = _data.readString();
        this.name = _data.readString();
        this.nameEditable = _data.readByte() == 1;
        this.timeLimit = _data.readInt();
        // A presence byte of 1 means the list follows, and 0 restores null instead of an empty
        // list.
        if (_data.readByte() == 1) {
            this.periods = new ArrayList<>();
            _data.readList(this.periods, TimePeriod.class.getClassLoader());
        } else {
            this.periods = null;
        }
        this.budget = _data.readInt();
        if (_data.readByte() == 1) {
            this.budgetDays = new ArrayList<>();
            _data.readList(this.budgetDays, TimePeriod.class.getClassLoader());
        } else {
            this.budgetDays = null;
        }
        this.shareBudget = _data.readByte() == 1;
        this.disallowGuest = _data.readByte() == 1;
        this.parental = _data.readByte() == 1;
        this.filter = _data.readInt();
        this.bpjm = _data.readByte() == 1;
        if (_data.readByte() == 1) {
            this.netAppKeys = new ArrayList<>();
            _data.readList(this.netAppKeys, Integer.class.getClassLoader());
        } else {
            this.netAppKeys = null;
        }
        if (_data.readByte() == 1) {
            this.netAppNames = new ArrayList<>();
            _data.readList(this.netAppNames, String.class.getClassLoader());
        } else {
            this.netAppNames = null;
        }
    }

    // ctor parsing the profile page
    public ChildProtectionAccessProfile(String _profileId, String _rawData) {
        profileId = _profileId;

        // The name comes from an editable uiName input when present, otherwise from a
        // fakeTextInput span, and then from an output span; nameEditable is true only in the first
        // case.
        String tmp = Tools.match(_rawData, "(?s)<input.*?id=\"uiName\".*?value=\"(.*?)\".*?>");
        if (Tools.isEmpty(tmp)) {
            tmp = Tools.match(_rawData, "(?s)<span class=\"fakeTextInput\">(.*?)</span>");
            if (Tools.isEmpty(tmp)) {
                tmp = Tools.match(_rawData, "(?s)<span class=\"output\">(.*?)</span>");
            }
            this.nameEditable = false;
        } else {
            this.nameEditable = true;
        }
        this.name = tmp;
        // Markup inside the matched span is stripped before trimming, so only the visible text is
        // kept.
        this.name = Tools.trim(Tools.removeTags(this.name));

        // The part after "uiTime:" in the checked input's id picks the mode, for example
        // id="uiTime:never" gives TIME_NEVER.
        tmp = Tools.match(_rawData, "<input.*?checked.*?id=\"uiTime:(.*?)\".*?>");
        if ("unlimited".equals(tmp)) {
            this.timeLimit = TIME_UNLIMITED;
        } else if ("never".equals(tmp)) {
            this.timeLimit = TIME_NEVER;
        } else if ("limited".equals(tmp)) {
            this.timeLimit = TIME_LIMITED;
        } else {
            this.timeLimit = TIME_LIMIT_UNKNOWN;
        }

        // Each JavaScript Period literal becomes one TimePeriod; for example "new Period(new
        // Moment(1,8,0), new Moment(1,20,30))" gives TimePeriod(1, 8, 0, 1, 20, 30).
        Pattern pattern = Pattern.compile("new Period\\(new Moment\\((\\d+),(\\d+),(\\d+)\\),\\s*new Moment\\((\\d+),(\\d+),(\\d+)\\).*?\\)");
        Matcher matcher = pattern.matcher(_rawData);
        while (matcher.find()) {
            int startDay = Integer.parseInt(matcher.group(1));
            int startHour = Integer.parseInt(matcher.group(2));
            int startMin = Integer.parseInt(matcher.group(3));

            int endDay = Integer.parseInt(matcher.group(4));
            int endHour = Integer.parseInt(matcher.group(5));
            int endMin = Integer.parseInt(matcher.group(6));
            TimePeriod period = new TimePeriod(startDay, startHour, startMin, endDay, endHour, endMin);
            periods.add(period);
        }

        // The expected shape is {"timerPlan":[{"start":{"d":..,"h":..,"m":..},"end":{...}}]}. Any
        // failure, such as a missing variable or a missing key, is only logged, and entries added
        // before the failure are kept.
        if (periods.isEmpty()) { // fall back to the JSON timer data
            String timerData = Tools.match(_rawData, "var timerData = (.*?);");
            try {
                JSONObject timerObject = new JSONObject(timerData);
                JSONArray timerPlan = timerObject.getJSONArray("timerPlan");
                for (int i = 0; i < timerPlan.length(); i++) {
                    JSONObject startObj = timerPlan.getJSONObject(i).getJSONObject("start");
                    JSONObject endObj = timerPlan.getJSONObject(i).getJSONObject("end");
                    TimePeriod period = new TimePeriod(startObj.getInt("d"),startObj.getInt("h"),startObj.getInt("m"),
                            endObj.getInt("d"),endObj.getInt("h"),endObj.getInt("m"));
                    periods.add(period);
                }
            } catch (Exception ex) {
                Log.w("ChildProtectionAccessProfile.Constructor", ex);
            }
        }


        // Same radio scheme as the time limit; "never" is not recognised here and yields
        // BUDGET_UNKNOWN.
        tmp = Tools.match(_rawData, "<input.*?checked.*?id=\"uiBudget:(.*?)\".*?>");
        if ("unlimited".equals(tmp)) {
            this.budget = BUDGET_UNLIMITED;
        } else if ("limited".equals(tmp)) {
            this.budget = BUDGET_LIMITED;
        } else {
            this.budget = BUDGET_UNKNOWN;
        }

        // Budget inputs are matched with the value attribute before the id; if that finds nothing,
        // a second pattern with id before value is used instead.
        pattern = Pattern.compile("<input.*?value=\"(\\d+)\" id=\"ui(?:Hours|Minutes)_?(?:monday|tuesday|wednesday|thursday|friday|saturday|sunday)\".*?>");
        matcher = pattern.matcher(_rawData);
        if (!matcher.find()) {
            pattern = Pattern.compile("<input.*?id=\"ui(?:Hours|Minutes)_?(?:monday|tuesday|wednesday|thursday|friday|saturday|sunday)\".*?value=\"(\\d+)\".*?>");
            matcher = pattern.matcher(_rawData);
        } else {
            // the probe consumed the first match; start over
            matcher.reset();
        }

        // inputs alternate hours and minutes, one pair per weekday
        int counter = 0;
        int hours = 0;
        int day = 0;
        while (matcher.find()) {
            // Even matches hold hours and odd matches hold minutes. For the values 8, 30, 2, 0:
            // hours=8, then TimePeriod(0,8,30,0,0,0), then hours=2, then TimePeriod(1,2,0,0,0,0).
            // A trailing hours value with no minutes adds nothing.
            if (counter++ % 2 == 1) {
                int minutes = Integer.parseInt(matcher.group(1));
                TimePeriod period = new TimePeriod(day, hours, minutes, 0, 0, 0);
                budgetDays.add(period);
                day++;
            } else {
                hours = Integer.parseInt(matcher.group(1));
            }
        }

        // A checkbox counts as set only if its matched tag text contains "checked"; a missing tag
        // gives false.
        tmp = Tools.match(_rawData, "<input(.*?id=\"uiShare_budget\".*?)>");
        this.shareBudget = Tools.isNotEmpty(tmp) && tmp.contains("checked");

        tmp = Tools.match(_rawData, "<input(.*?id=\"uiDisallow_guest\".*?)>");
        this.disallowGuest = Tools.isNotEmpty(tmp) && tmp.contains("checked");

        tmp = Tools.match(_rawData, "<input(.*?id=\"uiParental\".*?)>");
        this.parental = Tools.isNotEmpty(tmp) && tmp.contains("checked");

        String white = Tools.match(_rawData, "<input(.*?id=\"uiWhite\".*?)>");
        String black = Tools.match(_rawData, "<input(.*?id=\"uiBlack\".*?)>");
        // Stays FILTER_UNKNOWN when neither radio is found checked.
        filter = FILTER_UNKNOWN;
        if (Tools.isNotEmpty(white) && white.contains("checked")) {
            filter = FILTER_WHITELIST;
        } else if (Tools.isNotEmpty(black) && black.contains("checked")) {
            filter = FILTER_BLACKLIST;
        }

        tmp = Tools.match(_rawData, "<input(.*?id=\"uiBpjm\".*?)>");
        this.bpjm = Tools.isNotEmpty(tmp) && tmp.contains("checked");

        // Rows are read only from inside the uiNetappsTable. Each row's first cell gives the
        // display name and the value_N field name gives the numeric key, so both lists grow
        // together.
        tmp = Tools.match(_rawData, "<table.*?id=\"uiNetappsTable\".*?>(.*?)</table>");
        if (Tools.isNotEmpty(tmp)) {
            pattern = Pattern.compile("<tr>.*?<td>(.*?)</td>.*?<td.*?name=\"value_(\\d+)\".*?</td>.*?</tr>", Pattern.DOTALL);
            matcher = pattern.matcher(tmp);
            while (matcher.find()) {
                String netAppName = matcher.group(1);
                int netAppId = Integer.parseInt(matcher.group(2));
                netAppKeys.add(netAppId);
                netAppNames.add(netAppName);
            }
        }
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNameEditable() {
        return nameEditable;
    }

    public void setNameEditable(boolean nameEditable) {
        this.nameEditable = nameEditable;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    /**
     * Returns the live list, which is null only when a null list came through a Parcel.
     */
    public List<TimePeriod> getPeriods() {
        return periods;
    }

    public void setPeriods(List<TimePeriod> periods) {
        this.periods = periods;
    }

    public int getBudget() {
        return budget;
    }

    public void setBudget(int budget) {
        this.budget = budget;
    }

    public List<TimePeriod> getBudgetDays() {
        return budgetDays;
    }

    public void setBudgetDays(List<TimePeriod> budgetDays) {
        this.budgetDays = budgetDays;
    }

    public boolean isShareBudget() {
        return shareBudget;
    }

    public void setShareBudget(boolean shareBudget) {
        this.shareBudget = shareBudget;
    }

    public boolean isDisallowGuest() {
        return disallowGuest;
    }

    public void setDisallowGuest(boolean disallowGuest) {
        this.disallowGuest = disallowGuest;
    }

    public boolean isParental() {
        return parental;
    }

    public void setParental(boolean parental) {
        this.parental = parental;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public boolean isBpjm() {
        return bpjm;
    }

    public void setBpjm(boolean bpjm) {
        this.bpjm = bpjm;
    }

    /**
     * Read together with getNetAppNames by index; setting one list without the other breaks the
     * pairing.
     */
    public List<Integer> getNetAppKeys() {
        return netAppKeys;
    }

    public void setNetAppKeys(List<Integer> netAppKeys) {
        this.netAppKeys = netAppKeys;
    }

    public List<String> getNetAppNames() {
        return netAppNames;
    }

    public void setNetAppNames(List<String> netAppNames) {
        this.netAppNames = netAppNames;
    }

    @Override
    public String toString() {
        return "ChildProtectionAccessProfile{" +
                "profileId='" + profileId + '\'' +
                ", name='" + name + '\'' +
                ", nameEditable=" + nameEditable +
                ", timeLimit=" + timeLimit +
                ", periods=" + periods +
                ", budget=" + budget +
                ", budgetDays=" + budgetDays +
                ", shareBudget=" + shareBudget +
                ", disallowGuest=" + disallowGuest +
                ", parental=" + parental +
                ", filter=" + filter +
                ", bpjm=" + bpjm +
                ", netAppKeys=" + netAppKeys +
                ", netAppNames=" + netAppNames +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel _data, int flags) {
        // Field order here defines the Parcel layout that the Parcel constructor reads back.
        _data.writeString(this.profileId);
        _data.writeString(this.name);
        _data.writeByte((byte) (this.nameEditable ? 1 : 0));
        _data.writeInt(this.timeLimit);

        // The presence byte lets a null list be restored as null; 1 means writeList output
        // follows.
        if (this.periods == null) {
            _data.writeByte((byte) 0);
        } else {
            _data.writeByte((byte) 1);
            _data.writeList(this.periods);
        }

        _data.writeInt(this.budget);

        if (this.budgetDays == null) {
            _data.writeByte((byte) 0);
        } else {
            _data.writeByte((byte) 1);
            _data.writeList(this.budgetDays);
        }
        _data.writeByte((byte) (this.shareBudget ? 1 : 0));
        _data.writeByte((byte) (this.disallowGuest ? 1 : 0));
        _data.writeByte((byte) (this.parental ? 1 : 0));
        _data.writeInt(this.filter);
        _data.writeByte((byte) (this.bpjm ? 1 : 0));
        // Keys and names are written separately, so their pairing depends on both lists keeping
        // the same order.
        if (this.netAppKeys == null) {
            _data.writeByte((byte) 0);
        } else {
            _data.writeByte((byte) 1);
            _data.writeList(this.netAppKeys);
        }
        if (this.netAppNames == null) {
            _data.writeByte((byte) 0);
        } else {
            _data.writeByte((byte) 1);
            _data.writeList(this.netAppNames);
        }
    }
}
