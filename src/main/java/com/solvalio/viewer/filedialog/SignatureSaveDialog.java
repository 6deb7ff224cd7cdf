/*
 * A save-as dialog that writes a signed copy of the document instead of a plain save, and refuses
 * to overwrite the source file.
 */
package com.solvalio.viewer.filedialog;

import android.app.AlertDialog;

import com.solvalio.android.util.LocalizedStrings;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.viewer.controller.PdfViewController;

import java.io.File;

public class SignatureSaveDialog extends FileSaveDialog
{
	private SigningInformation signingInfo;
	private SignatureField	signatureField;
	private File			sourceFile;

	/**
	 * Fields are set after the base constructor, which only lays out and browses, so they are
	 * ready before any user action reaches save.
	 */
	public SignatureSaveDialog(SignatureField signatureField, SigningInformation signingInfo, PdfViewController handler, File startDir, String fileName, File sourceFile)
	{
		super(handler, startDir, fileName);
		this.signatureField = signatureField;
		this.signingInfo = signingInfo;
		this.sourceFile = sourceFile;
	}

	@Override
	protected void overwriteSelected()
	{
		// The copy may not replace sourceFile; paths are compared as strings.
		if(sourceFile != null && m_SelectedFile.getPath().equals(sourceFile.getPath())){
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(LocalizedStrings.getString("CannotSaveSignedDocument")); //$NON-NLS-1$
			AlertDialog alert = builder.create();
			// The refusal has no buttons; an outside touch dismisses it and the save dialog stays
			// open.
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		}else{
			super.overwriteSelected();
		}
	}

	@Override
	protected void save(String path)
	{
		mHandler.saveSignedCopy(signingInfo, signatureField, path);
	}

}
