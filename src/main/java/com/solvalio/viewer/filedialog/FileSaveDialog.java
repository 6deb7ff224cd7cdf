/*
 * Reuses the file browser as a save-as dialog, with a header row holding a name field and save
 * button above the folder list. A typed name or a tapped existing file becomes a path in the
 * current directory. An existing target goes through a yes/no overwrite prompt, and a new one is
 * saved at once. Either way, save passes the path on and the dialog dismisses itself, while folder
 * and up-row taps still browse through the base class.
 */
package com.solvalio.viewer.filedialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvalio.android.util.LocalizedStrings;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.controller.PdfViewController;

import java.io.File;

public class FileSaveDialog extends FileBrowserDialog implements TextView.OnEditorActionListener,
		View.OnClickListener
{
	protected File m_SelectedFile = null;

	protected PdfViewController mHandler;

	/**
	 * These must keep having no initializer: getContentView sets them during the base constructor,
	 * and an initializer would run afterwards and reset them to null.
	 */
	protected EditText etSaveFileName;
	protected ImageButton ibSave;

	/**
	 * 
	 * @param handler
	 * @param startDir
	 *            initial directory to browse to (null means default pdf save
	 *            dir)
	 * @param fileName
	 *            initial file name
	 */
	public FileSaveDialog(PdfViewController handler, File startDir, String fileName)
	{
		// Null extensions limit the list to pdf files; the base constructor also calls the
		// overridden getContentView and browses the storage directory once.
		super(handler.getActivity(), null);
		mHandler = handler;
		etSaveFileName.setOnEditorActionListener(this);
		ibSave.setOnClickListener(this);

		if (!PdfNumbers.isEmpty(fileName)) etSaveFileName.setText(fileName);

		// browse to the default directory
		if (startDir == null) {
			startDir = Utils.getStorageDir();
			if (!startDir.exists()) startDir = new File(""); //$NON-NLS-1$
		}

		// This browses a second time, replacing the base constructor's listing with startDir.
		browseTo(startDir);
	}

	private void trySave()
	{
		String filename = etSaveFileName.getText().toString().trim();
		// A name that trims to empty only shows a toast and leaves the dialog open.
		if (PdfNumbers.isEmpty(filename))
		{
			Utils.showToast(mHandler.getActivity(), LocalizedStrings.getString("filenamemaynotbeblank")); //$NON-NLS-1$
		} else{
			// add extension if needed
			if(!filename.toLowerCase().endsWith(".pdf")) //$NON-NLS-1$
				filename += ".pdf";  //$NON-NLS-1$

			// The ".pdf" suffix was added unless present in any case: "report" became
			// "report.pdf", while "Report.PDF" stays. The name resolves against the directory
			// being shown.
			File file = new File(mCurrDir, filename);
			if (file.exists())
			{
				m_SelectedFile = file;
				overwriteSelected();
			} else
			{
				save(file.getPath());
				this.dismiss();
			}
		}
	}

	@Override
	protected View getContentView(Context context)
	{
		// draw a linear layout with contents
		int pad = Utils.dpToPx(2, context);
		etSaveFileName = new EditText(context);
		etSaveFileName.setHint(LocalizedStrings.getString("enterfilename...")); //$NON-NLS-1$
		etSaveFileName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		etSaveFileName.setSingleLine();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the name field take the width left over by the save button, which has
		// weight 0.
		lp.weight = 1;
		etSaveFileName.setLayoutParams(lp);

		ibSave = new ImageButton(context);
		ibSave.setImageBitmap(Utils.loadDensityImage("save", context, getClass())); //$NON-NLS-1$
		ibSave.setBackgroundDrawable(null);
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 0;
		ibSave.setLayoutParams(lp);

		LinearLayout head = new LinearLayout(context);
		head.setOrientation(LinearLayout.HORIZONTAL);
		head.setPadding(pad, pad, pad, pad);
		head.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		head.setBackgroundColor(Color.argb(170, 170, 170, 170));
		head.addView(etSaveFileName);
		head.addView(ibSave);

		// lvFiles has to be created here too, since the base constructor attaches its listener and
		// adapter to it.
		lvFiles = new ListView(context);
		lvFiles.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		lvFiles.setDrawSelectorOnTop(false);

		LinearLayout wrapper = new LinearLayout(context);
		wrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		wrapper.setBackgroundColor(Color.BLACK);
		wrapper.setOrientation(LinearLayout.VERTICAL);
		wrapper.addView(head);
		wrapper.addView(lvFiles);

		return wrapper;
	}

	@Override
	public void onClick(View v)
	{
		if (v == ibSave)
		{
			// save button
			trySave();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			// done
			trySave();
			return true;
		}

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{

		// check if item is a file / folder
		File f = null;
		if (position > 0)
		{
			f = getAdapter().getListItems().get(position - 1);
			// Folders are cleared to null so they, and the up row at position 0, fall through to
			// the base class's browsing.
			if (f.isDirectory()) f = null;
		}

		if (f != null)
		{
			// it is a file, show overwrite dialog
			m_SelectedFile = f;
			// An existing file is never returned as a selection here; it only becomes the save
			// target after confirmation.
			overwriteSelected();
		} else
		{
			super.onItemClick(parent, view, position, id);
		}
	}

	protected void overwriteSelected()
	{
		// This reads m_SelectedFile, so callers must set it first. The prompt ignores back and
		// outside touches, and No closes only the prompt, leaving the save dialog open.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(LocalizedStrings.getString("areyousureoverwrite")+" " + m_SelectedFile.getName() + "?") //$NON-NLS-1$
				.setCancelable(false)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						save(m_SelectedFile.getPath());
						FileSaveDialog.this.dismiss();
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Every save path goes through this hook, whether the file is new or a confirmed overwrite.
	 */
	protected void save(String abs_file_path)
	{
		mHandler.saveTo(abs_file_path);
	}
}
