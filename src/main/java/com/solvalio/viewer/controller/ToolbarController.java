/*
 * Builds the viewer's toolbar and a text search bar, adds both to the controller's root layout,
 * and acts as the listener for their buttons, the search field and document events. The
 * constructor lays out the views first, then wires the clicks and, in notes mode, the annotation
 * tool buttons, and last the search field's listeners. Clicks go through onClick, which pages,
 * zooms, opens files or steps through search results, and hands any view it does not match to
 * handleNotesButtons in notes mode. One searchTask is kept at a time: next and previous step
 * through it while the field still holds its text, and start a new search otherwise.
 * setToolbarLocation moves the toolbar to any edge, swapping its scroller between horizontal and
 * vertical.
 */
package com.solvalio.viewer.controller;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvalio.notes.QPDFNotesView;
import com.solvalio.notes.views.NotesToolbar;
import com.solvalio.notes.views.annotcomps.drawingtools.CircleDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.FreeHighlightDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.FreeTextDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.InkDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.LineDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.MarkupDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.NoteDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.SignatureDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.SquareDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.TypeWriterDrawingTool;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.cache.AbstractTextSearch;
import com.solvalio.viewer.cache.AbstractTextSearch.SearchDirection;
import com.solvalio.viewer.cache.SearchProgressTask;
import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.views.Toolbar;
import com.solvalio.viewer.views.buttons.IconButton;
import com.solvalio.viewer.views.buttons.ThumbnailPreview;
import com.solvalio.viewer.views.buttons.TsNextButton;

public class ToolbarController implements View.OnClickListener, TextView.OnEditorActionListener, View.OnKeyListener, DocumentListener, TextWatcher
{
	/**
	 * Button row. It is a NotesToolbar in notes mode, which the casts to NotesToolbar rely on, and
	 * it is the only child of scrollerToolbar.
	 */
	protected Toolbar llToolbar;

	/**
	 * Search step buttons. Once the field has been edited, they are enabled only while it holds
	 * text (see afterTextChanged).
	 */
	private IconButton prevButton;

	private IconButton nextButton;

	/**
	 * Search bar holding the field and both step buttons. It is created GONE, and its visibility
	 * is what isSearchVisible reports.
	 */
	protected LinearLayout rlTextSearch;

	/**
	 * Scroll wrapper around llToolbar, and the view actually added to the root layout. It is a
	 * HorizontalScrollView for top and bottom and a ScrollView for left and right.
	 */
	protected FrameLayout scrollerToolbar;

	/**
	 * Supplies the document, activity, viewer view, page manager and root layout. It must be set
	 * before initButtonLayouts runs.
	 */
	protected PdfViewController m_QPDFHandler;
	
	/**
	 * Current search, or null when there is none. Its stored text decides whether next and
	 * previous step through it or start over.
	 */
	private AbstractTextSearch searchTask;
	
	/**
	 * Tool button last marked selected by handleNotesButtons, kept so clearToolSelection can
	 * unmark it.
	 */
	private View selectedToolButton;

	private EditText searchField;

	/**
	 * Starts at BOTTOM to match the layout initButtonLayouts builds. Only setToolbarLocation
	 * changes it.
	 */
	private QPDFViewerView.ToolbarLocation toolbarLocation = QPDFViewerView.ToolbarLocation.BOTTOM;
	
