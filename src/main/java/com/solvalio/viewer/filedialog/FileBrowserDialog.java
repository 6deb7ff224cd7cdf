/*
 * Shows a full-screen list of folders and matching files, starting in the storage directory, and
 * lets the user walk the tree until a file is tapped. browseTo lists a directory, filters and
 * sorts it, and hands the result to a FileListAdapter whose first row is an up-level entry.
 * Tapping a file stores its path and dismisses, so callers read getSelectedFile after dismissal;
 * it stays null if the dialog closes any other way.
 */
package com.solvalio.viewer.filedialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solvalio.viewer.cache.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class FileBrowserDialog extends Dialog implements AdapterView.OnItemClickListener
{
	protected ListView lvFiles;
	protected File mCurrDir;
	private FileListAdapter adapter;
	private Vector<String> fileExtensions;
	private String selectedFile;

	public FileBrowserDialog(Context context, Vector<String> exts)
	{
		super(context, android.R.style.Theme);
		setContentView(getContentView(getContext()));

		// This must be set before the getAdapter call below, because that first call browses and
		// filters by these extensions; a null list falls back to "pdf" only.
		fileExtensions = exts;
		if (fileExtensions == null)
		{
			fileExtensions = new Vector<String>();
			fileExtensions.add("pdf");
		}

		lvFiles.setOnItemClickListener(this);
		// getAdapter performs the first browseTo, which sets mCurrDir; updateTitle below relies on
		// that.
		lvFiles.setAdapter(getAdapter());
		lvFiles.setFastScrollEnabled(true);

		updateTitle();
	}

	private void updateTitle()
	{
		setTitle(mCurrDir.getPath());
	}

	protected void browseTo(File file)
	{
		mCurrDir = file;
		if (file == null) mCurrDir = new File("/");

		updateTitle();

		// find all files and folders
		List<File> list = new ArrayList<File>();
		File[] files = mCurrDir.listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				if (f.isDirectory())
				{
					if (!f.getName().startsWith(".")) list.add(f);
				} else
				{
					// check extension
					String name = f.getName();
					int index = name.lastIndexOf('.');
					if (index > -1)
					{
						index++;
						String ext = name.substring(index, name.length());
						// Extensions are lowercased before matching, so the set must hold
						// lowercase entries: "Report.PDF" gives "PDF", lowered to "pdf". A name
						// without a dot is skipped.
						if (fileExtensions.contains(ext.toLowerCase())) list.add(f);
					}
				}
			}

			Collections.sort(list, new FileComparator());
		}
		getAdapter().setListItems(list);
		getAdapter().notifyDataSetChanged();
	}

	protected FileListAdapter getAdapter()
	{
		if (adapter == null)
		{
			// The field is assigned before browseTo, which itself calls getAdapter; that inner
			// call sees a non-null adapter instead of recursing.
			adapter = new FileListAdapter(getContext(), true);

			File default_loc = Utils.getStorageDir();
			if (!default_loc.exists()) default_loc = new File("/");
			browseTo(default_loc);
		}

		return adapter;
	}

	protected View getContentView(Context context)
	{
		lvFiles = new ListView(context);
		lvFiles.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT));
		lvFiles.setDrawSelectorOnTop(false);

		LinearLayout wrapper = new LinearLayout(context);
		wrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT));
		wrapper.setBackgroundColor(Color.BLACK);
		wrapper.setOrientation(LinearLayout.VERTICAL);
		wrapper.addView(lvFiles);

		return wrapper;
	}

	public String getSelectedFile()
	{
		return selectedFile;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Row 0 is the up-level entry; at the root getParentFile is null and the tap does nothing.
		// Other rows are offset by one into the list.
		if (position == 0)
		{
			// browse up
			File new_dir = mCurrDir.getParentFile();
			if (new_dir != null && new_dir.exists()) browseTo(new_dir);
		} else
		{
			File f = getAdapter().getListItems().get(position - 1);
			if (f.isDirectory())
			{
				browseTo(f);
			} else
			{
				// it is a file
				selectedFile = f.getPath();
				this.dismiss();
			}
		}
	}

	private class FileComparator implements Comparator<File>
	{
		@Override
		public int compare(File f1, File f2)
		{
			// Folders sort before files, and each group sorts by lowercased name, so "A.pdf" comes
			// before "b.pdf".
			if ((f1.isDirectory() && f2.isDirectory()) || (f1.isFile() && f2.isFile()))
			{
				// both of the same kind, compare by name ignoring case
				String name1 = f1.getName().toLowerCase();
				String name2 = f2.getName().toLowerCase();
				return name1.compareTo(name2);
			}

			// directories come before files
			if (f1.isDirectory()) return -1;
			return 1;
		}

	}
}
