/*
 * Posts a PDF form's data to the HTTP or HTTPS URL named by a submit action, off the UI thread,
 * and passes the server's reply to a caller-supplied callback. submitForm returns early on an
 * empty URL, rejects mailto and ftp URLs, optionally asks the user to confirm, and then starts a
 * SubmitTask. The task shows a progress dialog in onPreExecute and opens a POST connection in
 * doInBackground. There it picks a Content-Type and a body encoder from the action's flags: the
 * whole PDF, XFDF, URL-encoded, or else FDF. Any failure is kept and reported as a toast in
 * onPostExecute.
 */
package com.solvalio.android.pdf.form.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;
import com.solvalio.android.util.LocalizedStrings;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public class FormSubmitter {
	public static final String MIME_HTML = "text/html"; //$NON-NLS-1$
	public static final String MIME_FDF = "application/vnd.fdf"; //$NON-NLS-1$
	public static final String MIME_PDF = "application/pdf"; //$NON-NLS-1$
	public static final String MIME_XFDF = "application/vnd.adobe.xfdf"; //$NON-NLS-1$
	public static final String MIME_XDP = "application/vnd.adobe.xdp+xml"; //$NON-NLS-1$
	public static final String MIME_TEXT_PLAIN = "text/plain"; //$NON-NLS-1$

	/**
	 * Include fields with no associated value in the submitted data.
	 */
	public static final int FLAG_INCLUDE_NO_VALUE = 0x0002;

	/** Export the field values as URL-encoded POST data */
	public static final int FLAG_URL_ENCODED = 0x0004;

	/**
	 * Submit the data in XFDF format. If neither this, {@link #FLAG_URL_ENCODED}
	 * nor {@link #FLAG_SAVE_PDF} is specified, then FDF format is used.
	 */
	public static final int FLAG_XFDF = 0x0020;

	/**
	 * Submit the entire document in PDF format.
	 */
	public static final int FLAG_SAVE_PDF = 0x0100;

	/**
	 * Supplies the whole-document body when FLAG_SAVE_PDF is set and receives the server reply.
	 * needsWarning decides whether the user is asked before anything is sent.
	 */
	public interface SubmitCallback {
		public void writeData(OutputStream out) throws IOException, PDFException;

		public void handleResponse(int statusCode, String contentType, InputStream inputStream) throws PDFException;
		
		public boolean needsWarning();
	}

	/**
	 * The mailto and ftp checks are case-insensitive prefix tests, so they throw before any dialog
	 * is shown or task is started.
	 */
	public static void submitForm(final SubmitFormAction action, final AcroForm form,
			final SubmitCallback callback, final String productName, final Activity activity) throws PDFException {
		
		final String submitURL = action.getSubmitURL();
		if (submitURL == null || submitURL.length() == 0)
			return;

		if (submitURL.toLowerCase().startsWith("mailto")) //$NON-NLS-1$
			throw new PDFException("Submit by email is not supported yet."); //$NON-NLS-1$

		if (submitURL.toLowerCase().startsWith("ftp")) //$NON-NLS-1$
			throw new PDFException("Submit by FTP is not supported yet."); //$NON-NLS-1$
		
		// When a warning is needed, the task starts only from the proceed button. Cancel, or a
		// touch outside the dialog, drops the submission without any message.
		if (callback.needsWarning()) {
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
			builder.setMessage(LocalizedStrings.getString("warningrequired")); //$NON-NLS-1$
			builder.setPositiveButton(LocalizedStrings.getString("proceed"), new DialogInterface.OnClickListener() { //$NON-NLS-1$
				@Override
				public void onClick(DialogInterface dialog, int which) {
					(new SubmitTask(form, callback, productName, activity, submitURL, action)).execute();
				}
			});
			builder.setNegativeButton(LocalizedStrings.getString("cancel"), new DialogInterface.OnClickListener() { //$NON-NLS-1$
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog dlg=builder.create();
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
		} else {
			(new SubmitTask(form, callback, productName, activity, submitURL, action)).execute();
		}		
	}

	/**
	 * Runs one submission. doInBackground returns nothing, so an exception raised there is stored
	 * in error and reported on the UI thread.
	 */
	static class SubmitTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		private String submitURL;
		private Activity activity;
		private SubmitFormAction action;
		private SubmitCallback callback;
		private AcroForm form;
		private String productName;
		private Exception error;
		
		public SubmitTask(AcroForm form, SubmitCallback callback, String productName, Activity activity, String submitURL, SubmitFormAction action) {
			this.form = form;
			this.callback = callback;
			this.productName = productName;
			this.submitURL = submitURL;
			this.activity = activity;
			this.action = action;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			URL url;
			HttpURLConnection conn = null;
			DataOutputStream out = null;

			int res;
			boolean includeNoValues;

			try {
				// Create the connection
				try {
					url = new URL(submitURL);
				} catch (MalformedURLException e) {
					submitURL = "http://" + submitURL; //$NON-NLS-1$
					url = new URL(submitURL);
				}

				// Only http and https get past this check, which keeps the cast to
				// HttpURLConnection valid. Any other scheme, such as file, ends in a PDFException.
				String prot = url.getProtocol();
				if (prot != null
						&& (prot.equalsIgnoreCase("http") || prot.equalsIgnoreCase("https"))) { //$NON-NLS-1$ //$NON-NLS-2$
					conn = (HttpURLConnection) url.openConnection();
				} else {
					throw new PDFException("Unrecognized protocol: " + prot); //$NON-NLS-1$
				}

				// Set properties on the connection
				conn.setUseCaches(false);
				conn.setDoInput(true);
				// Output must be enabled before getOutputStream is called, or that call fails.
				conn.setDoOutput(true);
				conn.setInstanceFollowRedirects(true);
				conn.setRequestMethod("POST"); //$NON-NLS-1$
				conn.setRequestProperty("Accept", MIME_HTML + ", " + MIME_TEXT_PLAIN + ", " //$NON-NLS-1$ //$NON-NLS-2$
						+ MIME_FDF + ", " + MIME_XFDF); //$NON-NLS-1$
				
				conn.setRequestProperty("Solvalio-Product", productName); //$NON-NLS-1$

				// The flags are tested in a fixed order. With 0x0104, both the PDF and URL-encoded
				// bits are set, and PDF wins. FDF is used only when none of the three format bits
				// is set.
				int flags = action.getFlags();
				includeNoValues = (flags & FLAG_INCLUDE_NO_VALUE) != 0;

				if ((flags & FLAG_SAVE_PDF) != 0) {
					if (callback == null)
						throw new PDFException("Unable to save entire document."); //$NON-NLS-1$

					conn.setRequestProperty("Content-Type", MIME_PDF); //$NON-NLS-1$
				} else if ((flags & FLAG_XFDF) != 0)
					conn.setRequestProperty("Content-Type", MIME_XFDF); //$NON-NLS-1$
				else if ((flags & FLAG_URL_ENCODED) != 0)
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
				else
					conn.setRequestProperty("Content-Type", MIME_FDF); //$NON-NLS-1$

				// Getting the output stream connects the request, so every request property must
				// already be set above this line.
				out = new DataOutputStream(conn.getOutputStream());

				// This chain repeats the order of the Content-Type chain above, so the declared
				// type always matches the encoder used. The two chains have to change together.
				if ((flags & FLAG_SAVE_PDF) != 0) {
					writeCallbackData(out, callback);
				} else if ((flags & FLAG_XFDF) != 0) {
					exportXfdf(form, out, includeNoValues);
				} else if ((flags & FLAG_URL_ENCODED) != 0)
					exportUrlEncoded(form, out, includeNoValues);
				else {
					exportFdf(form, out, includeNoValues);
				}

				// The dialog is dismissed once the body is written, before waiting for the reply.
				// The catch below dismisses it on the failure path too.
				progressDialog.dismiss();
				
				// Reading the response code sends the request and waits for the reply. The reply
				// is then passed to the callback with the stream still open; an error status
				// comes with the error stream, as getInputStream throws for it.
				res = conn.getResponseCode();
				callback.handleResponse(res, conn.getContentType(), res >= 400 ? conn.getErrorStream() : conn.getInputStream());
			} catch (Exception e) {
				progressDialog.dismiss();
				error = e;
			} finally {
				// Runs on both success and failure. The connection is released and the request
				// stream is closed, and errors from closing are ignored.
				if (conn != null)
					conn.disconnect();

				if (out != null) {
					try {
						out.flush();
						out.close();
					} catch (IOException e) {
					}
				}
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// Any exception from the background step is logged with its stack trace, and its
			// message is shown in a long toast. This includes URL, network and response-handling
			// failures.
			if (error!=null) {
				Log.e("", Log.getStackTraceString(error)); //$NON-NLS-1$
				Toast.makeText(activity, "Error encoding form data: " + error.getMessage(), Toast.LENGTH_LONG).show(); //$NON-NLS-1$
			}
		}
		
		@Override
		protected void onPreExecute() {
			// Created on the UI thread before doInBackground starts. It cannot be cancelled by the
			// user, so it stays up until doInBackground dismisses it.
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(LocalizedStrings.getString("submittingdata")); //$NON-NLS-1$
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	
	/**
	 * Lets the callback write the whole document straight into the request body.
	 */
	private static void writeCallbackData(DataOutputStream out, SubmitCallback callback)
			throws IOException, PDFException {
		callback.writeData(out);
	}

	private static void exportXfdf(AcroForm form, DataOutputStream out, boolean noVals) throws IOException,
			PDFException {
		form.exportAsXFDF(out, null, noVals);
	}

	/**
	 * Joins each included field's name=value text with '&'. For fields a and b the body becomes
	 * a=1&b=2, with no leading '&' because the separator is only added after the first entry. Each
	 * field encodes its own pair. writeBytes keeps only the low byte of each char, which loses
	 * nothing for URL-encoded ASCII text.
	 */
	private static void exportUrlEncoded(AcroForm form, DataOutputStream out, boolean noVals)
			throws UnsupportedEncodingException, IOException {
		StringBuffer buff = new StringBuffer();
		Vector fields = form.getFieldList();
		AbstractFormField f;

		for (int i = 0; i < fields.size(); ++i) {
			f = (AbstractFormField) fields.get(i);
			if (f.isIncluded(noVals)) {
				if (buff.length() > 0)
					buff.append('&');
				f.appendText(buff, noVals);
			}
		}

		out.writeBytes(buff.toString());
	}

	private static void exportFdf(AcroForm form, DataOutputStream out, boolean noVals) throws IOException,
			PDFException {
		form.exportAsFDF(out, null, noVals);
	}
}