	/**
	 * Order matters here. The handler field must be assigned before initButtonLayouts, which reads
	 * it, and init must run last because the search field it wires only exists after
	 * buildSearchBar. The NotesToolbar casts hold only because buildToolbar picks that subclass
	 * under the same isNotesMode check.
	 */
	public ToolbarController(PdfViewController pPdfViewController)
	{
		m_QPDFHandler = pPdfViewController;
		initButtonLayouts();
	
		llToolbar.getIbOpen().setOnClickListener(this);
		llToolbar.getIbShowSearch().setOnClickListener(this);
		llToolbar.getIbZoomIn().setOnClickListener(this);
		llToolbar.getIbZoomOut().setOnClickListener(this);
		llToolbar.getIbPrev().setOnClickListener(this);
		llToolbar.getIbNext().setOnClickListener(this);
		llToolbar.getTvPages().setOnClickListener(this);
		prevButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		
		if (pPdfViewController.isNotesMode())
		{
			((NotesToolbar) llToolbar).getIbNewDoc().setOnClickListener(this);
			((NotesToolbar) llToolbar).getIbSave().setOnClickListener(this);
			((NotesToolbar) llToolbar).getIbToolSquare().setOnClickListener(this);
			((NotesToolbar) llToolbar).getIbToolCircle().setOnClickListener(this);
			((NotesToolbar) llToolbar).getIbToolLine().setOnClickListener(this);
			((NotesToolbar) llToolbar).getIbToolInk().setOnClickListener(this);
			((NotesToolbar) llToolbar).getIbToolNote().setOnClickListener(this);
			((NotesToolbar) llToolbar).getIbToolFreetext().setOnClickListener(this);
			((NotesToolbar) llToolbar).getIbToolTypewriter().setOnClickListener(this);
			((NotesToolbar) llToolbar).getIbToolFreeHighlight().setOnClickListener(this);
			((NotesToolbar) llToolbar).getIbToolHighlight().setOnClickListener(this);
			((NotesToolbar) llToolbar).getIbToolStrikethrough().setOnClickListener(this);
			((NotesToolbar) llToolbar).getIbToolUnderline().setOnClickListener(this);
			((NotesToolbar) llToolbar).getIbToolSignature().setOnClickListener(this);
		}
		
		init();
	}
	
