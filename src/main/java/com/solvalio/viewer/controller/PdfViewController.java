/*
 * Hosts a PDF document in a zoomable, scrolling page view and routes user actions to it: opening,
 * saving, signing, zooming, page navigation, password prompts and annotation editing. Construction
 * builds the view hierarchy and creates the toolbar, touch, page, scroll and tile helpers; these
 * share the controller's document and zoom, and they receive zoom changes and open and save events
 * through the viewer listener list. Each loaded document gets the registered change listeners, so
 * annotation and page edits come back through documentChanged to update page views and tile
 * caches. Opening and saving run in background tasks, and a password request blocks its calling
 * thread until the prompt dialog answers on the UI thread.
 */
package com.solvalio.viewer.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvalio.android.util.LocalizedStrings;
import com.solvalio.android.util.PageItem;
import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.DocumentChangeListener;
import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.ChoiceWidget;
import com.solvalio.android.pdf.annotations.widget.CheckBoxWidget;
import com.solvalio.android.pdf.annotations.widget.CircleAnnotation;
import com.solvalio.android.pdf.annotations.widget.FreeTextAnnotation;
import com.solvalio.android.pdf.annotations.widget.HighlightAnnotation;
import com.solvalio.android.pdf.annotations.widget.LineAnnotation;
import com.solvalio.android.pdf.annotations.widget.MovableAnnotation;
import com.solvalio.android.pdf.annotations.widget.NoteAnnotation;
import com.solvalio.android.pdf.annotations.widget.PolygonAnnotation;
import com.solvalio.android.pdf.annotations.widget.PushButtonWidget;
import com.solvalio.android.pdf.annotations.widget.RadioButtonWidget;
import com.solvalio.android.pdf.annotations.widget.SignatureWidget;
import com.solvalio.android.pdf.annotations.widget.SquareAnnotation;
import com.solvalio.android.pdf.annotations.widget.StampAnnotation;
import com.solvalio.android.pdf.annotations.widget.TextFieldWidget;
import com.solvalio.android.pdf.annotations.widget.WidgetAnnotation;
import com.solvalio.android.pdf.annotations.widget.ActionAnnotation;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.data.AbstractFormField;
import com.solvalio.android.pdf.form.data.FormSubmitter;
import com.solvalio.android.pdf.parser.StreamUtils;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.actions.GotoPageRemoteAction;
import com.solvalio.android.pdfViewer.actions.LaunchAction;
import com.solvalio.android.pdfViewer.actions.ResetForm;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;
import com.solvalio.android.pdfViewer.actions.URLAction;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.notes.dialogs.AnnotContextMenuDialog;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.dialogs.props.FreeTextPropsDialog;
import com.solvalio.notes.dialogs.props.HighlightPropsDialog;
import com.solvalio.notes.dialogs.props.NotePropsDialog;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;
import com.solvalio.notes.views.annotcomps.formfields.ShapeComponent;
import com.solvalio.notes.views.annotcomps.formfields.ChoiceComponent;
import com.solvalio.notes.views.annotcomps.editable.FreeTextComponent;
import com.solvalio.notes.views.annotcomps.formfields.DashedBoxComponent;
import com.solvalio.notes.views.annotcomps.editable.NoteComponent;
import com.solvalio.notes.views.annotcomps.formfields.ActionComponent;
import com.solvalio.notes.views.annotcomps.formfields.SignatureComponent;
import com.solvalio.notes.views.annotcomps.editable.SignatureFieldComponent;
import com.solvalio.notes.views.annotcomps.formfields.StampComponent;
import com.solvalio.notes.views.annotcomps.formfields.DateTimeComponent;
import com.solvalio.notes.views.annotcomps.formfields.RadioButtonComponent;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.cache.PageRenderer;
import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.filedialog.FileBrowserDialog;
import com.solvalio.viewer.filedialog.FileSaveDialog;
import com.solvalio.viewer.filedialog.SignatureSaveDialog;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.ScrollViewWrapper;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.annotcomps.link.ActionAnnotComponent;
import com.solvalio.viewer.views.annotcomps.link.ScreenLocationAnnotComponent;
import com.solvalio.viewer.views.scroll.LinearZoomScrollView;
import com.solvalio.viewer.views.scroll.ZoomScrollView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class PdfViewController implements IPassword, DocumentListener, DocumentChangeListener {
	/**
	 * Static, so every controller shares one value, and setPageGap changes it for all of them.
	 */
	public static int pageGap = 60;

	private PDFDocument document = null;
	/**
	 * Scale at which the widest page fills the usable viewer width; recomputed by
	 * updateFitWidthZoom and used for initial, reset and toggle zooms.
	 */
	private float fitWidthZoom;
	/**
	 * Flags that limit the "annotation locked" and "field locked" alerts to one each per document;
	 * documentOpened clears both.
	 */
	private boolean viewAlertShown = false;
	private boolean annotAlertShown = false;
	private ZoomScrollView contentView;
	boolean scrollEnabled = true;

	private LinearLayout pageContainer;
	/**
	 * Last answer from the password dialog; written by setPassword on the UI thread and read by
	 * getPasswords after it wakes.
	 */
	private String password = "";
	private ScrollViewWrapper scrollView;
	/**
	 * Current scale; setZoom is the single place that also tells the viewer listeners about a new
	 * value.
	 */
	private float zoom;
	/**
	 * Listeners attached to every document loaded or reopened by this controller; created lazily
	 * by addChangeListener.
	 */
	protected Vector<DocumentChangeListener> changeListeners;
	/**
	 * Receives zoomChanged, documentOpened and documentSaved; init fills it with the page manager,
	 * toolbar handler, tile manager and the controller itself.
	 */
	protected Vector<DocumentListener> viewerListeners;
	protected PageRenderer tileManager;
	protected NotesPageManager pageManager;
	protected QPDFViewerView viewerView;
	protected TouchHandler touchHandler;
	protected ToolbarController toolbarHandler;
	protected ScrollHandler scrollHandler;
	private boolean notesMode;

	public PdfViewController(QPDFViewerView viewerView, boolean notesMode) {
		this.viewerView = viewerView;
		this.notesMode = notesMode;
		// init builds the layout and helpers, so the controller is usable as soon as the
		// constructor returns.
		init();
	}

	
	/**
	 * Picks the edit-mode component for an annotation, or null when the type is unmatched or the
	 * document forbids editing; the first refusal per document also shows a lock alert.
	 */
	private AnnotComponent createEditableComponent(AnnotationBase ab, PDFPageView view) {
		AnnotComponent c = null;
		
		if (ab instanceof WidgetAnnotation) {
			// A signature widget whose field already holds a signature is handled before the
			// fill-permission test, so signed fields get a component even in documents that forbid
			// form filling.
			if (ab instanceof SignatureWidget && ((FormField) ((SignatureWidget) ab).getField()).getSignature() != null) {
				c = new SignatureFieldComponent(ab, view);
			} else {

				if (!Utils.canFillForms(view.getPage().getDocument())) {
					c = null;
					if (!annotAlertShown) {
						Utils.showFieldLocked(viewerView.getActivity());
						annotAlertShown = true;
					}
				} else {
					// Text fields map to DateTimeComponent and check boxes share
					// RadioButtonComponent with radio buttons.
					if (ab instanceof TextFieldWidget) {
						c = new DateTimeComponent(ab, view);
					} else if (ab instanceof CheckBoxWidget || ab instanceof RadioButtonWidget) {
						c = new RadioButtonComponent(ab, view);
					} else if (ab instanceof PushButtonWidget) {
						c = new ActionComponent(ab, view);
					} else if (ab instanceof ChoiceWidget) {
						c = new ChoiceComponent(ab, view);
					} else if (ab instanceof SignatureWidget) {
						c = new SignatureComponent(ab, view);
					}
				}
			}
		} else {
			if (!Utils.canModifyAnnotations(view.getPage().getDocument())) {
				if (!viewAlertShown) {
					Utils.showAnnotationLocked(viewerView.getActivity());
					viewAlertShown = true;
				}
				c = null;
			} else {
				// The tests run in order, so a type that matches an earlier test never reaches the
				// MovableAnnotation case further down; any unmatched annotation type leaves c
				// null.
				if (ab instanceof NoteAnnotation) {
					c = new NoteComponent(ab, view);
				} else if (ab instanceof HighlightAnnotation) {
					c = new DashedBoxComponent(ab, view);
				} else if (ab instanceof LineAnnotation || ab instanceof CircleAnnotation ||
						ab instanceof SquareAnnotation || ab instanceof PolygonAnnotation) {
					c = new ShapeComponent(ab, view);
				} else if (ab instanceof MovableAnnotation) {
					c = new AnnotComponentMovable(ab, view);
				} else if (ab instanceof FreeTextAnnotation) {
					c = new FreeTextComponent(ab, view);
				} else if (ab instanceof StampAnnotation) {
					c = new StampComponent(ab, view);
				}
			}
		}
		return c;
	}
	
	/**
	 * Computes the fit-width zoom level (scale) so that the width of the widest
	 * page is equal to the available width of the viewer.
	 */
	public void updateFitWidthZoom() {
		// Needs a document with at least one page, since page 0 seeds the maximum; for pages 612
		// and 792 wide in a 1584-pixel viewer the result is 1584 / 792 = 2.0.
		PDFDocument doc = getDocument();
		if (doc != null) {
			float largestWidth = doc.getPage(0).getDisplayWidth();
			int numPages = doc.getPageCount();
			if (numPages > 1) {
				for (int i = 1; i < numPages; ++i)
					largestWidth = Math.max(largestWidth, doc.getPage(i).getDisplayWidth());
			}

			float screenWidth = viewerView.getWidth();
			
			// With the toolbar on the left, twice its width is taken from the usable width; a
			// 1080-pixel viewer with a 60-pixel toolbar leaves 960.
			if (getActivity() != null && viewerView.getToolbarLocation() == QPDFViewerView.ToolbarLocation.LEFT)
				screenWidth -= (viewerView.getToolbar().getWidth()*2);
			
			fitWidthZoom = screenWidth / largestWidth;
			// A zero width, as before the viewer is laid out, would give zero zoom, so 1.0 is used
			// instead.
			if (fitWidthZoom == 0)
				fitWidthZoom = 1.0f;
		}
	}

	public void redraw() {
		// Drops all cached tiles and renders again, for changes that affect every page.
		tileManager.clearAndRerender();
		getContentView().invalidate();
	}

	public void redraw(Rect rect) {
		// Renders only the tiles that intersect the given rectangle.
		tileManager.renderVisible(rect);
		getContentView().invalidate();
	}

	/*
	 * Sets up the view hierarchy: the page container is nested in the zoom
	 * scroll view, which is nested in the scroll wrapper added to the viewer
	 * view.
	 */
	protected void buildLayout() {
		// Create the view that will hold our PDF pages
		pageContainer = new LinearLayout(viewerView.getContext());
		// The same light grey is set on all four layers so no gap between pages shows a different
		// colour.
		pageContainer.setBackgroundColor(Color.rgb(238, 238, 238));
		pageContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		pageContainer.setOrientation(LinearLayout.VERTICAL);
		pageContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// The zoom scroll view holds the page container; init later gives it a reference to this
		// controller.
		contentView = new LinearZoomScrollView(viewerView.getContext());
		contentView.setBackgroundColor(Color.rgb(238, 238, 238));
		contentView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		contentView.addView(pageContainer);

		// The viewer view creates the wrapper, and the wrapper is what the viewer view finally
		// adds as its child.
		scrollView = viewerView.initScrollViewWrapper();
		scrollView.setBackgroundColor(Color.rgb(238, 238, 238));
		RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		scrollParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		scrollView.setLayoutParams(scrollParams);
		scrollView.addView(contentView);

		viewerView.setBackgroundColor(Color.rgb(238, 238, 238));
		viewerView.addView(scrollView);
	}

	
	protected void beforeLoad() {
		// Lets the toolbar reset itself before a document is replaced or closed.
		toolbarHandler.beforeDocumentLoad();
	}


	/**
	 * Creates the component for an annotation shown on a page view. Returns
	 * null for hidden annotations.
	 * @param annotationBase
	 * @param view
	 */
	public AnnotComponent createAnnotComponent(Annotation annotationBase, View view) {
		AnnotComponent ac = null;

		// Hidden annotations get no component; action annotations get an action component in both
		// modes, ahead of the notes-mode test.
		if (!annotationBase.isHidden()) {
			if (annotationBase instanceof ActionAnnotation) {
				ac = new ActionAnnotComponent((AnnotationBase) annotationBase, (PDFPageView) view);
			} else if (isNotesMode()) {
				ac = createEditableComponent((AnnotationBase) annotationBase, (PDFPageView) view);
			} else {
				ac = createViewComponent((AnnotationBase) annotationBase, (PDFPageView) view);
			}
		}

		// A restored free text component only clears its flag; otherwise a
		// doubleTap event brings it into edit mode
		if (ac instanceof FreeTextComponent || ac instanceof ScreenLocationAnnotComponent) {
			// Both component types tested here are built only for FreeTextAnnotation, which makes
			// the cast valid.
			if (((FreeTextAnnotation) ac.getAnnot()).isRestored())
				((FreeTextAnnotation)ac.getAnnot()).setRestored(false);
			else {
				// Null is passed because no touch event triggers this edit.
				ac.doubleTap(null);
			}
		}
		return ac;
	}


	/**
	 * Sets up the PDFAnnotComponent given the Annotation and the PDFPageView.
	 * The AnnotationComponent will be responsible for handling all events.
	 * 
	 * @param a
	 * @param view
	 */
	private AnnotComponent createViewComponent(AnnotationBase a, PDFPageView view) {
		AnnotComponent c = null;
		// In view mode free text gets a screen-location component, other non-widget annotations a
		// plain component, and form widgets none.
		if (a instanceof FreeTextAnnotation) {
			c = new ScreenLocationAnnotComponent(a, view);
		} else if (!(a instanceof WidgetAnnotation)) {
			c = new AnnotComponent(a, view);
		}
		return c;
	}


	/**
	 * Creates the properties dialog for the component's annotation, or null
	 * if the annotation type has none.
	 * 
	 * @param component
	 * @param showChangeForm
	 * @return
	 */
	public AnnotationPropsDialog createPropsDialog(AnnotComponent component, boolean showChangeForm) {
		Annotation annot = component.getAnnot();
		AnnotationPropsDialog dialog = null;

		// Types without a case below, such as widgets, return null, so callers must test the
		// result before showing it.
		if (annot instanceof LineAnnotation) {
			dialog = new com.solvalio.notes.dialogs.props.LinePropsDialog(getActivity(), component, showChangeForm);
		} else if (annot instanceof CircleAnnotation) {
			dialog = new com.solvalio.notes.dialogs.props.CirclePropsDialog(getActivity(), component, showChangeForm);
		} else if (annot instanceof NoteAnnotation) {
			dialog = new NotePropsDialog(getActivity(), component, showChangeForm);
		} else if (annot instanceof PolygonAnnotation) {
			PolygonAnnotation polyAnnot = (PolygonAnnotation) annot;
			// Closed polygons and open polylines share one annotation type but use different
			// property dialogs.
			if (polyAnnot.isClosed())
				dialog = new com.solvalio.notes.dialogs.props.PolygonPropsDialog(getActivity(), component, showChangeForm);
			else
				dialog = new com.solvalio.notes.dialogs.props.PolylinePropsDialog(getActivity(), component, showChangeForm);
		} else if (annot instanceof FreeTextAnnotation) {
			dialog = new FreeTextPropsDialog(getActivity(), component, showChangeForm);
		} else if (annot instanceof HighlightAnnotation) {
			dialog = new HighlightPropsDialog(getActivity(), component, showChangeForm);
		} else if (annot instanceof SquareAnnotation) {
			dialog = new com.solvalio.notes.dialogs.props.SquarePropsDialog(getActivity(), component, showChangeForm);
		} else if (annot instanceof StampAnnotation) {
			dialog = new com.solvalio.notes.dialogs.props.StampPropsDialog(getActivity(), component, showChangeForm);
		}

		return dialog;
	}

	/**
	 * Creates the context menu dialog for an annotation component.
	 * 
	 * @param component
	 *            : the component of the selected annot
	 * @return a AnnotContextMenuDialog for the the annot
	 */
	public AnnotContextMenuDialog createContextMenu(AnnotComponent component) {
		// The cast requires the viewer view to be a QPDFNotesView, so context menus belong to
		// notes mode.
		AnnotContextMenuDialog popup = new AnnotContextMenuDialog((QPDFNotesView) viewerView, component);
		popup.setOwnerActivity(getActivity());
		return popup;
	}


	/**
	 * Resets the toolbar, selection, page manager and tile caches before the document reference is
	 * cleared, since those helpers may still read the old document while resetting.
	 */
	public void closeDocument() {
		// Clear the current document if it exists
		beforeLoad();

		// Clear the selected annotation
		viewerView.clearAnnotationSelection();

		// Clean up the PageManager
		getPageManager().reset();

		// Clear the tiles
		tileManager.resetCaches();

		// Enable zoom buttons
		getToolbarHandler().getToolbar().getIbZoomIn().setEnabled(true);
		getToolbarHandler().getToolbar().getIbZoomOut().setEnabled(true);

		// Remove all the page views
		while (getScrollView().getChildCount() > 1) {
			getScrollView().removeView(getScrollView().getChildAt(1));
		}

		setDocument(null);

		// Page 0 marks that no page is current; loadDocument sets page 1 when a document is
		// loaded.
		pageManager.setCurrentPage(0);

		if (viewerView instanceof QPDFNotesView)
        ((QPDFNotesView) viewerView).clearDrawingTool();
	}

	/**
	 * Closes the current document and opens a new document with one empty
	 * page.
	 */
	public void newDocument() {
		// Closes first so the blank document never shares views or caches with the old one.
		try {
			closeDocument();

			PDFDocument document = new PDFDocument();
			// 612 by 792 points, i.e. 8.5 by 11 inches at 72 points per inch.
			document.appendNewPage(612, 792);
			// The new page would otherwise count as an unsaved change to an untouched document.
			document.setIsDocumentModified(false);
			// -1 tells loadDocument to use the fit-width zoom.
			loadDocument(document, -1f);

		} catch (PDFException e) {
			Utils.showError(getActivity(), e);
		}
	}

	/**
	 * This method will call SaveAs or will show the overwrite prompt, based on whether the document source can be saved.
	 * 
	 * @return the overwrite prompt, or null if it was not shown
	 */
	public AlertDialog confirmSave() {
		// Returns null when there is no document or when the Save As path is taken instead of the
		// prompt.
		AlertDialog ad = null;
		if (getDocument() != null) {
			// A source that cannot be written back, such as one opened from a stream, goes
			// straight to Save As.
			if (!getDocument().getPDFSource().canSave()) {
				saveAs();
			} else {
				Builder b = new Builder(viewerView.getContext());
				b.setMessage(getOverwritePrompt());
				b.setCancelable(false);
				b.setPositiveButton(getActivity().getString(android.R.string.yes), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Null means save in place; saveTo passes it through unchanged to the save
						// task.
						saveTo((String) null);
					}
				});
				b.setNeutralButton(LocalizedStrings.getString("saveas"), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						saveAs();
					}
				});
				b.setNegativeButton(viewerView.getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
				ad = b.create();
				ad.setCanceledOnTouchOutside(true);
				ad.show();
			}
		}
		return ad;
	}

	protected CharSequence getOverwritePrompt() {
		// Uses the source name, not the full path, in the question.
		return "Overwrite \"" + getDocument().getPDFSource().getName() + "\"?";
	}

	/**
	 * Saves on a worker thread while a progress dialog blocks input. With a path argument it
	 * writes a copy (signed if both signing fields are set) and reopens the document from that
	 * copy; with none it saves in place.
	 */
	protected class SaveDocumentTask extends AsyncTask<String, Void, Void> {
		private String savePath;
		private SigningInformation signingInfo;
		private SignatureField signatureField;
		private ProgressDialog progressDialog;
		/**
		 * Any failure in the background step is stored here and shown from onPostExecute on the UI
		 * thread.
		 */
		private Throwable error;
		/**
		 * Path of the source before saving, captured in onPreExecute because saving to a new path
		 * replaces the document.
		 */
		private String originalPath;
		/**
		 * Set by callers before execute; flattening runs before the save, so the saved file
		 * contains the flattened result.
		 */
		public boolean m_FlattenFields = false;
		public boolean m_FlattenAnnots = false;

		public SaveDocumentTask() {
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				if (m_FlattenFields) {
					getDocument().flattenFields(false, false);
				}

				if (m_FlattenAnnots) {

					for (int i = 0; i < getDocument().getPageCount(); i++) {
						// Flattens page by page; the argument passed is true for each page.
						getDocument().getPage(i).flattenAnnotations(true);
					}

				}
				// A missing or empty path falls through to an in-place save.
				if (params.length > 0 && !PdfNumbers.isEmpty(params[0])) {

					savePath = params[0];
					// Cached tiles belong to the old document, which is about to be replaced.
					tileManager.resetPageCache();
					if (signingInfo != null && signatureField != null) {
						getDocument().signDocument(signatureField, signingInfo, savePath);
					} else {
						getDocument().saveCopy(savePath);
					}
					// The document reference and every page view's page are cleared before the
					// saved file is opened, so nothing keeps using pages of the old document
					// object.
					setDocument(null);
					for (int i = 0; i < getPageManager().getPageViewCount(); ++i) {
						getPageManager().getPageView(i).setPage(null);
					}
					// Reopening passes this controller as the password source; getPasswords then
					// blocks this worker thread, which is safe since it is not the UI thread.
					PDFDocument newDocument = new PDFDocument(params[0], PdfViewController.this);
					setDocument(newDocument);

					// Listeners live on the document, so they must be attached again to the
					// reopened one.
					if (changeListeners != null) {
						for (DocumentChangeListener listener : changeListeners)
							newDocument.addDocumentListener(listener);
					}
					for (int i = 0; i < getPageManager().getPageViewCount(); ++i) {
						// Page views are matched to the new pages by index, assuming the saved
						// copy keeps the page count.
						getPageManager().getPageView(i).setPage(newDocument.getPage(i));
					}
					if (signatureField != null && signingInfo != null) {
						// postInvalidate is used because this runs off the UI thread.
						contentView.postInvalidate();
					}
				} else {
					getDocument().saveDocument();
				}
				if (m_FlattenAnnots || m_FlattenFields) {
					tileManager.clearAndRerender();
				}
			} catch (Throwable t) {
				error = t;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Dismissed first so an error dialog or toast is not hidden behind it.
			progressDialog.dismiss();
			if (error != null) {
				Utils.showError(getActivity(), error);
			} else {
				if (!PdfNumbers.isEmpty(savePath))
					Utils.showLongToast(getActivity(), LocalizedStrings.getString("savedas") + ": " + savePath);
				else
					Utils.showLongToast(getActivity(), LocalizedStrings.getString("savedas") + ": " + getDocument().getPDFSource().getName());

				String pathToScan = "";
				// savePath is still null after an in-place save, so the folder of the current
				// source is scanned instead.
				if (savePath == null)
					pathToScan = new File(getDocument().getPDFSource().getPath()).getParent();
				else
					pathToScan = new File(savePath).getParent();

				getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + pathToScan)));

				for (DocumentListener l : viewerListeners) {
					// Listeners receive the path from before the save, not the new save path.
					l.documentSaved(originalPath);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			originalPath = getDocument().getPDFSource().getPath();
			viewerView.clearAnnotationSelection();
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(LocalizedStrings.getString("savingdocument"));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}


	/**
	 * This method will sign a document, first displaying a Save As dialog.
	 * 
	 * @param pField
	 * @param sigInfo
	 */
	public void signDocument(SignatureField pField, SigningInformation sigInfo) {
		// Proposes a default name: an empty name becomes "signed.pdf" and "report.pdf" becomes
		// "report_signed.pdf"; a name not ending in lower-case ".pdf" is kept as is.
		String fileName = getDocument().getPDFSource().getName();
		String path = getDocument().getPDFSource().getPath();
		File file = null;
		// The dialog starts in the document's folder when its file exists, otherwise with a null
		// folder.
		if (!PdfNumbers.isEmpty(path)) {
			file = new File(path);
			if (file != null && file.exists())
				file = file.getParentFile();
			else
				file = null;
		}

		if (PdfNumbers.isEmpty(fileName))
			fileName = "signed.pdf";
		else if (fileName.endsWith(".pdf"))
			fileName = fileName.substring(0, fileName.length() - 4) + "_signed.pdf";

		createSigningDialog(pField, sigInfo, file, fileName).show();
	}

	/**
	 * Starts an asynchronous task for applying the signature and saving the document.
	 * 
	 * @param sigInfo
	 * @param pField
	 * @param path
	 */
	public void saveSignedCopy(SigningInformation sigInfo, SignatureField pField, String path) {
		// Signing writes to a new file, so choosing the document's own path only shows a message
		// and saves nothing.
		if (PdfNumbers.pathsEqual(getDocument().getPDFSource().getPath(), path)) {
			Utils.showLongToast(getActivity(), LocalizedStrings.getString("CannotSaveSignedDocument"));
		} else {
			SaveDocumentTask task = new SaveDocumentTask();
			// Both fields must be set for the task to sign; with either null it would save a plain
			// copy.
			task.signatureField = pField;
			task.signingInfo = sigInfo;
			task.execute(path);
		}
	}

	/*
	 * Called by signDocument, in order to create the signing save dialog.
	 */
	protected SignatureSaveDialog createSigningDialog(SignatureField pField, SigningInformation sigInfo, File filePath, String fileName) {
		File origFile = null;
		// Only file-backed sources pass the original file to the dialog; others pass null.
		if (getDocument().getPDFSource() instanceof FilePDFSource) {
			origFile = new File(getDocument().getPDFSource().getPath());
		}
		return new SignatureSaveDialog(pField, sigInfo, this, filePath, fileName, origFile);

	}

	/**
	 * This method will show a save as dialog, starting in the folder of the current document.
	 */
	public void saveAs() {
		// Uses the same folder logic as signDocument but keeps the document's name unchanged.
		String fileName = getDocument().getPDFSource().getName();
		String path = getDocument().getPDFSource().getPath();
		File file = null;
		if (!PdfNumbers.isEmpty(path)) {
			file = new File(path);
			if (file != null && file.exists())
				file = file.getParentFile();
			else
				file = null;
		}
		createSaveAsDialog(file, fileName).show();

	}

	/*
	 * This method is called by saveAs to create the save as dialog.
	 */
	protected FileSaveDialog createSaveAsDialog(File filePath, String fileName) {
		return new FileSaveDialog(this, filePath, fileName);
	}

	/**
	 * This method will prompt for a password via a AlertDialog.
	 */
	@Override
	public synchronized String[] getPasswords() {
		getActivity().runOnUiThread(new Runnable() {

			public void run() {
				Builder alert = new Builder(getActivity());
				final EditText input = new EditText(getActivity());
				// Text is masked both by the input type and by the transformation method.
				input.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD | EditorInfo.TYPE_TEXT_VARIATION_NORMAL);
				input.setTransformationMethod(new PasswordTransformationMethod());
				alert.setView(input);
				alert.setTitle(LocalizedStrings.getString("encrypteddocument"));

				alert.setMessage(LocalizedStrings.getString("pleaseenterpassword") + ": ");
				alert.setIcon(null);

				// Cancel, back, an empty OK and a filled OK all end in setPassword, so the waiting
				// thread is released on every way the dialog closes.
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface d) {
						setPassword("");
					}

				});

				alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Editable value = input.getText();
						if (value == null || value.toString() == null || value.toString().equals("")) {
							// The dialog closes, so the waiting thread must be released
							setPassword("");
						} else {
							setPassword(value.toString());
						}
					}
				});

				alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setPassword("");
					}
				});
				Dialog ad = alert.show();
				ad.setCanceledOnTouchOutside(true);
			}
		});
		try {
			this.wait();
		} catch (InterruptedException e) {
			Utils.showError(getActivity(), e);
		}
		// Returns one password; an empty string is returned when the user gave none.
		return new String[] { this.password };
	}

	private synchronized void setPassword(String password) {
		this.password = password;
		this.notify();
	}

	/**
	 * Called with a configuration changes. This method will allow zoom and
	 * page converage to continue to work on configuration changes.
	 * 
	 * @param newConfig
	 */
	public void onConfigChanged(Configuration newConfig) {
		if (getDocument() != null) {
			// Scroll offset and zoom are captured before layout changes them.
			final int scrollPoint = getContentView().getScrollY();
			// The zoom from before the change; the scroll offset is rescaled by
			// newZoom / oldZoom.
			final float oldZoom = zoom;

			viewerView.requestLayout();
			// Zoom is recomputed after the layout pass
			viewerView.post(new Runnable() {
				public void run() {
					updateFitWidthZoom();
					// The zoom is reset to the new fit width after the layout pass, and the scroll
					// is rescaled by new zoom over old: 1000 pixels at 2.0 becomes 750 at 1.5.
					setZoomAndScroll(fitWidthZoom, null);
					getContentView().scrollTo(0, (int) ((scrollPoint * zoom) / oldZoom));
				}
			});
		}
	}

	/**
	 * Reset the tools to the default state.
	 */
	public void resetTools() {
		getToolbarHandler().clearToolSelection();
		getTouchHandler().clearDrawingTool();
	}

	/**
	 * Perform an action.
	 * 
	 * @param action
	 */
	public void performAction(Action action) {
		// Actions are matched by type; an action of any other type is ignored.
		if (action instanceof URLAction) {
			try {
				String urlStr = ((URLAction) action).getURL();
				if (!(urlStr.startsWith("http://") || urlStr.startsWith("https://")))
					urlStr = "http://" + urlStr;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(urlStr));
				getActivity().startActivity(intent);
			} catch (Throwable t) {
				Utils.showError(getActivity(), t);
			}
		} else if (action instanceof GotoPageAction) {
			// Page indices are zero-based but goToDestination expects one-based page numbers, so
			// index 0 becomes page 1.
			int pageNum = (((GotoPageAction) action).getPage()).getPageIndex() + 1;
			int y = ((GotoPageAction) action).getY();
			goToDestination(pageNum, ((GotoPageAction) action).getX(), y, ((GotoPageAction) action).getZoomMode(), (float) ((GotoPageAction) action).getScale());
		} else if (action instanceof GotoPageRemoteAction) {
			String fileName = ((GotoPageRemoteAction) action).getFileName();
			// The remote file name is resolved against the storage or document folder; a null
			// result or a missing file only shows a toast.
			File fileToOpen = resolveFile(fileName);
			if (fileToOpen != null && fileToOpen.exists()) {
				int pageToGoTo = ((GotoPageRemoteAction) action).getPageNumber();
				openFileAtPage(fileToOpen.getPath(), pageToGoTo);
			} else {
				Utils.showToast(getActivity(), LocalizedStrings.getString("cannotlocate") + ": " + fileName);
			}
		} else if (action instanceof LaunchAction) {
			String fileName = ((LaunchAction) action).getFileName();
			File fileToOpen = resolveFile(fileName);

			if (fileToOpen != null && fileToOpen.exists()) {
				openFileAtPage(fileToOpen.getPath(), 1);
			} else {
				Utils.showToast(getActivity(), LocalizedStrings.getString("cannotlocate") + ": " + fileName);
			}
		} else if (action instanceof ResetForm) {
			AcroForm acroForm = getDocument().getAcroForm();
			if (acroForm != null) {
				// After resetting the fields the cached tiles are rendered again so the cleared
				// values show.
				try {
					acroForm.resetFields();
					getTileManager().rerenderCached();
				} catch (PDFException e) {
					DebugFlags.report(e);
					Utils.showToast(getActivity(), e.getMessage());
				}
			}

		} else if (action instanceof SubmitFormAction) {
			final AcroForm acroForm = getDocument().getAcroForm();
			if (acroForm != null) {
				try {
					FormSubmitter.submitForm((SubmitFormAction) action, acroForm, new FormSubmitter.SubmitCallback() {
						@Override
						public void writeData(OutputStream out) throws IOException, PDFException {
							// The whole document is sent as a saved copy.
							File copy = File.createTempFile("submit", ".pdf", getActivity().getCacheDir());
							try {
								getDocument().saveCopy(copy.getPath());
								out.write(StreamUtils.readFile(copy));
							} finally {
								copy.delete();
							}
						}

						@Override
						public void handleResponse(int statusCode, String contentType, InputStream inputStream) throws PDFException {
							// Integer division keeps only the hundreds digit: 204 gives 2 and
							// succeeds, 302 gives 3 and throws.
							if (statusCode / 100 != 2)
								throw new PDFException("The server answered " + statusCode);
						}

						@Override
						public boolean needsWarning() {
							// A warning is requested when at least one form field reports an empty
							// required field.
							Vector fields = acroForm.getFieldList();
							for (int i = 0; i < fields.size(); i++) {
								if (((AbstractFormField) fields.get(i)).hasEmptyRequiredField())
									return true;
							}
							return false;
						}
					}, getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()).toString(), getActivity());
				} catch (PDFException e) {
					DebugFlags.report(e);
					Utils.showToast(getActivity(), e.getMessage());
				}
			}
		}
	}

	/**
	 * Helper method to resolve a relative path for a document/file
	 * 
	 * @param fileName
	 *            : the path to the file
	 * @return
	 */
	private File resolveFile(String fileName) {
		File file = null;
		// A name starting with "/" is joined under the storage folder instead of being used as an
		// absolute path; a relative name is joined to the document's folder, and a document
		// without a file yields null.
		if (fileName.startsWith("/")) {
			String addlPath = Utils.getStorageDir().getAbsolutePath();
			file = resolveInside(addlPath, fileName);
		} else {
			if (getDocument().getFile() != null) {
				String path = getDocument().getFile().getParent();
				file = resolveInside(path, fileName);
			}
		}
		return file;
	}

	/*
	 * Joins the file name to the base folder and returns the file only if it
	 * lies within that folder.
	 */
	private static File resolveInside(String base, String fileName) {
		// The file is returned only if its canonical path starts with the canonical base plus a
		// separator: with base "/base", "../x.pdf" resolves outside and "/base2/x.pdf" does not
		// match "/base/", so both give null.
		File file = new File(base + "/" + fileName);
		try {
			String basePath = new File(String.valueOf(base)).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (filePath.startsWith(prefix)) {
				return file;
			}
		} catch (IOException e) {
			// A path that cannot be made canonical is treated as outside the base.
			DebugFlags.report(e);
		}
		return null;
	}

	public void performActions(Vector<Action> actions) {
		// Actions run in list order; each one catches or reports its own failures as performAction
		// does.
		for (Action action : actions) {
			performAction(action);
		}
	}

	/**
	 * The document must be set before updateFitWidthZoom, which reads it through getDocument.
	 */
	public void loadDocument(PDFDocument document, float existingZoom) {
		setDocument(document);

		if (changeListeners != null) {
			for (DocumentChangeListener listener : changeListeners) {
				document.addDocumentListener(listener);
			}
		}

		updateFitWidthZoom();

		// -1 and 0 both mean no saved zoom, so the fit-width zoom is used.
		if (existingZoom == -1 || existingZoom == 0)
			zoom = fitWidthZoom;
		else
			zoom = existingZoom;

		// Pages are numbered from 1 here; 0 is used by closeDocument for no document.
		pageManager.setCurrentPage(1);

		// Call document opened
		for (DocumentListener listener : viewerListeners) {
			// The controller's own documentOpened clears the per-document lock alert flags.
			listener.documentOpened();
		}

		// Update zoom buttons
		updateZoomButtons();
	}

	/**
	 * Opens an input stream, and loads the PDF document contained by the input
	 * stream in a task.
	 * 
	 * @param is
	 *            : an InputStream
	 */
	public void openStream(InputStream is) {
		// Stream and path opens use the same task; the task receives the controller for loading
		// the result.
		OpenDocumentTask task = new OpenDocumentTask(this);
		task.execute(is);
	}

	public void openDocument(String path) {
		OpenDocumentTask task = new OpenDocumentTask(this);
		task.execute(path);
	}

	/**
	 * Save the document to location specified by filepath. Passing null for
	 * filepath will automatically save to the document's original location.
	 * Otherwise the document is saved to the parameter file path.
	 * 
	 * @param filePath
	 */
	public void saveTo(String filePath) {
		// A path equal to the current source is turned into null so the task saves in place
		// instead of writing a copy and reopening it.
		if (PdfNumbers.pathsEqual(getDocument().getPDFSource().getPath(), filePath)) {
			// Passed a file path that is the same as the current document, set
			// to null.
			filePath = null;
		}
		SaveDocumentTask sdt = new SaveDocumentTask();
		sdt.execute(filePath);
	}

	/**
	 * Open a document at a particular page
	 * 
	 * @param path
	 *            : path to read from
	 * @param pageNum
	 *            : which page to go to
	 */
	public void openFileAtPage(String path, int pageNum) {
		// The task is given the page number to show after the load.
		OpenDocumentTask task = new OpenDocumentTask(pageNum, this);
		task.execute(path);
	}

	/**
	 * Open a document, passing the given item to the open task
	 * 
	 * @param path
	 * @param item
	 */
	public void openFileWithCallback(String path, PageItem item) {
		OpenDocumentTask task = new OpenDocumentTask(item, this);
		task.execute(path);
	}

	public void showFilePicker() {
		Vector<String> extensions = new Vector<String>();
		extensions.add("pdf");
		// Only files with the "pdf" extension are offered.
		final FileBrowserDialog dialog = new FileBrowserDialog(getActivity(), extensions);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface di) {
				// Closing the browser without a choice keeps the open document.
				if (dialog.getSelectedFile() != null)
					openDocument(dialog.getSelectedFile());
			}
		});
		dialog.show();
	}

	public void goToPage(int page) {
		getPageManager().goToPage(page);
	}

	protected void initHelpers() {
		toolbarHandler = new ToolbarController(this);
		touchHandler = new TouchHandler(this);
		pageManager = new NotesPageManager(this);
		scrollHandler = new ScrollHandler(this);
		// The tile manager is created last, and the controller itself is passed to every helper.
		tileManager = new PageRenderer(this);
	}

	protected void init() {
		// The layout must exist before contentView gets its viewer and before touch listeners are
		// attached to it.
		buildLayout();

		// Global library settings, applied each time a controller is initialised.
		PDFErrorHandling.setUseSubstituteFont(true);
		
		PDFRenderHints.setHighlightFields(true);

		contentView.setViewer(this);

		initHelpers();

		viewerView.setOnTouchListener(touchHandler);
		pageContainer.setOnTouchListener(touchHandler);

		viewerListeners = new Vector<DocumentListener>();
		// Order of this list is the order in which listeners get zoom, open and save
		// notifications.
		viewerListeners.add(pageManager);
		viewerListeners.add(toolbarHandler);
		viewerListeners.add(tileManager);
		viewerListeners.add(this);

		// Registers the controller so documentChanged receives annotation and page events from
		// every loaded document.
		addChangeListener(this);

	}

	// PDF-Related Methods

	/**
	 * Adds a listener to the viewer which will be attached to each document
	 * opened.
	 * 
	 * @param l
	 *            The listener to add.
	 */
	public void addChangeListener(DocumentChangeListener l) {
		// A listener added after a document is loaded is attached only to documents loaded or
		// reopened later.
		if (changeListeners == null)
			changeListeners = new Vector<DocumentChangeListener>();
		changeListeners.add(l);
	}

	/**
	 * Adds a listener which is not tied to the loaded document and is notified
	 * of viewer events.
	 * 
	 * @param l
	 *            : The listener to add.
	 */
	public void addViewerListener(DocumentListener l) {
		// Unlike change listeners these stay with the controller across documents.
		viewerListeners.add(l);
	}

	public void goToDestination(int pNum, int x, int y, int zMode, float zoom) {

		// A page number of -1 means no destination, and nothing changes.
		if (pNum != -1) {

			// Mode 4 with a positive scale uses that scale; modes 1 and 3 use fit-height, mode 2
			// fit-width, and any other mode keeps the current zoom before moving to the location.
			if (zMode == 4 && zoom > 0) {
				setZoom(zoom);
			} else {
				switch (zMode) {
				case 1:
				case 3:
					setZoom(computeFitHeightZoom());
					break;
				case 2:
					setZoom(fitWidthZoom);
					break;
				}
			}
			pageManager.goToLocation(pNum, x, y);
		}
	}

	/**
	 * Set the zoom level (scale) and scroll position.
	 * 
	 * @param zoom
	 * @param scroll
	 */
	public void setZoomAndScroll(float zoom, PointF scroll) {

		// setZoom notifies the listeners before the scroll is applied.
		setZoom(zoom);
		if (scroll != null) {
			// Clamping is turned off only for this scroll
			getContentView().setShouldClamp(false);
			getContentView().scrollToOnZoom((int) scroll.x, (int) scroll.y);
			getContentView().setShouldClamp(true);
		}
	}

	/**
	 * Scrolls the content view directly, without the unclamped path used after zooming.
	 */
	public void scrollTo(int x, int y) {
		contentView.scrollTo(x, y);
	}

	/**
	 * Sets the zoom level and notifies the viewer listeners.
	 * 
	 * @param zoom
	 */
	public void setZoom(float zoom) {
		this.zoom = zoom;
		for (DocumentListener listener : viewerListeners) {
			listener.zoomChanged(this.zoom);
		}
	}

	/*
	 * Computes the zoom level needed to display the entire height of the tallest
	 * page on the screen
	 */
	private float computeFitHeightZoom() {
		PDFDocument doc = getDocument();
		// Like updateFitWidthZoom this needs at least one page; heights 792 and 842 in a
		// 1684-pixel viewer give 1684 / 842 = 2.0.
		float largestHeight = doc.getPage(0).getDisplayHeight();
		int numPages = doc.getPageCount();
		if (numPages > 1) {
			for (int i = 1; i < numPages; ++i)
				largestHeight = Math.max(largestHeight, doc.getPage(i).getDisplayHeight());
		}

		float screenHeight = viewerView.getHeight();
		return screenHeight / largestHeight;
	}

	public void setToolActive(boolean active) {
		// Touch handling and scrolling of the content view are switched together by the same flag.
		touchHandler.setActive(active);
		contentView.setCanScroll(active);
	}

	public void setDrawingTool(AnnotDrawingTool tool) {
		touchHandler.setDrawingTool(tool);
	}

	public void setScrollEnabled(boolean scrollEnabled) {
		this.scrollEnabled = scrollEnabled;
	}

	public void zoomIn(PointF pointF) {
		// Zoom in multiplies by 1.5 and zoom out by 0.75, so one of each does not return to the
		// start: 1.0 becomes 1.125.
		zoomAround(pointF, 1.5f);
	}

	public void zoomOut(PointF pointF) {
		zoomAround(pointF, 0.75f);
	}

	/*
	 * Zooms to 2.0 when at the fit-width zoom, otherwise back to the fit-width
	 * zoom.
	 */
	public void toggleZoom(PointF pointF) {
		// With fit width 1.2 the factor 2.0 / 1.2 gives zoom 2.0; from 2.5 the factor 1.2 / 2.5 =
		// 0.48 returns to 1.2, subject to zoomAround's limits.
		if (zoom == fitWidthZoom) {
			zoomAround(pointF, 2.0f / zoom);
		} else {
			zoomAround(pointF, fitWidthZoom / zoom);
		}
	}

	/*
	 * Zooms around a location specified by the PointF We determine the new zoom
	 * level by multiplying the current zoom level by the factor passed in. We
	 * then compute the relative location of the point that was zoomed in on and
	 * scroll accordingly to keep this location centered on the screen.
	 */
	private void zoomAround(PointF pointF, float factor) {

		float oldZoom = zoom;
		// The new zoom is clamped to the page manager's limits in the direction of the change
		// only; a maximum of -1 means none. If clamping leaves it unchanged, only the buttons are
		// refreshed.
		float newZoom = oldZoom * factor;
		PDFDocument doc = getDocument();
		// A factor of 1 or no document skips the zoom and only refreshes the buttons.
		if (doc != null && factor != 1) {
			if (factor > 1) {
				// The maximum is tested only when zooming in and the minimum only when zooming
				// out.
				if (pageManager.getMaxZoom() != -1 && newZoom > pageManager.getMaxZoom()) {
					newZoom = pageManager.getMaxZoom();
				}
			} else {
				if (newZoom < pageManager.getMinZoom()) {
					newZoom = pageManager.getMinZoom();
				}
			}

			if (newZoom == zoom) {
				updateZoomButtons();
				return;
			}

			PointF scrollPoint = null;
			if (pointF == null) {
				// Without a touch point the viewer centre is used; the content point under it is
				// scaled and then offset by half the viewer so it stays centred: scroll 100 in an
				// 800-wide viewer at 1.5 gives (100 + 400) * 1.5 - 400 = 350.
				float newScrollX = getContentView().getScrollX() + viewerView.getWidth() / 2;
				float newScrollY = getContentView().getScrollY() + viewerView.getHeight() / 2;
				newScrollX *= factor;
				newScrollY *= factor;
				newScrollX -= (viewerView.getWidth() / 2);
				newScrollY -= (viewerView.getHeight() / 2);
				scrollPoint = new PointF(newScrollX, newScrollY);
			} else {
				// With a touch point the touched content point is scaled and placed at the viewer
				// centre: scroll 100, touch x 200, factor 1.5 gives (100 + 200) * 1.5 - 400 = 50.
				float newScrollX = getContentView().getScrollX() + pointF.x;
				float newScrollY = getContentView().getScrollY() + pointF.y;
				newScrollX *= factor;
				newScrollY *= factor;
				newScrollX -= (viewerView.getWidth() / 2);
				newScrollY -= (viewerView.getHeight() / 2);
				scrollPoint = new PointF(newScrollX, newScrollY);
			}

			setZoomAndScroll(newZoom, scrollPoint);
		}

		updateZoomButtons();
	}

	/*
	 * Enable or disable zoom buttons depending on the current zoom level
	 */
	private void updateZoomButtons() {
		// The zoom-in button is disabled when one more 1.5 step would exceed the maximum: at 2.0
		// with maximum 2.5, 3.0 is too high.
		if (pageManager.getMaxZoom() != -1) {
			if (zoom * 1.5 > pageManager.getMaxZoom()) {
				getToolbarHandler().getToolbar().getIbZoomIn().setEnabled(false);
			} else {
				getToolbarHandler().getToolbar().getIbZoomIn().setEnabled(true);
			}
		} else {
			getToolbarHandler().getToolbar().getIbZoomIn().setEnabled(true);

		}
		// The zoom-out button is disabled when one more 0.75 step would fall below the minimum; a
		// minimum of -1 leaves it enabled.
		if (pageManager.getMinZoom() != -1) {
			if (zoom * .75 < pageManager.getMinZoom()) {
				getToolbarHandler().getToolbar().getIbZoomOut().setEnabled(false);
			} else {
				getToolbarHandler().getToolbar().getIbZoomOut().setEnabled(true);
			}
		} else {
			getToolbarHandler().getToolbar().getIbZoomOut().setEnabled(true);
		}
	}

	public float getFitWidthZoom() {
		return fitWidthZoom;
	}

	public ScrollViewWrapper getScrollView() {
		return scrollView;
	}

	public ToolbarController getToolbarHandler() {
		return toolbarHandler;
	}

	public NotesPageManager getPageManager() {
		return pageManager;
	}

	public PageRenderer getTileManager() {
		return tileManager;
	}

	public boolean isToolActive() {
		return touchHandler.isActive();
	}

	public boolean isNotesMode() {
		return notesMode;
	}

	public QPDFViewerView getViewerView() {
		return viewerView;
	}

	public ZoomScrollView getContentView() {
		return contentView;
	}

	public float getZoom() {
		return zoom;
	}

	public float getInverseZoom() {
		// Converts view distances back to page units; a zero zoom would give infinity.
		return 1 / zoom;
	}

	public PDFDocument getDocument() {
		return document;
	}

	public void setDocument(PDFDocument pdfDocument) {
		// Only replaces the reference; listeners and page views are set up by the callers.
		this.document = pdfDocument;
	}

	@Override
	public void documentChanged(DocumentEvent event) {
		// Page views are looked up by the event's page index, so annotation events update only the
		// page they concern.
		if (event.getEventType() == DocumentEvent.ANNOTATION_DELETED) {
			// De-list the annotation component from the page view
			pageManager.getPageView(event.getPageIndex()).annotDeleted((Annotation) event.getObject());
		} else if (event.getEventType() == DocumentEvent.ANNOTATION_ADDED) {
			// List the annotation component in the page view
			pageManager.getPageView(event.getPageIndex()).annotAdded((AnnotationBase) event.getObject());
		} else if (event.getEventType() == DocumentEvent.PAGE_REMOVED) {
			// After a page is removed every page view's tiles are cleared, since page indices may
			// have shifted.
			pageManager.removePage(event.getPageIndex());
			tileManager.resetCaches();
			for (int i = 0; i < pageManager.getPageViewCount(); i++) {
				pageManager.getPageView(i).clearTiles();
			}
		}
	}

	@Override
	public void zoomChanged(float zoom) {
	}

	@Override
	public void documentOpened() {
		// A new document gets its own chance to show each lock alert.
		viewAlertShown = false;
		annotAlertShown = false;
	}

	@Override
	public void documentSaved(String docPath) {
	}

	public void setPageGap(int pageGap) {
		// Writes the static field, so the gap changes for every controller.
		PdfViewController.pageGap = pageGap;
	}

	public Activity getActivity() {
		return viewerView.getActivity();
	}

	public void showGoToPageDialog() {
		if (getDocument() != null) {
			Builder alert = new Builder(getActivity());
			final EditText input = new EditText(getActivity());
			// Numeric input with a Go action, so the keyboard key and the OK button both lead to
			// the page.
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			input.setImeOptions(EditorInfo.IME_ACTION_GO);
			alert.setView(input);
			alert.setTitle(null);

			alert.setMessage(LocalizedStrings.getString("enterpagenumber") + ": ");
			alert.setIcon(null);
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Editable value = input.getText();
					if (value != null && value.toString() != null && !value.toString().equals("")) {
						try {
							// Text that does not parse as an integer is ignored and the dialog
							// closes without moving.
							int page = Integer.parseInt(value.toString());
							getPageManager().goToPage(page);
						} catch (Exception e) {
						}
					}
				}
			});

			alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});

			final Dialog dialog = alert.show();
			dialog.setCanceledOnTouchOutside(true);
			input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					Editable value = input.getText();
					// Returns true only for a non-empty Go action, so other editor actions keep
					// their default handling.
					if (actionId == EditorInfo.IME_ACTION_GO && value != null && value.toString() != null && !value.toString().equals("")) {
						try {
							int page = Integer.parseInt(value.toString());
							goToPage(page);
							dialog.dismiss();
						} catch (Exception e) {
						}
						return true;
					}
					return false;
				}
			});

			// Posted so the keyboard is requested after the input is attached to the shown dialog.
			input.post(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(input, 0, null);
				}
			});

		}
	}
	
	public LinearLayout getPageContainer() {
		return pageContainer;
	}

	public RelativeLayout getRootLayout() {
		// The viewer view is itself the root RelativeLayout that holds the scroll wrapper.
		return viewerView;
	}

	public int getCurrentPage() {
		return pageManager.getCurrentPage();
	}

	public TouchHandler getTouchHandler() {
		return touchHandler;
	}

	public ScrollHandler getScrollHandler() {
		return scrollHandler;
	}

	public void appendPage() {
		PDFDocument doc = viewerView.getDocument();
		if (doc != null) {
			try {
				// The new page copies the size of the last page, which requires at least one
				// existing page.
				doc.appendNewPage(doc.getPage(doc.getPageCount() - 1).getDisplayWidth(), doc.getPage(doc.getPageCount() - 1).getDisplayHeight());
				// Page views are added by zero-based index while goToPage takes a one-based
				// number: with 3 pages the new view has index 2 and goToPage(3) shows it.
				pageManager.addPageView(doc.getPageCount() - 1);
				pageManager.refreshPageViews();
				pageManager.goToPage(doc.getPageCount());
			} catch (PDFException e) {
				Utils.showError(viewerView.getActivity(), e);
			}
		}
	}
}
