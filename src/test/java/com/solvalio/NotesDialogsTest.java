/*
 * Drives the dialogs of notes mode through the running app and checks the document model
 * afterwards. The tests cover a square's properties, deletion from its context menu, a stamp's
 * opacity in its drawing, a combo box choice, and signing a form field. Each dialog is opened by
 * taps and long presses on the page view. Its controls are found with find by text, hint or type,
 * and the test clicks them as a user would.
 */
package com.solvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.widget.SquareAnnotation;
import com.solvalio.android.pdf.annotations.widget.WidgetAnnotation;
import com.solvalio.android.pdf.form.data.AbstractFormField;
import com.solvalio.android.pdf.form.data.SignatureFormField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFDocumentTest;
import com.solvalio.android.util.LocalizedStrings;
import com.solvalio.notes.views.NotesToolbar;
import com.solvalio.notes.views.colors.ColorSwatchButton;
import com.solvalio.viewer.cache.Utils;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * The dialogs of notes mode, from the running app: an annotation's context menu and properties,
 * the choice of a combo box, and signing.
 */
public class NotesDialogsTest extends AppTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Dialogs are reached as the most recently shown one, so each step relies on the action before
	 * it having opened the expected dialog.
	 */
	private Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Matches the visible label exactly; returns null when no button has it.
	 */
	private Button button(Dialog dialog, String text) {
		return find(dialog.getWindow().getDecorView(), Button.class, b -> text.equals(b.getText().toString()));
	}

	/** Draws a square, selects it and opens its context menu with a long press. */
	private SquareAnnotation squareWithMenu() throws Exception {
		((NotesToolbar) controller.getToolbarHandler().getToolbar()).getIbToolSquare().performClick();
		// View pixels on the page: the drag spans 40 to 200 across and 60 to 150 down.
		drag(page(0), 40, 60, 200, 150);
		SquareAnnotation square = null;
		// Keeps the last square found, or null if the drag made none.
		for (Annotation a : page(0).getPage().getAnnotations())
			if (a instanceof SquareAnnotation)
				square = (SquareAnnotation) a;
		// A tap inside the dragged area selects the square, and the long press then brings up the
		// context menu.
		tap(page(0), 120, 100);
		longPress(page(0), 120, 100);
		return square;
	}

	@Test
	public void thePropertiesOfASquareChangeItsColourAndWidth() throws Exception {
		SquareAnnotation square = squareWithMenu();
		button(latest(), LocalizedStrings.getString("properties")).performClick();
		Dialog props = latest();
		// Picks the enabled swatch whose colour is blue.
		find(props.getWindow().getDecorView(), ColorSwatchButton.class, s -> s.isEnabled() && s.getColor() == Color.BLUE).performClick();
		// The seek bar with a maximum of 20 serves as the width control; progress 5 is expected
		// back as a border width of 5.
		find(props.getWindow().getDecorView(), SeekBar.class, s -> s.getMax() == 20).setProgress(5);
		button(props, activity.getString(android.R.string.ok)).performClick();

		PdfDictionary dict = square.getDictionary();
		PdfArray c = (PdfArray) dict.get("C");
		assertEquals(3, c.size());
		// Blue as an RGB array: red 0 and blue 1; green is not checked.
		assertEquals(0f, PdfNumbers.toFloat(c.get(0)), 1e-3);
		assertEquals(1f, PdfNumbers.toFloat(c.get(2)), 1e-3);
		assertEquals(5f, PdfNumbers.toFloat(((PdfDictionary) dict.get("BS")).get("W")), 1e-3);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aStampsOpacityShowsInItsDrawing() throws Exception {
		// A one-page document with one stamp whose appearance form fills its 100 by 50 box in red.
		open(PDFDocumentTest.file("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 300] /Annots [4 0 R] >>",
				"<< /Type /Annot /Subtype /Stamp /Rect [50 50 150 100] /AP << /N 5 0 R >> >>",
				"<< /Type /XObject /Subtype /Form /BBox [0 0 100 50] /Length 24 >>\nstream\n1 0 0 rg 0 0 100 50 re f\nendstream"));
		Annotation stamp = page(0).getPage().getAnnotations().get(0);
		// The centre of the stamp's rectangle, which spans 50 to 150 by 50 to 100 in page units.
		float[] p = toView(page(0), 100, 75);
		tap(page(0), p[0], p[1]);
		longPress(page(0), p[0], p[1]);
		button(latest(), LocalizedStrings.getString("properties")).performClick();
		// The only seek bar in the properties dialog, taken to be the opacity.
		find(latest().getWindow().getDecorView(), SeekBar.class, s -> true).setProgress(30);
		button(latest(), activity.getString(android.R.string.ok)).performClick();
		Bitmap drawn = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		// Paints the stamp's appearance into a bitmap the size of its box, then samples the
		// centre.
		stamp.paint(new Canvas(drawn), false);
		// 77 is 30 percent of 255 (76.5) rounded, with one unit of tolerance.
		assertEquals(77, Color.alpha(drawn.getPixel(50, 25)), 1);
	}

	@Test
	public void deleteFromTheContextMenuRemovesTheAnnotation() throws Exception {
		SquareAnnotation square = squareWithMenu();
		button(latest(), LocalizedStrings.getString("delete")).performClick();
		assertFalse(page(0).getPage().getAnnotations().contains(square));
		// Deleting also clears the selection.
		assertTrue(viewer.getSelectedAnnotation().isEmpty());
	}

	@Test
	public void theChoiceDialogSetsAComboValue() throws Exception {
		open("/form.pdf");
		WidgetAnnotation size = widget("size");
		tapWidget(size);
		Dialog choice = latest();
		ListView list = find(choice.getWindow().getDecorView(), ListView.class, l -> true);
		// Clicks the item at position 2, the third entry, which should set the value L.
		list.performItemClick(null, 2, 2);
		button(choice, activity.getString(android.R.string.ok)).performClick();
		assertEquals("L", ((AbstractFormField) size.getField()).getValue());
	}

	/**
	 * A self-signed RSA certificate valid from one day before to one day after now, stored with
	 * its private key under alias me in a PKCS12 file in the temporary folder.
	 */
	private File keystore() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		X500Name name = new X500Name("CN=Test");
		Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("me", pair.getPrivate(), "secret".toCharArray(), new Certificate[] { cert });
		File file = folder.newFile("me.p12");
		try (FileOutputStream out = new FileOutputStream(file)) {
			ks.store(out, "secret".toCharArray());
		}
		return file;
	}

	private EditText field(Dialog dialog, String hintKey) {
		// Finds a text field by its hint, the localized string for the key.
		return find(dialog.getWindow().getDecorView(), EditText.class, e -> LocalizedStrings.getString(hintKey).equals(String.valueOf(e.getHint())));
	}

	@Test
	public void signingMakesASignedCopyAndCancelSignsNothing() throws Exception {
		// The temporary folder becomes the storage directory, where the signed copy is expected.
		Utils.setStorageDir(folder.getRoot());
		File keystore = keystore();
		open("/form.pdf");

		tapWidget(widget("sig"));
		Dialog signing = latest();
		button(signing, activity.getString(android.R.string.cancel)).performClick();
		idle();
		// After cancel, no new dialog has been shown.
		assertSame(signing, latest());

		viewer.clearAnnotationSelection();
		tapWidget(widget("sig"));
		signing = latest();
		field(signing, "keystore").setText(keystore.getPath());
		field(signing, "password").setText("secret");
		field(signing, "alias").setText("me");
		button(signing, LocalizedStrings.getString("sign")).performClick();
		idle();

		// Then the save dialog asks where the signed copy goes.
		Dialog save = latest();
		EditText name = find(save.getWindow().getDecorView(), EditText.class, e -> true);
		name.setText("signed.pdf");
		// Confirming with the keyboard's done action completes the save.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		PDFDocument before = controller.getDocument();
		// Signing reopens the saved copy, so the test waits until the controller holds a different
		// document.
		waitFor(() -> controller.getDocument() != null && controller.getDocument() != before);
		File signed = new File(folder.getRoot(), "signed.pdf");
		assertTrue(signed.exists());
		// Read from the reopened document, whose signature must check as fully valid.
		SignatureFormField sig = (SignatureFormField) widget("sig").getField();
		assertNotNull(sig.getSignatureValidity());
		assertTrue(sig.getSignatureValidity().isAllValid());
		// A tap on the signed field shows its signature.
		tapWidget(widget("sig"));
		// Only the start of the message is checked against the localized text.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(LocalizedStrings.getString("signaturevalid")));
	}
}
