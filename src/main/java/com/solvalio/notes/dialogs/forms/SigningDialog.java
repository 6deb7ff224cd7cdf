/*
 * Builds its whole layout in code: a path row (text field plus a "..." browse button), the
 * password field, the alias field, and a row of two buttons. The file browser only fills the path
 * field, so the keystore path is the one value that may come from either typing or browsing.
 * Callers read the result through the three getters once the dialog has gone away.
 */
package com.solvalio.notes.dialogs.forms;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solvalio.android.util.LocalizedStrings;
import com.solvalio.viewer.filedialog.FileBrowserDialog;

import java.util.Vector;

/**
 * Asks for the keystore file, its password and the alias of the signing key. Sign closes the
 * dialog with the fields filled; Cancel empties the path first, so the caller signs nothing.
 */
public class SigningDialog extends Dialog {
	/**
	 * Created once in the constructor and handed out by the getters, so the caller reads the same
	 * widgets the user typed into.
	 */
	private final EditText etPath, etPassword, etAlias;

	public SigningDialog(Context context) {
		super(context);
		setTitle(LocalizedStrings.getString("sign"));

		etPath = new EditText(context);
		etPath.setSingleLine(true);
		etPath.setHint(LocalizedStrings.getString("keystore"));
		etPassword = new EditText(context);
		etPassword.setSingleLine(true);
		// The password variation only masks text together with TYPE_CLASS_TEXT; a variation
		// without a class is not a complete input type.
		etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		etPassword.setHint(LocalizedStrings.getString("password"));
		etAlias = new EditText(context);
		etAlias.setSingleLine(true);
		etAlias.setHint(LocalizedStrings.getString("alias"));

		Button browse = new Button(context);
		browse.setText("...");
		browse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				browse();
			}
		});
		LinearLayout pathRow = new LinearLayout(context);
		// Width 0 with weight 1 gives the path field all the row width that the browse button, at
		// its own size, leaves over.
		pathRow.addView(etPath, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		pathRow.addView(browse);

		Button sign = new Button(context);
		sign.setText(LocalizedStrings.getString("sign"));
		sign.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// dismiss() does not run the cancel listener, so the path keeps its text.
				dismiss();
			}
		});
		Button cancel = new Button(context);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// cancel() runs the OnCancelListener below and then dismisses the dialog.
				cancel();
			}
		});
		// Back and a touch outside cancel too.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				etPath.setText("");
			}
		});
		LinearLayout buttons = new LinearLayout(context);
		// Equal weights split the button row into two halves.
		buttons.addView(sign, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(pathRow);
		root.addView(etPassword);
		root.addView(etAlias);
		root.addView(buttons);
		setContentView(root);
	}

	private void browse() {
		Vector<String> extensions = new Vector<String>();
		extensions.add("p12");
		extensions.add("pfx");
		extensions.add("bks");
		// Only files with these three extensions are offered.
		final FileBrowserDialog browser = new FileBrowserDialog(getContext(), extensions);
		browser.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// A null selection means the browser closed without a choice, so any path already
				// there is kept.
				if (browser.getSelectedFile() != null)
					etPath.setText(browser.getSelectedFile());
			}
		});
		browser.show();
	}

	public EditText getEtPath() {
		return etPath;
	}

	public EditText getEtPassword() {
		return etPassword;
	}

	public EditText getEtAlias() {
		return etAlias;
	}
}
