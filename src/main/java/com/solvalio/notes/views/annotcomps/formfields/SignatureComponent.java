package com.solvalio.notes.views.annotcomps.formfields;

import android.app.Activity;
import android.content.DialogInterface;

import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.WidgetAnnotation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.util.KeyStoreUtil;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.notes.dialogs.forms.SigningDialog;
import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.views.PDFPageView;

import java.io.File;
import java.security.KeyStore;

/**
 * Implements the Signature annotation component.
 */
public class SignatureComponent extends FormComponent {

	/**
	 * @param annot
	 *            The signature annotation to wrap.
	 * @param pageview
	 *            The page view the annotation is part of.
	 */
	public SignatureComponent(AnnotationBase annot, PDFPageView pageview) {
		super(annot, pageview);
	}

	/**
	 * Sign the field and save the document.
	 * 
	 * @param keyStorePath
	 *            The path to the keystore file to use for signing.
	 * @param password
	 *            The password for the keystore file.
	 * @param alias
	 *            The alias of the private key within the keystore file.
	 */
	private void signWithKeystore(String keyStorePath, String password, String alias) {
		try {
			// The same password opens the keystore and the key stored under alias.
			KeyStore keyStore = KeyStoreUtil.loadKeyStore(new File(keyStorePath), password);
			SigningInformation signInfo = new SigningInformation(keyStore, alias, password);
			((QPDFNotesView) m_PageView.getViewer()).signAndSaveAs((SignatureField) ((WidgetAnnotation) m_Annot).getField(), signInfo);
		} catch (Exception e) {
			// Any failure while loading the keystore, signing or saving is shown to the user and
			// not rethrown.
			Utils.showError((Activity) getContext(), e);
		}
	}

	@Override
	protected void showEditor() {
		try {
			final SigningDialog dlg = new SigningDialog(getContext());
			// Signing runs when the dialog closes with a keystore path, using whatever the three
			// fields hold at that point.
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// A cancelled dialog has an empty path: nothing is signed.
					if (Utils.isBlank(dlg.getEtPath().getText()))
						return;
					// Sign the field.
					signWithKeystore(dlg.getEtPath().getText().toString(),
							dlg.getEtPassword().getText().toString(),
							dlg.getEtAlias().getText().toString());
				}
			});
			dlg.show();
		} catch (Exception e) {
			// Errors while building or showing the dialog are shown to the user.
			Utils.showError((Activity) getContext(), e);
		}
	}

}