	/**
	 * Does nothing when no document is loaded. Otherwise it clears the old task's results, hides
	 * the keyboard and starts a fresh task on the field's current text. Because of this, each
	 * Enter or search-key press restarts the search rather than advancing it.
	 */
	private void startSearch(SearchDirection pDirection)
	{
		if (m_QPDFHandler.getDocument() != null)
		{
			// Clear the previous search before starting a new one
			if (searchTask != null)
			{
				searchTask.clearSearch();
			}
			InputMethodManager imm = (InputMethodManager) m_QPDFHandler.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getSearchField().getWindowToken(), 0);
			searchTask = new SearchProgressTask(m_QPDFHandler, getSearchField().getText().toString(), pDirection, rlTextSearch);
			searchTask.search();
		}
	}

	/**
	 * Wraps llToolbar in a translucent black horizontal scroller (alpha 80 of 255) with no
	 * scrollbar and 50 dp fading edges. llToolbar must have no parent when this runs, which is why
	 * setToolbarLocation detaches it first.
	 */
	private HorizontalScrollView buildHorizontalScroller()
	{
		HorizontalScrollView retVal = new HorizontalScrollView(m_QPDFHandler.getViewerView().getContext());
		retVal.setFillViewport(true);
		retVal.setBackgroundColor(Color.argb(80, 0, 0, 0));
		retVal.setHorizontalScrollBarEnabled(false);
		retVal.addView(llToolbar);
		retVal.setFadingEdgeLength(Utils.dpToPx(50, m_QPDFHandler.getViewerView().getContext()));

		return retVal;
	}

	private void buildSearchBar()
	{
		// Weight 0 keeps each button at its own width. The field takes weight 1 and fills the rest
		// of the row.
		prevButton = new ThumbnailPreview(m_QPDFHandler.getViewerView().getContext());
		prevButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));

		nextButton = new TsNextButton(m_QPDFHandler.getViewerView().getContext());
		nextButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));

		searchField = new EditText(m_QPDFHandler.getViewerView().getContext());
		searchField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		// Single line plus IME_ACTION_SEARCH gives the keyboard a search key, which onEditorAction
		// handles.
		searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchField.setSingleLine(true);

		rlTextSearch = new LinearLayout(m_QPDFHandler.getViewerView().getContext());
		rlTextSearch.setGravity(Gravity.CENTER);
		rlTextSearch.setBackgroundColor(Color.argb(80, 0, 0, 0));
		// Stays hidden until showHideSearch reveals it.
		rlTextSearch.setVisibility(View.GONE);
		rlTextSearch.addView(searchField);
		rlTextSearch.addView(prevButton);
		rlTextSearch.addView(nextButton);
	}

	/**
	 * Picks the toolbar class from notes mode, then wraps it. The default location is bottom, so
	 * the horizontal scroller is built first.
	 */
	private void buildToolbar()
	{
		if (m_QPDFHandler.isNotesMode())
		{
			llToolbar = new NotesToolbar(m_QPDFHandler.getViewerView().getContext());
		}
		else
		{
			llToolbar = new Toolbar(m_QPDFHandler.getViewerView().getContext());
		}
		
		scrollerToolbar = buildHorizontalScroller();
	}
	
	/**
	 * Vertical twin of buildHorizontalScroller, used for LEFT and RIGHT. It has the same rule that
	 * llToolbar must have no parent.
	 */
	private ScrollView buildVerticalScroller()
	{
		ScrollView retVal = new ScrollView(m_QPDFHandler.getViewerView().getContext());
		retVal.setFillViewport(true);
		retVal.setBackgroundColor(Color.argb(80, 0, 0, 0));
		retVal.setVerticalScrollBarEnabled(false);
		retVal.addView(llToolbar);
		retVal.setFadingEdgeLength(Utils.dpToPx(50, m_QPDFHandler.getViewerView().getContext()));

		return retVal;
	}

	/**
	 * Runs on every edit, including the setText("") calls in clearTextSearch and showHideSearch.
	 * Those calls therefore also disable both step buttons.
	 */
	public void afterTextChanged(Editable s) 
	{
		if (s.toString().equals(""))
		{
			nextButton.setEnabled(false);
			prevButton.setEnabled(false);
		}
		else
		{
			nextButton.setEnabled(true);
			prevButton.setEnabled(true);
		}
	}

	/**
	 * Cancels any running search and drops it before a new document loads. A later step request
	 * then starts a new search instead of reusing a task tied to the old document.
	 */
	public void beforeDocumentLoad() 
	{
		if (searchTask != null)
		{
			searchTask.cancel();
			searchTask = null;
		}
	}

	/**
	 * Required by TextWatcher; only afterTextChanged acts on edits.
	 */
	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	{
	}
	
	/**
	 * Results are cleared only when the task belongs to the open document; a task from an earlier
	 * document is just dropped. In both cases the field is emptied and the buttons are disabled.
	 */
	public void clearTextSearch()
	{
		if (searchTask != null && searchTask.getDocument() == m_QPDFHandler.getDocument())
		{
			searchTask.clearSearch();
		}
		searchTask = null;
		
		if (getSearchField() != null)
		{
			getSearchField().setText("");
		}
		
		nextButton.setEnabled(false);
		prevButton.setEnabled(false);
	}

	/**
	 * Unmarks the remembered tool button. With nothing selected, it does nothing.
	 */
	public void clearToolSelection()
	{
		if (selectedToolButton != null)
		{
			selectedToolButton.setSelected(false);
			selectedToolButton = null;	
		}
	}
	
	/**
	 * A newly opened document starts with no search and with the search bar closed. showHideSearch
	 * is used to close it, so the toggle button's selected state flips back too.
	 */
	public void documentOpened()
	{
		clearTextSearch();
		
		if (isSearchVisible())
		{
			showHideSearch();
		}
	}

	/**
	 * Nothing on the toolbar changes on save.
	 */
	public void documentSaved(String filename)
	{   
	}
	
	protected EditText getSearchField()
	{
		return searchField;
	}

	public LinearLayout getSearchToolbar() 
	{
		return rlTextSearch;
	}

	public Toolbar getToolbar() 
	{
		return llToolbar;
	}
	
	public QPDFViewerView.ToolbarLocation getToolbarLocation()
	{
		return toolbarLocation;
	}
	
	/**
	 * Page label from the toolbar. Clicking it opens page input through onClick.
	 */
	public TextView getTvPages()
	{
		return getToolbar().getTvPages();
	}


	/**
	 * Returns true when the view was handled. It is called only in notes mode, since it casts
	 * llToolbar to NotesToolbar. The new-document and save buttons are checked first; any other
	 * ImageButton then goes through the tool checks, and a view that matches nothing returns
	 * false.
	 */
	protected boolean handleNotesButtons(View b) 
	{
		boolean retVal = false;
		
		if (b.equals(((NotesToolbar) llToolbar).getIbNewDoc()))
		{
			m_QPDFHandler.newDocument();
			retVal = true;
		}
		else if (b.equals(((NotesToolbar) llToolbar).getIbSave()))
		{
			m_QPDFHandler.confirmSave();
			retVal = true;
		}
		else if (b instanceof ImageButton)
		{
			// Tapping the selected tool turns it off and stops drawing. This check comes before
			// the lock check, so a tool can still be turned off on a locked document.
			if (b.isSelected())
			{
				((QPDFNotesView) m_QPDFHandler.getViewerView()).clearDrawingTool();
				b.setSelected(false);
				retVal = true;
			}
			else if (!Utils.canModifyAnnotations(m_QPDFHandler.getDocument()))
			{
				Utils.showAnnotationLocked(m_QPDFHandler.getActivity());
				retVal = true;
			}
			else if (b.equals(((NotesToolbar) llToolbar).getIbToolSquare()))
			{
				((QPDFNotesView) m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolButton = b;
				b.setSelected(true);
				((QPDFNotesView) m_QPDFHandler.getViewerView()).startDrawingTool(new SquareDrawingTool(m_QPDFHandler.getActivity()));
				retVal = true;
			}
			else if (b.equals(((NotesToolbar) llToolbar).getIbToolCircle())) 
			{
				((QPDFNotesView) m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolButton = b;
				b.setSelected(true);
				((QPDFNotesView) m_QPDFHandler.getViewerView()).startDrawingTool(new CircleDrawingTool(m_QPDFHandler.getActivity()));
				retVal = true;
			}
			else if (b.equals(((NotesToolbar) llToolbar).getIbToolLine()))
			{
				((QPDFNotesView) m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolButton = b;
				b.setSelected(true);
				((QPDFNotesView) m_QPDFHandler.getViewerView()).startDrawingTool(new LineDrawingTool(m_QPDFHandler.getActivity()));
				retVal = true;
			}
			else if (b.equals(((NotesToolbar) llToolbar).getIbToolInk()))
			{
				((QPDFNotesView) m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolButton = b;
				b.setSelected(true);
				((QPDFNotesView) m_QPDFHandler.getViewerView()).startDrawingTool(new InkDrawingTool(m_QPDFHandler.getActivity()));
				retVal = true;
			}
			else if (b.equals(((NotesToolbar) llToolbar).getIbToolNote())) 
			{
				((QPDFNotesView) m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolButton = b;
				b.setSelected(true);
				((QPDFNotesView) m_QPDFHandler.getViewerView()).startDrawingTool(new NoteDrawingTool(m_QPDFHandler.getActivity()));
				retVal = true;
			}
			else if (b.equals(((NotesToolbar) llToolbar).getIbToolFreetext()))
			{
				((QPDFNotesView) m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolButton = b;
				b.setSelected(true);
				((QPDFNotesView) m_QPDFHandler.getViewerView()).startDrawingTool(new FreeTextDrawingTool(m_QPDFHandler.getActivity()));
				retVal = true;
			}
			else if (b.equals(((NotesToolbar) llToolbar).getIbToolTypewriter()))
			{
				((QPDFNotesView) m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolButton = b;
				b.setSelected(true);
				((QPDFNotesView) m_QPDFHandler.getViewerView()).startDrawingTool(new TypeWriterDrawingTool(m_QPDFHandler.getActivity()));
				retVal = true;
			}
			else if (b.equals(((NotesToolbar) llToolbar).getIbToolFreeHighlight()))
			{
				((QPDFNotesView) m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolButton = b;
				b.setSelected(true);
				((QPDFNotesView) m_QPDFHandler.getViewerView()).startDrawingTool(new FreeHighlightDrawingTool(m_QPDFHandler.getActivity()));
				retVal = true;
			}
			else if (b.equals(((NotesToolbar) llToolbar).getIbToolHighlight()))
			{
				((QPDFNotesView) m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolButton = b;
				b.setSelected(true);
				((QPDFNotesView) m_QPDFHandler.getViewerView()).startDrawingTool(new MarkupDrawingTool(m_QPDFHandler.getActivity(), "Highlight"));
				retVal = true;
			}
			else if (b.equals(((NotesToolbar) llToolbar).getIbToolUnderline()))
			{
				((QPDFNotesView) m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolButton = b;
				b.setSelected(true);
				((QPDFNotesView) m_QPDFHandler.getViewerView()).startDrawingTool(new MarkupDrawingTool(m_QPDFHandler.getActivity(), "Underline"));
				retVal = true;
			}
			else if (b.equals(((NotesToolbar) llToolbar).getIbToolStrikethrough()))
			{
				((QPDFNotesView) m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolButton = b;
				b.setSelected(true);
				((QPDFNotesView) m_QPDFHandler.getViewerView()).startDrawingTool(new MarkupDrawingTool(m_QPDFHandler.getActivity(), "StrikeOut"));
				retVal = true;
			}
			else if (b.equals(((NotesToolbar) llToolbar).getIbToolSignature()))
			{
				((QPDFNotesView) m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolButton = b;
				b.setSelected(true);
				((QPDFNotesView) m_QPDFHandler.getViewerView()).startDrawingTool(new SignatureDrawingTool(m_QPDFHandler.getActivity()));
				retVal = true;
			}
		}
		
		return retVal;
	}

	/**
	 * Hooks the search field's IME actions, keys and edits to this controller. buildSearchBar must
	 * have run first, or the field is null.
	 */
	protected void init() 
	{
		getSearchField().setOnEditorActionListener(this);
		getSearchField().setOnKeyListener(this);
		getSearchField().addTextChangedListener(this);
	}

	/**
	 * Docks the toolbar at the bottom of the root layout and places the search bar directly above
	 * it, matching the BOTTOM default of toolbarLocation.
	 */
	protected void initButtonLayouts()
	{
		buildToolbar();
	
		buildSearchBar();

		// Add the top level frameLayout to the root
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Leaves a 5 dp gap above the toolbar. setToolbarLocation repeats this margin for BOTTOM
		// only.
		lp.setMargins(0, Utils.dpToPx(5, m_QPDFHandler.getViewerView().getContext()), 0, 0);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The fixed id gives the search bar a view to anchor its ABOVE rule to. setToolbarLocation
		// reapplies the same value.
		scrollerToolbar.setId(10252005);
		scrollerToolbar.setLayoutParams(lp);
		m_QPDFHandler.getRootLayout().addView(scrollerToolbar);

		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		lp.addRule(RelativeLayout.ABOVE, scrollerToolbar.getId());
		rlTextSearch.setLayoutParams(lp);
		m_QPDFHandler.getRootLayout().addView(rlTextSearch);
	}

	/**
	 * Always builds a plain Toolbar; the choice of the notes variant is made in buildToolbar.
	 */
	protected Toolbar initToolbar() 
	{
		return new Toolbar(m_QPDFHandler.getViewerView().getContext());
	}

	/**
	 * Only VISIBLE counts; GONE and INVISIBLE both read as hidden.
	 */
	public boolean isSearchVisible() 
	{
		return (rlTextSearch.getVisibility() == View.VISIBLE);
	}

	/**
	 * Advances one page only while the current page number is below the document's page count. Any
	 * running scroll is stopped before the jump.
	 */
	public void nextPage() 
	{
		if (m_QPDFHandler.getDocument() != null && m_QPDFHandler.getCurrentPage() < m_QPDFHandler.getDocument().getPageCount())
		{
			m_QPDFHandler.getViewerView().getScrollView().stopScroll();
			m_QPDFHandler.getPageManager().goToPage(m_QPDFHandler.getCurrentPage() + 1);
		}
	}

	/**
	 * Steps through the existing results while the field still holds the searched text, and
	 * otherwise searches afresh going forward. For example, after searching "cat", typing "cats"
	 * and pressing next starts a new search.
	 */
	protected void nextSearchResult() 
	{
		String txt = getSearchField().getText().toString();
		
		if (searchTask != null && txt.equals(searchTask.getTextSearchStr()))
		{
			searchTask.nextResult();
		}
		else
		{
			startSearch(SearchDirection.FORWARD);
		}
	}

	/**
	 * Matches the clicked view against each known control in turn. The search toggle goes through
	 * the viewer view rather than calling showHideSearch directly. Outside notes mode, a view that
	 * matches nothing is ignored.
	 */
	public void onClick(View buttonView) 
	{
		if (buttonView.equals(llToolbar.getIbOpen()))
		{
			m_QPDFHandler.getViewerView().open();
		}
		else if (buttonView.equals(llToolbar.getIbShowSearch()))
		{
			m_QPDFHandler.getViewerView().showHideSearch();
		}
		else if (buttonView.equals(nextButton))
		{
			nextSearchResult();
		}
		else if (buttonView.equals(prevButton))
		{
			prevSearchResult();
		}
		else if (buttonView.equals(llToolbar.getIbZoomIn()))
		{
			m_QPDFHandler.getViewerView().zoomIn(null);
		}
		else if (buttonView.equals(llToolbar.getIbZoomOut()))
		{
			m_QPDFHandler.getViewerView().zoomOut(null);
		}
		else if (buttonView.equals(llToolbar.getTvPages()))
		{
			m_QPDFHandler.getViewerView().inputPage();
		}
		else if (buttonView.equals(llToolbar.getIbPrev()))
		{
			prevPage();
		}
		else if (buttonView.equals(llToolbar.getIbNext()))
		{
			nextPage();
		}
		else
		{
			if (m_QPDFHandler.isNotesMode())
			{
				handleNotesButtons(buttonView);
			}
		}
	}

	/**
	 * Handles the keyboard's search key. Any other action returns false and is left to the system.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		boolean retVal = false;
		
		if (actionId == EditorInfo.IME_ACTION_SEARCH)
		{
			startSearch(SearchDirection.FORWARD);
			retVal = true;
		}

		return retVal;
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) 
	{
		// TextSearch - Start a text search in the current displayed document
		boolean retVal = false;
		
		// Only key-down is acted on, so one Enter press starts one search; the key-up event
		// returns false.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (keyCode == KeyEvent.KEYCODE_ENTER)
			{
				startSearch(SearchDirection.FORWARD);
				retVal = true;
			}
		}
		
		return retVal;
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	/**
	 * Goes back one page only when the current page number is above 0, stopping any running scroll
	 * first.
	 */
	public void prevPage() 
	{
		if (m_QPDFHandler.getDocument() != null && m_QPDFHandler.getCurrentPage() > 0)
		{
			m_QPDFHandler.getViewerView().getScrollView().stopScroll();
			m_QPDFHandler.getPageManager().goToPage(m_QPDFHandler.getCurrentPage() - 1);
		}
	}

	/**
	 * Mirror of nextSearchResult: it steps backward through the current results or starts a
	 * backward search.
	 */
	protected void prevSearchResult() 
	{	
		String txt = getSearchField().getText().toString();
		
		if (searchTask != null && txt.equals(searchTask.getTextSearchStr()))
		{
			searchTask.prevResult();
		}
		else
		{
			startSearch(SearchDirection.BACKWARD);
		}		
	}
	
	/**
	 * Records the location, then swaps the scroller only when the orientation changes. A
	 * ScrollView moving to TOP or BOTTOM becomes horizontal, and a HorizontalScrollView moving to
	 * LEFT or RIGHT becomes vertical. For example, BOTTOM to LEFT rebuilds the scroller as
	 * vertical, while LEFT to RIGHT keeps the ScrollView and only changes its layout rules.
	 */
	public void setToolbarLocation(QPDFViewerView.ToolbarLocation pLocation)
	{
		toolbarLocation = pLocation;

		if (scrollerToolbar instanceof ScrollView && (pLocation == QPDFViewerView.ToolbarLocation.TOP || pLocation == QPDFViewerView.ToolbarLocation.BOTTOM))
		{
			// llToolbar is detached from the old scroller before the new one is built, because a
			// view can have only one parent and the new scroller adds it.
			llToolbar.setOrientation(LinearLayout.HORIZONTAL);
			llToolbar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			((ViewGroup) llToolbar.getParent()).removeView(llToolbar);
			((ViewGroup) scrollerToolbar.getParent()).removeView(scrollerToolbar);
			scrollerToolbar = buildHorizontalScroller();
			m_QPDFHandler.getRootLayout().addView(scrollerToolbar, 1);
		}
		else if (scrollerToolbar instanceof HorizontalScrollView && (pLocation == QPDFViewerView.ToolbarLocation.LEFT || pLocation == QPDFViewerView.ToolbarLocation.RIGHT))
		{
			llToolbar.setOrientation(LinearLayout.VERTICAL);
			llToolbar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
			((ViewGroup) llToolbar.getParent()).removeView(llToolbar);
			((ViewGroup) scrollerToolbar.getParent()).removeView(scrollerToolbar);
			scrollerToolbar = buildVerticalScroller();
			m_QPDFHandler.getRootLayout().addView(scrollerToolbar, 1);
		}
		// A rebuilt scroller takes init's id, the search bar's ABOVE anchor.
		scrollerToolbar.setId(10252005);

		// Only BOTTOM keeps the search bar stacked above the toolbar. For TOP, LEFT and RIGHT it
		// is pinned to the bottom edge of the root instead.
		if (pLocation == QPDFViewerView.ToolbarLocation.TOP)
		{
			RelativeLayout.LayoutParams tollBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			tollBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			scrollerToolbar.setLayoutParams(tollBarLayoutParams);

			// Search Toolbar
			RelativeLayout.LayoutParams searchToolbarlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			// The rule added after setLayoutParams still takes effect, because the view holds that
			// same params object.
			rlTextSearch.setLayoutParams(searchToolbarlp);
			searchToolbarlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// forceLayout marks the root for a fresh layout pass with the new rules.
			m_QPDFHandler.getRootLayout().forceLayout();
		}
		else if (pLocation == QPDFViewerView.ToolbarLocation.BOTTOM)
		{
			RelativeLayout.LayoutParams tollBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			// Same 5 dp top margin that initButtonLayouts gives the bottom toolbar.
			tollBarLayoutParams.setMargins(0, Utils.dpToPx(5, m_QPDFHandler.getViewerView().getContext()), 0, 0);
			tollBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			scrollerToolbar.setLayoutParams(tollBarLayoutParams);

			// Search Toolbar
			RelativeLayout.LayoutParams searchToolbarlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			searchToolbarlp.addRule(RelativeLayout.ABOVE, scrollerToolbar.getId());
			rlTextSearch.setLayoutParams(searchToolbarlp);
			m_QPDFHandler.getRootLayout().forceLayout();
		}
		else if (pLocation == QPDFViewerView.ToolbarLocation.LEFT)
		{
			// Side locations make the scroller full height and only as wide as its content.
			RelativeLayout.LayoutParams tollBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);

			tollBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			scrollerToolbar.setLayoutParams(tollBarLayoutParams);

			// Search Toolbar
			RelativeLayout.LayoutParams searchToolbarlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			rlTextSearch.setLayoutParams(searchToolbarlp);
			searchToolbarlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			m_QPDFHandler.getRootLayout().forceLayout();
		}
		else if (pLocation == QPDFViewerView.ToolbarLocation.RIGHT)
		{
			RelativeLayout.LayoutParams tollBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);

			tollBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			scrollerToolbar.setLayoutParams(tollBarLayoutParams);

			// Search Toolbar
			RelativeLayout.LayoutParams searchToolbarlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			rlTextSearch.setLayoutParams(searchToolbarlp);
			searchToolbarlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			m_QPDFHandler.getRootLayout().forceLayout();
		}
	}

	/**
	 * Flips the toggle button's selected state first, then opens or closes the bar. Closing hides
	 * the keyboard and ends the search. Opening empties the field, focuses it and asks for the
	 * keyboard, and emptying the field also disables both step buttons through afterTextChanged.
	 */
	public void showHideSearch() 
	{
		llToolbar.getIbShowSearch().setSelected(!llToolbar.getIbShowSearch().isSelected());
		
		if (isSearchVisible())
		{
			rlTextSearch.setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager) m_QPDFHandler.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getSearchField().getWindowToken(), 0);
			nextButton.setEnabled(false);
			prevButton.setEnabled(false);
			clearTextSearch();
		}
		else
		{
			getSearchField().setText("");
			rlTextSearch.setVisibility(View.VISIBLE);
			getSearchField().requestFocus();
			InputMethodManager imm = (InputMethodManager) m_QPDFHandler.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(getSearchField(), 0, null);
		}
	}
	
	/**
	 * Toggles the scroller. Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE.
	 */
	public void showHideToolbar()
	{
		if (scrollerToolbar.getVisibility() == View.VISIBLE)
		{
			scrollerToolbar.setVisibility(View.GONE);
		}
		else
		{
			scrollerToolbar.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Zoom changes need no toolbar update.
	 */
	public void zoomChanged(float newValue) 
	{
	}
}
