package de.galdeto.boxtogo.main;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A cursor list whose rows can be selected by their icon, and whose text filter is marked in the
 * rows' titles.
 */
public abstract class ToolbarCursorAdapter extends CursorAdapter implements View.OnClickListener
{
	protected boolean isWidget = false;
	protected int currentBoxId = -1;
	private final Set<Long> selectedIds = new HashSet<Long>();
	private CharSequence constraint;

	public ToolbarCursorAdapter(Context context, Cursor cursor, boolean autoRequery)
	{
		super(context, cursor, autoRequery);
	}

	public boolean isSelected(Cursor cursor)
	{
		return selectedIds.contains(cursor.getLong(cursor.getColumnIndex("_id")));
	}

	/**
	 * Toggles the selection of the row whose icon was clicked; the row view holds its entry as tag.
	 */
	@Override
	public void onClick(View view)
	{
		while (!(view.getTag() instanceof ListEntry) && view.getParent() instanceof View)
		{
			view = (View) view.getParent();
		}
		if (view.getTag() instanceof ListEntry)
		{
			long id = ((ListEntry) view.getTag()).getId();
			if (!selectedIds.remove(id))
			{
				selectedIds.add(id);
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint)
	{
		this.constraint = constraint;
		return super.runQueryOnBackgroundThread(constraint);
	}

	/**
	 * Marks each occurrence of the list's filter text in the view's text.
	 */
	protected void markConstraint(TextView textView)
	{
		if (constraint == null || constraint.length() == 0 || textView.getText() == null)
		{
			return;
		}
		String text = textView.getText().toString();
		String find = constraint.toString().toLowerCase(Locale.ROOT);
		SpannableString spannable = new SpannableString(text);
		String lowerText = text.toLowerCase(Locale.ROOT);
		for (int i = lowerText.indexOf(find); i >= 0; i = lowerText.indexOf(find, i + find.length()))
		{
			spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), i, i + find.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(spannable);
	}
}
