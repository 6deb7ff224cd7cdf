/*
 * Builds a one-page AcroForm file from object strings, opens it through InputStreamPDFSource and
 * drives its fields. The checks cover both the field dictionaries reached through the catalog and
 * the regenerated normal appearances: setting values, resetting to defaults, refusing values under
 * restricted permissions, posting the form to a local HTTP server in three formats, drawing a push
 * button's image and the field highlights, and repeating template nodes built from XmlNode trees.
 * pdf writes the objects with a classic xref table, and encrypted adds a standard security handler
 * dictionary computed here with md5 and rc4.
 */
package com.solvalio.android.pdf.form;

import static com.solvalio.android.pdf.content.PDFObjectStoreTest.hex;
import static com.solvalio.android.pdf.content.PDFObjectStoreTest.hexOf;
import static com.solvalio.android.pdf.content.PDFObjectStoreTest.md5;
import static com.solvalio.android.pdf.content.PDFObjectStoreTest.rc4;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.solvalio.android.pdf.PDFPermissionException;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.annotations.widget.CheckBoxWidget;
import com.solvalio.android.pdf.annotations.widget.PushButtonWidget;
import com.solvalio.android.pdf.annotations.widget.WidgetAnnotation;
import com.solvalio.android.pdf.form.data.CheckBoxField;
import com.solvalio.android.pdf.form.data.ComboBoxField;
import com.solvalio.android.pdf.form.data.AbstractFormField;
import com.solvalio.android.pdf.form.data.FormSubmitter;
import com.solvalio.android.pdf.form.data.RadioButtonGroupControl;
import com.solvalio.android.pdf.form.data.TemplateNode;
import com.solvalio.android.pdf.form.data.TextFormField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;
import com.solvalio.android.util.XmlNode;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Filling, resetting, submitting and drawing the fields of an AcroForm built here. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {
	/**
	 * The given on-state name, with its slash, maps to object 13, a filled 20 by 20 square, and
	 * Off maps to object 14, an empty one.
	 */
	private static final String STATES = "/AP<</N<<%s 13 0 R/Off 14 0 R>>>>";
	/**
	 * Objects 1 to 14 in order. Fields lists name, date, agree, size, color and send, so field
	 * indices 0 to 5 follow that order. The page lists the widgets, including the kids 9 and 10 of
	 * size but not size itself. Ff 2 marks name required, Ff 49152 sets the radio and
	 * no-toggle-to-off bits for size, 131072 the combo bit for color and 65536 the push-button bit
	 * for send. The %s in the SubmitForm URL is filled in only by the submit test.
	 */
	private static final String[] FORM = {
			"<</Type/Catalog/Pages 2 0 R/AcroForm 4 0 R>>",
			"<</Type/Pages/Kids[3 0 R]/Count 1>>",
			"<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]/Annots[5 0 R 6 0 R 7 0 R 9 0 R 10 0 R 11 0 R 12 0 R]>>",
			"<</Fields[5 0 R 6 0 R 7 0 R 8 0 R 11 0 R 12 0 R]/DA(/Helv 0 Tf 0 g)"
					+ "/DR<</Font<</Helv<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>>>>>>>",
			"<</FT/Tx/T(name)/V(Bob)/DV(Anon)/Ff 2/Subtype/Widget/Rect[50 700 250 720]>>",
			"<</FT/Tx/T(date)/AA<</F<</S/JavaScript/JS(AFDate_FormatEx\\(\"dd.mm.yyyy\"\\);)>>>>/Subtype/Widget/Rect[50 650 250 670]>>",
			"<</FT/Btn/T(agree)/V/Off/DV/Off/AS/Off/Subtype/Widget/Rect[50 600 70 620]" + String.format(STATES, "/Yes") + ">>",
			"<</FT/Btn/Ff 49152/T(size)/V/S/DV/S/Kids[9 0 R 10 0 R]>>",
			"<</Parent 8 0 R/Subtype/Widget/Rect[50 550 70 570]/AS/S" + String.format(STATES, "/S") + ">>",
			"<</Parent 8 0 R/Subtype/Widget/Rect[80 550 100 570]/AS/Off" + String.format(STATES, "/L") + ">>",
			"<</FT/Ch/Ff 131072/T(color)/Opt[[(r)(Red)][(g)(Green)]]/V(r)/DV(r)/Subtype/Widget/Rect[50 500 250 520]>>",
			"<</FT/Btn/Ff 65536/T(send)/Subtype/Widget/Rect[50 450 150 470]/A<</S/SubmitForm/F<</FS/URL/F(%s)>>/Flags 0>>>>",
			stream("/Type/XObject/Subtype/Form/BBox[0 0 20 20]", "0 0 20 20 re f"),
			stream("/Type/XObject/Subtype/Form/BBox[0 0 20 20]", "") };

	@Test
	public void fieldsTakeTheirValuesIntoTheDocumentAndResetToTheirDefaults() throws Exception {
		PDFDocument doc = open(pdf(FORM));
		AcroForm form = doc.getAcroForm();
		TextFormField name = (TextFormField) field(form, 0);
		TextFormField date = (TextFormField) field(form, 1);
		CheckBoxField agree = (CheckBoxField) field(form, 2);
		RadioButtonGroupControl size = (RadioButtonGroupControl) field(form, 3);
		ComboBoxField color = (ComboBoxField) field(form, 4);

		name.setValue("Alice");
		assertEquals("Alice", fieldDict(doc, 0).getString("V"));
		// The appearance stream is regenerated with the new value, shown by its Tj operator.
		assertTrue(appearance(name, 0).contains("(Alice) Tj"));

		assertEquals(TextField.FormatType.DATE, date.getFormatType());
		// The month argument counts from 0, so 2 with day 5 is written as 05.03.2024 under the
		// field's dd.mm.yyyy format script.
		date.setDateTime(5, 2, 2024, 0, 0, 0);
		assertEquals("05.03.2024", fieldDict(doc, 1).getString("V"));
		assertEquals(2024, date.getDateValue().get(java.util.Calendar.YEAR));

		CheckBoxWidget box = (CheckBoxWidget) agree.getWidgets().get(0);
		// The on value is Yes, the one state besides Off in this widget's appearances, and it
		// lands in both the field's V and the widget's AS.
		agree.setValue(box.getOnValue());
		assertEquals("Yes", fieldDict(doc, 2).get("V").getStringValue());
		assertEquals("Yes", box.getDictionary().get("AS").getStringValue());

		size.setValue("L");
		assertEquals("L", fieldDict(doc, 3).get("V").getStringValue());
		// Only the kid whose appearances include L turns on; the other kid moves to Off.
		assertEquals("Off", state(size, 0));
		assertEquals("L", state(size, 1));

		color.setValue("Green");
		// The display text Green picks the pair [(g)(Green)], so V holds the export value g while
		// the appearance shows Green.
		assertEquals("g", fieldDict(doc, 4).getString("V"));
		assertTrue(appearance(color, 0).contains("(Green) Tj"));

		// Each field takes back its DV: Anon, Off, S and r.
		form.resetFields();
		assertEquals("Anon", name.getValue());
		assertTrue(appearance(name, 0).contains("(Anon) Tj"));
		assertEquals("Off", box.getAppearanceState());
		assertEquals("S", state(size, 0));
		assertEquals("Off", state(size, 1));
		assertEquals("r", color.getValue());
	}

	@Test
	public void aTextFieldOfAFormWithoutResourcesTakesItsValue() throws Exception {
		// There is no DR, so the Helv named in DA has no font resource, yet setting the value
		// still writes V.
		String[] objects = { FORM[0], FORM[1], FORM[2], "<</Fields[5 0 R]/DA(/Helv 0 Tf 0 g)>>", FORM[4] };
		PDFDocument doc = open(pdf(objects));
		TextFormField name = (TextFormField) field(doc.getAcroForm(), 0);
		name.setValue("Alice");
		assertEquals("Alice", fieldDict(doc, 0).getString("V"));
	}

	@Test
	public void aFormThatForbidsFillingRefusesNewValues() throws Exception {
		String[] objects = { FORM[0], FORM[1], FORM[2], "<</Fields[5 0 R]>>", "<</FT/Btn/T(agree)/V/Off/Subtype/Widget/Rect[50 600 70 620]>>" };
		// P = -4 - 32 - 256 = -292 clears the two lowest bits plus the bits of value 32 and 256,
		// which the standard security handler ties to changing annotations and filling form
		// fields.
		PDFDocument doc = open(encrypted(-4 - 32 - 256, objects));
		try {
			field(doc.getAcroForm(), 0).setValue("Yes");
			fail("the value was set");
		} catch (PDFPermissionException e) {
			// The refused value leaves V at Off.
			assertEquals("Off", fieldDict(doc, 0).get("V").getStringValue());
		}
	}

	@Test
	public void submitPostsFdfXfdfOrUrlEncodedDataToTheButtonsUrl() throws Exception {
		BlockingQueue<String> posts = new ArrayBlockingQueue<String>(4);
		// Held in an array so that the handler lambda reads a status the test changes later.
		int[] reply = { 200 };
		// Port 0 lets the system pick a free port, which is read back below for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			// Each post is queued as its content type, a newline and the body, so that startsWith
			// can match the type and the start of the body.
			posts.add(exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + new String(body, StandardCharsets.UTF_8));
			// Length -1 sends the response with no body.
			exchange.sendResponseHeaders(reply[0], -1);
			exchange.close();
		});
		server.start();
		try {
			// Cloned so that the format call leaves the shared FORM untouched for other tests.
			String[] objects = FORM.clone();
			objects[11] = String.format(objects[11], "http://127.0.0.1:" + server.getAddress().getPort() + "/form");
			PDFDocument doc = open(pdf(objects));
			AcroForm form = doc.getAcroForm();
			field(form, 0).setValue("Al & Bo");
			AbstractFormField send = field(form, 5);
			// The page lists the very widgets the form made.
			assertSame(send.getWidgets().get(0), doc.getPage(0).getAnnotations().get(6));
			PdfDictionary action = (PdfDictionary) send.getDictionary().get("A");
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			int[] status = new int[1];
			// The callback writes nothing extra, records the status and asks for no warning.
			FormSubmitter.SubmitCallback callback = new FormSubmitter.SubmitCallback() {
				public void writeData(OutputStream out) {
				}

				public void handleResponse(int statusCode, String contentType, InputStream in) {
					status[0] = statusCode;
				}

				public boolean needsWarning() {
					return false;
				}
			};

			// With no flags the post is FDF, FLAG_XFDF gives XFDF and FLAG_URL_ENCODED gives
			// name=value pairs. In those pairs & is encoded as %26 and spaces as +, and date and
			// agree do not appear between name and size.
			String[] expected = { "application/vnd.fdf\n%FDF-1.2", "application/vnd.adobe.xfdf\n<?xml",
					"application/x-www-form-urlencoded\nname=Al+%26+Bo&size=S&color=r" };
			int[] flags = { 0, FormSubmitter.FLAG_XFDF, FormSubmitter.FLAG_URL_ENCODED };
			for (int i = 0; i < 3; i++) {
				action.put("Flags", new PdfInteger(flags[i]));
				SubmitFormAction submit = (SubmitFormAction) ((WidgetAnnotation) send.getWidgets().get(0)).getActions(doc.getPage(0)).get(0);
				FormSubmitter.submitForm(submit, form, callback, "Solvalio PDF", activity);
				// poll returns null after 10 seconds with no post, and that fails the test.
				String post = posts.poll(10, TimeUnit.SECONDS);
				assertTrue(post, post.startsWith(expected[i]));
				if (i == 0)
					assertTrue(post, post.contains("/T (name)\n/V (Al & Bo)") && post.contains("/T (size)\n/V /S") && !post.contains("send"));
				if (i == 1)
					assertTrue(post, post.contains("<field name=\"color\"><value>r</value></field>") && !post.contains("agree"));
			}
			// Runs the tasks queued on the main looper before status is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(200, status[0]);

			// A radio group with no value goes out empty when no-value fields are included, and
			// the server's error status reaches the callback.
			((RadioButtonGroupControl) field(form, 3)).setValue(null);
			reply[0] = 500;
			action.put("Flags", new PdfInteger(FormSubmitter.FLAG_URL_ENCODED | FormSubmitter.FLAG_INCLUDE_NO_VALUE));
			FormSubmitter.submitForm((SubmitFormAction) ((WidgetAnnotation) send.getWidgets().get(0)).getActions(doc.getPage(0)).get(0), form,
					callback, "Solvalio PDF", activity);
			String post = posts.poll(10, TimeUnit.SECONDS);
			assertTrue(post, post != null && post.contains("&size=&"));
			// Polls up to 200 times at 25 ms, about five seconds, for the callback to record 500.
			for (int i = 0; i < 200 && status[0] != 500; i++)
				Thread.sleep(25);
			assertEquals(500, status[0]);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aListTakesANewSelectionThatSharesItsFirstValue() throws Exception {
		// Ff 2097152 is the multi-select bit; Opt lists plain strings, so each entry is both
		// export value and display text.
		String[] objects = { FORM[0], FORM[1], FORM[2], "<</Fields[5 0 R]>>",
				"<</FT/Ch/Ff 2097152/T(sizes)/Opt[(S)(M)(L)]/Subtype/Widget/Rect[50 500 250 520]>>" };
		PDFDocument doc = open(pdf(objects));
		ComboBoxField sizes = (ComboBoxField) field(doc.getAcroForm(), 0);
		sizes.setValues(new Vector<String>(Arrays.asList("S", "M")));
		// The second selection keeps S at index 0 and changes only index 1, and both the field and
		// its V array show L there.
		sizes.setValues(new Vector<String>(Arrays.asList("S", "L")));
		assertEquals("L", sizes.getValues().get(1));
		assertEquals("L", ((PdfArray) fieldDict(doc, 0).get("V")).get(1).getStringValue());
	}

	@Test
	public void aPushButtonDrawsTheImageItIsGivenAndNoneBefore() throws Exception {
		AbstractFormField send = field(open(pdf(FORM)).getAcroForm(), 5);
		PushButtonWidget button = (PushButtonWidget) send.getWidgets().get(0);
		assertNull(button.getDictionary().get("AP"));
		button.setImage(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), "Img");
		// The name passed to setImage is the one the normal appearance paints with Do.
		assertTrue(appearance(send, 0).contains("/Img Do"));
	}

	@Test
	public void aRepeatedTemplateKeepsToItsMaximumAndFindsFieldsByElementInTheCopy() {
		// A root subform holds a subform named row, whose occur child sets max 2 and whose one
		// field is named cell.
		XmlNode form = new XmlNode("subform");
		XmlNode row = new XmlNode("subform");
		row.put("name", "row");
		XmlNode occur = new XmlNode("occur");
		occur.put("max", "2");
		row.addChild(occur);
		XmlNode cell = new XmlNode("field");
		cell.put("name", "cell");
		row.addChild(cell);
		form.addChild(row);

		TemplateNode root = new TemplateNode(null, form, true);
		// the row's one field is taken, so a second field repeats the row
		TemplateNode second = root.findChild("subform", 0, false).findChild("field", 1, true);
		// The copy is the root's second subform, and its field 0 is that same node.
		assertSame(((TemplateNode) root.getChildrenNamed("subform").get(1)).findChild("field", 0, false), second);
		// Index 2 asks for a third row, past max 2, so null comes back even with true.
		assertNull(root.findByName("row", 2, true));
	}

	/**
	 * NATIVE graphics mode makes Robolectric draw real pixels, so getPixel reads what paint drew.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void highlightedFieldsAreTintedAndRequiredOnesOutlined() throws Exception {
		PDFDocument doc = open(pdf(FORM));
		WidgetAnnotation widget = (WidgetAnnotation) field(doc.getAcroForm(), 0).getWidgets().get(0);
		// The bitmap is 200 by 20, the size of name's rectangle from 50,700 to 250,720.
		Bitmap bitmap = Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		// The highlight switch is static, so finally turns it off again for later tests.
		PDFRenderHints.setHighlightFields(true);
		try {
			widget.paint(new Canvas(bitmap), false);
		} finally {
			PDFRenderHints.setHighlightFields(false);
		}
		// OR-ing in full alpha compares colour only; the inner pixel carries the tint, and the
		// pixel at x 0 is the red outline of the required name field.
		assertEquals(Color.rgb(205, 213, 255), bitmap.getPixel(100, 3) | 0xFF000000);
		assertEquals(Color.rgb(255, 0, 0), bitmap.getPixel(0, 10) | 0xFF000000);
	}

	private static AbstractFormField field(AcroForm form, int index) {
		return (AbstractFormField) form.getFieldList().get(index);
	}

	/** A field dictionary as the document's catalog reaches it. */
	private static PdfDictionary fieldDict(PDFDocument doc, int index) throws Exception {
		// Goes through the catalog so that the checks see what the document holds, not only the
		// field object.
		PdfDictionary acroForm = (PdfDictionary) doc.getCatalog().get("AcroForm");
		return (PdfDictionary) ((PdfArray) acroForm.get("Fields")).get(index);
	}

	private static String appearance(AbstractFormField field, int widget) throws Exception {
		PdfDictionary ap = (PdfDictionary) ((WidgetAnnotation) field.getWidgets().get(widget)).getDictionary().get("AP");
		// ISO-8859-1 maps each byte to one char, so operators and values can be found with
		// contains.
		return new String(((PdfStream) ap.get("N")).getStreamData(), StandardCharsets.ISO_8859_1);
	}

	private static String state(AbstractFormField field, int widget) throws Exception {
		return ((WidgetAnnotation) field.getWidgets().get(widget)).getDictionary().get("AS").getStringValue();
	}

	private static PDFDocument open(byte[] file) throws Exception {
		return new PDFDocument(new InputStreamPDFSource(new ByteArrayInputStream(file)), null);
	}

	private static String stream(String dict, String data) {
		// /Length counts characters, which equal bytes under the ISO-8859-1 encoding pdf uses;
		// empty data gives Length 0.
		return "<<" + dict + "/Length " + data.length() + ">>\nstream\n" + data + "\nendstream";
	}

	private static byte[] pdf(String... objects) {
		// An empty trailer adds nothing after /Root.
		return pdf("", objects);
	}

	/** A file of the objects, numbered from 1, with the catalog first. */
	private static byte[] pdf(String trailer, String... objects) {
		StringBuilder f = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			// The offset is taken before the object is appended, and each xref line is exactly 20
			// bytes: 10 digits, space, 5 digits, space, n, space and newline.
			xref.append(String.format("%010d 00000 n \n", f.length()));
			f.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = f.length();
		// Extra trailer entries go after /Root inside the same dictionary, and startxref points at
		// the xref keyword at offset start.
		f.append(xref).append("trailer\n<</Size ").append(objects.length + 1).append("/Root 1 0 R").append(trailer)
				.append(">>\nstartxref\n").append(start).append("\n%%EOF\n");
		return f.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * The objects under RC4 encryption (revision 2, empty user password) with permissions p. Their
	 * strings are not encrypted, so they read as noise; the test uses none.
	 */
	private static byte[] encrypted(int p, String... objects) throws Exception {
		// O is pad encrypted by RC4 under the first 5 bytes of MD5(pad). The key is the first 5
		// bytes of MD5 over pad, O, P as four little-endian bytes and the ID, and U is pad
		// encrypted under that key. For P = -292 those four bytes are DC FE FF FF.
		byte[] pad = hex("28bf4e5e4e758a4164004e56fffa01082e2e00b6d0683e802f0ca9fe6453697a");
		byte[] id = new byte[16];
		byte[] o = rc4(Arrays.copyOf(md5(pad), 5), pad);
		byte[] key = Arrays.copyOf(md5(pad, o, new byte[] { (byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24) }, id), 5);
		// The Encrypt dictionary becomes the last object, so its number is all.length, the value
		// the trailer refers to.
		String[] all = Arrays.copyOf(objects, objects.length + 1);
		all[objects.length] = "<</Filter/Standard/V 1/R 2/O<" + hexOf(o) + ">/U<" + hexOf(rc4(key, pad)) + ">/P " + p + ">>";
		// Both ID entries carry the same 16 bytes that went into the key.
		return pdf("/Encrypt " + all.length + " 0 R/ID[<" + hexOf(id) + "><" + hexOf(id) + ">]", all);
	}
}
