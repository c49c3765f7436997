/*
 * Renders one child-protection row from a cursor into the inflated entry layout, with different
 * title, summary and icon rules for each entry type. Each bind rebuilds a ChildProtectionEntry
 * from the cursor's current row and stores it as the view's tag. Device rows also get an
 * online-time bar, a selectable icon with a check overlay, and greyed-out text when their id is in
 * the box's hidden-device preference. Views are recycled, so every optional widget is explicitly
 * shown, hidden or reset on each bind rather than left as it was.
 */
package de.galdeto.boxtogo.child_protection;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.demo.Demo;
import de.galdeto.boxtogo.main.ToolbarCursorAdapter;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class ChildProtectionAdapter extends ToolbarCursorAdapter {

    public ChildProtectionAdapter(Context context, Cursor cursor) {
        super(context, cursor, false);
    }

    /**
     * Binds right after inflating, so a new view is filled before it is returned.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.child_protection_entry, parent, false);
        bindView(view, context, cursor);
        return view;
    }

    public void bindView(View view, Context context, Cursor cursor) {
        // The tag lets click handlers reach the same entry that was used to draw the row.
        final ChildProtectionEntry entry = new ChildProtectionEntry(cursor);
        view.setTag(entry);

        if (Tools.isDemo(context)) Demo.demoChildProtection(context, entry);

        final ImageView icon = (ImageView) view.findViewById(R.id.image);
        final ImageView iconOverlay = (ImageView) view.findViewById(R.id.imageOverlay);
        final TextView title = (TextView) view.findViewById(R.id.title);
        final TextView summary = (TextView) view.findViewById(R.id.summary);
        final FrameLayout layoutOnlineTime = (FrameLayout) view.findViewById(R.id.layoutOnlineTime);
        final TextView textViewOnlineTime = (TextView) view.findViewById(R.id.textViewOnlineTime);
        final LinearLayout barOnlineLeft = (LinearLayout) view.findViewById(R.id.barOnlineLeft);
        final LinearLayout barOnlineRight = (LinearLayout) view.findViewById(R.id.barOnlineRight);

        // The hidden list is read per box, and a null list counts as "nothing hidden", so the row
        // stays enabled.
        List<String> hiddenChildProtectionDevices= Settings.getListPreference(context, entry.getBoxId(), "hiddenChildProtectionDevices", null);
        boolean disabled = hiddenChildProtectionDevices != null && hiddenChildProtectionDevices.contains(entry.getDeviceOrProfileId());

        // Hidden by default so a recycled device view does not keep its bar on other row types or
        // on devices without online time.
        layoutOnlineTime.setVisibility(View.GONE);

        String titleText = entry.getTitle();

        List<String> summaryList = new ArrayList<String>();

        // Stays 0 only if the type matches none of the cases below.
        int iconResource = 0;

        switch (entry.getType()) {

        case ChildProtectionEntry.TYPE_DEVICE:

            summaryList.add(context.getString(R.string.internetUsage, entry.getUsage()));

            // The profile line is added only when the selected profile key exists in the profiles
            // map, so a missing or unmatched key shows no profile line rather than a null label.
            if (entry.getProfiles() != null && !entry.getProfiles().isEmpty() && Tools.isNotEmpty(entry.getProfile()) && entry.getProfiles().containsKey(entry.getProfile())) {
                summaryList.add(context.getString(R.string.accessProfileSummary, entry.getProfiles().get(entry.getProfile())));
            }

            iconResource = R.drawable.ic_action_child_protection_device;

            // A negative or zero online time, or an empty title, leaves the bar hidden.
            if (Tools.isNotEmpty(entry.getOnlineTimeTitle()) && entry.getOnlineTime() > 0) {
                layoutOnlineTime.setVisibility(View.VISIBLE);

                textViewOnlineTime.setText(entry.getOnlineTimeTitle());

                LinearLayout.LayoutParams layoutParamsLeft = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // The two halves share the bar by weight out of 100: an online time of 30 gives
                // weights 30 and 70, so the left part fills 30% of the width.
                layoutParamsLeft.weight = entry.getOnlineTime();
                barOnlineLeft.setLayoutParams(layoutParamsLeft);

                LinearLayout.LayoutParams layoutParamsRight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParamsRight.weight = 100 - entry.getOnlineTime();
                barOnlineRight.setLayoutParams(layoutParamsRight);
            }

            break;

        case ChildProtectionEntry.TYPE_TICKETS:

            titleText = context.getString(R.string.tickets);

            summaryList.add(Tools.implode(entry.getTickets(), ", "));

            iconResource = R.drawable.ic_action_ticket;

            break;

        case ChildProtectionEntry.TYPE_ACCESS_PROFILES:

            summaryList.add(context.getString(R.string.onlineTime, entry.getOnlineTimeTitle()));

            // Each optional profile field is shown only when it is not the dash marker string, so
            // absent values add no summary line.
            if (!" \u2014 ".equals(entry.getSharedBudget())) {
                summaryList.add(context.getString(R.string.sharedBudget, entry.getSharedBudget()));
            }

            if (!" \u2014 ".equals(entry.getFilter())) {
                summaryList.add(context.getString(R.string.internetFilter, entry.getFilter()));
            }

            if (!" \u2014 ".equals(entry.getLockedApplications())) {
                summaryList.add(context.getString(R.string.lockedApplications, entry.getLockedApplications()));
            }

            iconResource = R.drawable.ic_action_access;

            break;

        case ChildProtectionEntry.TYPE_ALLOWED_WEBSITES:
            titleText = context.getString(R.string.allowedWebsites);
            iconResource = R.drawable.ic_action_allowed_websites;
            break;

        case ChildProtectionEntry.TYPE_BLOCKED_WEBSITES:
            titleText = context.getString(R.string.blockedWebsites);
            iconResource = R.drawable.ic_action_https;
            break;

        case ChildProtectionEntry.TYPE_ALLOWED_IP_ADDRESSES:
            titleText = context.getString(R.string.allowedIpAdresses);
            iconResource = R.drawable.ic_action_allowed_ip_addresses;
            break;
        }

        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(Settings.drawableResId(context, iconResource));

        // Only device rows are selectable, and isSelected(cursor) decides whether the check
        // overlay is drawn.
        if (entry.getType() == ChildProtectionEntry.TYPE_DEVICE) {
            icon.setOnClickListener(this);
            icon.setBackgroundResource(R.drawable.imagebutton_round_selector);
            iconOverlay.setVisibility(View.VISIBLE);
            iconOverlay.setImageResource(isSelected(cursor) ? Settings.drawableResId(context, R.drawable.item_checked) : 0);
            iconOverlay.setOnClickListener(this);
        }
        else {
            // setClickable(false) must come after setOnClickListener(null), because setting any
            // listener, even null, makes an Android view clickable again.
            icon.setOnClickListener(null);
            icon.setBackgroundResource(0);
            icon.setClickable(false);
            iconOverlay.setOnClickListener(null);
            iconOverlay.setVisibility(View.GONE);
            iconOverlay.setClickable(false);
        }

        title.setText(titleText);

        summary.setText(Tools.implode(summaryList, "\n"));
        // An empty summary list hides the summary, so rows such as the website entries show only a
        // title.
        summary.setVisibility(summaryList.isEmpty() ? View.GONE : View.VISIBLE);

        markConstraint(title);

        title.setEnabled(!disabled);
        summary.setEnabled(!disabled);

        TextView boxName = (TextView) view.findViewById(R.id.boxName);
        // Widgets use their own box id, while the app uses the chosen box; -1 makes each row show
        // its own box name.
        int boxId = isWidget ? currentBoxId : BoxChoose.getBoxId(context);
        if (boxId == -1) {
            boxName.setVisibility(View.VISIBLE);
            boxName.setText(BoxChoose.getBoxName(context, entry.getBoxId()));
        }
        else {
            boxName.setVisibility(View.GONE);
        }
    }

}
