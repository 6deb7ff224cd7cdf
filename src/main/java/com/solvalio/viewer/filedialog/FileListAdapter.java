/*
 * Supplies the rows of the file browser list: an optional up-level row followed by the File list
 * given to setListItems. Each row is a recycled ListItemView showing an icon, the name, and a
 * details line with a folder label or file size plus the last-modified time. Icons and labels are
 * loaded once and shared by all rows. The list is kept by reference, and replacing it does not
 * refresh the view, so the caller must call notifyDataSetChanged afterwards.
 */
package com.solvalio.viewer.filedialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvalio.android.util.LocalizedStrings;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.viewer.cache.Utils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends BaseAdapter
{
	private Context context;
	private List<File> items = new ArrayList<File>();
	private DateFormat dateFormat;
	private boolean showUpDir;
	private Bitmap folderIcon, fileIcon, upIcon;
	private String upLabel;
	private String folderLabel;

	public FileListAdapter(Context context, boolean showUpDir)
	{
		this.context = context;
		this.showUpDir = showUpDir;
		folderIcon = Utils.loadDensityImage("folder", context, getClass());
		fileIcon = Utils.loadDensityImage("pdffile", context, getClass());
		upIcon = Utils.loadDensityImage("updir", context, getClass());
		upLabel = LocalizedStrings.getString("upalevel");
		folderLabel = LocalizedStrings.getString("folder");
		// Uses a 12-hour clock with an AM/PM marker, formatted in the default locale.
		dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm aaa");
	}

	@Override
	public int getCount()
	{
		int count = items.size();
		// The up-level row adds one slot, so three files give a count of four.
		if (showUpDir) count++;
		return count;
	}

	@Override
	public File getItem(int position)
	{
		if (showUpDir)
		{
			// Position 0 is the up-level row and has no File, so callers get null here.
			if (position == 0) return null;
			return items.get(position - 1);
		}

		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	public List<File> getListItems()
	{
		// Returns the live list, not a copy; the dialogs index it with position - 1 to skip the
		// up-level row.
		return items;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		ListItemView itemView;

		// A recycled view is cast straight to ListItemView, which holds as long as this adapter
		// creates every row view.
		if (view == null) itemView = new ListItemView(this.context);
		else itemView = (ListItemView) view;

		if (position == 0 && showUpDir)
		{
			itemView.icon.setImageBitmap(upIcon);
			itemView.label.setText("..");
			itemView.details.setText(upLabel);
		}
		else
		{
			// Shift past the up-level row so list entry 0 shows at position 1.
			int pos = (showUpDir ? position - 1 : position);
			File f = items.get(pos);
			String date = dateFormat.format(new Date(f.lastModified()));

			if (f.isDirectory())
			{
				itemView.icon.setImageBitmap(folderIcon);
				itemView.label.setText(f.getName());
				itemView.details.setText(folderLabel + ", " + date);
			}
			else
			{
				// Every non-folder row uses the same file icon, whatever its extension.
				itemView.icon.setImageBitmap(fileIcon);
				itemView.label.setText(f.getName());
				String size = PdfNumbers.formatSize(f.length());
				itemView.details.setText(size + ", " + date);
			}
		}

		return itemView;
	}

	public void setListItems(List<File> items)
	{
		this.items = items;
	}

	private class ListItemView extends LinearLayout
	{
		ImageView icon;
		TextView label, details;

		public ListItemView(Context context)
		{
			super(context);
			setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			setMinimumHeight(Utils.dpToPx(12, context));
			setGravity(Gravity.CENTER_VERTICAL);
			int pad = Utils.dpToPx(6, context);
			icon = new ImageView(context);
			icon.setPadding(pad, pad, pad, pad);
			icon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			label = new TextView(context);
			label.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			// The details layout rules refer to the label by this id, so the values must stay
			// equal.
			label.setId(1234);
			label.setTextAppearance(context, android.R.style.TextAppearance_Large);
			label.setTextColor(context.getResources().getColor(android.R.color.primary_text_dark));
			details = new TextView(context);
			details.setTextAppearance(context, android.R.style.TextAppearance_Small);
			details.setTextColor(context.getResources().getColor(android.R.color.secondary_text_dark));
			details.setSingleLine();
			details.setEllipsize(TextUtils.TruncateAt.END);
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layout.setMargins(0, Utils.dpToPx(2, context), 0, 0);
			layout.addRule(RelativeLayout.ALIGN_LEFT, 1234);
			layout.addRule(RelativeLayout.BELOW, 1234);
			details.setLayoutParams(layout);
			RelativeLayout labelWrap = new RelativeLayout(context);
			labelWrap.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			labelWrap.setPadding(0, Utils.dpToPx(2, context), 0, Utils.dpToPx(2, context));
			labelWrap.addView(label);
			labelWrap.addView(details);
			addView(icon);
			addView(labelWrap);
		}
	}
}
