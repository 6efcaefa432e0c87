/*
 * Shows a popup holding two grids in one view: one lists documents and the other lists the pages
 * of a chosen document. It switches between them by toggling visibility. showAt opens straight on
 * the pages of the given document; picking a document shows its pages, and the back button returns
 * to the document list. A tap on a page, or on the add cell of either grid, dismisses the popup
 * and broadcasts an ACTION_GET_DOCUMENT_EXPLORER_RESULT intent describing the choice. Add cells
 * appear only when showNewItems is true, and Word, Excel and PowerPoint documents never get an
 * add-page cell.
 */
package com.pelnerio.norlevan.whiteboard;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.service.MOEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GotoPopup extends PopupWindow
{
	private GridView documentGrid;
	private GridView pageGrid;
	/**
	 * Document whose pages are on screen; set by showPages and read by the page click listener.
	 */
	private Whiteboard.WBDocument selectedDocument;

	private Context context;
	private List<Whiteboard.WBDocument> documents;
	private Map<String, Whiteboard.WBDocument> documentsById;
	private String documentId;
	private int pageIndex;
	private TextView titleView, infoView;
	private View backIndicator;
	private View backButton;
	private boolean showNewItems;

	public GotoPopup(Context context, String documentId, int showPageIndex, Map<String, Whiteboard.WBDocument> documentsById, boolean showNewItems)
	{
		super(context);

		this.context = context;
		this.documentId = documentId;
		// e.g. page number 3 gives index 2, while a page number of 0 gives -1, which turns off the
		// preselection in showPages.
		this.pageIndex = showPageIndex - 1; // pageIndex is 0-based, not counting the add page, showPageIndex is the page number (1-base)

		this.documentsById = documentsById;
		this.showNewItems = showNewItems;

		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(false);
		setAnimationStyle(R.style.GrowFromBottom);
		setBackgroundDrawable(this.context.getResources().getDrawable(android.R.drawable.alert_dark_frame));
		// With a background drawable set, touches outside the popup reach it and dismiss it.
		setOutsideTouchable(true);

		this.documents = new ArrayList<Whiteboard.WBDocument>();
		// Grid order follows the map's iteration order, and click positions index into this list.
		this.documents.addAll(documentsById.values());

		buildContent();
	}

	private void buildContent()
	{
		View view = LayoutInflater.from(context).inflate(R.layout.whiteboard_goto_item, null);

		titleView = (TextView) view.findViewById(R.id.title);
		infoView = (TextView) view.findViewById(R.id.info);

		backIndicator = view.findViewById(R.id.back_indicator);

		backButton = view.findViewById(R.id.action_back);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Taps are ignored until some document's pages have been shown.
				if (selectedDocument != null)
					showDocumentList();
			}
		});
		documentGrid = (GridView) view.findViewById(R.id.gridDocument);
		documentGrid.setAdapter(new DocumentAdapter(context, documents));
		documentGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
			{
				// the position after the documents is the ADD button
				if (position == documents.size())
				{
					// This cell exists only when showNewItems is true; the popup is dismissed
					// before the broadcast.
					Intent intent = new Intent("ACTION_GET_DOCUMENT_EXPLORER_RESULT");
					intent.putExtra("document_add", true);
					dismiss();
					context.sendBroadcast(intent);
				}
				else
					showPages(documents.get(position), 0);
			}
		});
		pageGrid = (GridView) view.findViewById(R.id.gridPage);
		pageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
			{
				Intent intent = new Intent("ACTION_GET_DOCUMENT_EXPLORER_RESULT");
				intent.putExtra("document_id", selectedDocument.documentId);
				intent.putExtra("page_index", position);
				// With 5 pages, position 5 is the add cell, so page_add is true and page_index is
				// 5.
				intent.putExtra("page_add", position == selectedDocument.getPageCount());
				dismiss();
				context.sendBroadcast(intent);
			}
		});

		if (StringUtils2.isLegacyAndroid()) // dispatch taps to the item click listeners directly
		{
			pageGrid.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						// pointToPosition returns -1 when the touch is not over an item.
						int position = pageGrid.pointToPosition((int) event.getX(), (int) event.getY());
						if (position != -1)
						{
							// Passes a null view and id -1, which is fine because the listeners
							// above read only position. Returning true consumes the up event,
							// while other events return false so the grid still scrolls.
							pageGrid.getOnItemClickListener().onItemClick(pageGrid, null, position, -1);
							return true;
						}
					}
					return false;
				}
			});

			documentGrid.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						int position = documentGrid.pointToPosition((int) event.getX(), (int) event.getY());
						if (position != -1)
						{
							documentGrid.getOnItemClickListener().onItemClick(documentGrid, null, position, -1);
							return true;
						}
					}
					return false;
				}
			});

		}

		setContentView(view);
	}

	private void showDocumentList()
	{
		String title = context.getResources().getString(R.string.documents);
		titleView.setText(title);

		infoView.setVisibility(View.GONE);
		// INVISIBLE keeps the indicator's space in the layout, unlike GONE used for infoView.
		backIndicator.setVisibility(View.INVISIBLE);

		pageGrid.setVisibility(View.INVISIBLE);
		documentGrid.setVisibility(View.VISIBLE);
	}

	private void showPagesOf(String documentId, int pageIndex)
	{
		showPages(documentsById.get(documentId), pageIndex);
	}

	/**
	 * Builds a fresh PageAdapter on each call, so the page count is read again every time a
	 * document is shown.
	 */
	private void showPages(Whiteboard.WBDocument document, int pageIndex)
	{
		selectedDocument = document;

		documentGrid.setVisibility(View.INVISIBLE);

		titleView.setText(document.title);

		backIndicator.setVisibility(View.VISIBLE);
		infoView.setVisibility(View.VISIBLE);
		infoView.setText(context.getResources().getString(R.string.num_pages, selectedDocument.getPageCount()));
		PageAdapter pageAdapter = new PageAdapter(context, document);

		int pageToSelect = pageIndex;

		// For the document the popup was opened on, with a valid page, that page is highlighted
		// and scrolled to, overriding the argument. For example, opened on page 3, going back and
		// picking the same document again still selects index 2 rather than 0.
		if (document.documentId.equals(documentId) && this.pageIndex >= 0)
		{
			pageAdapter.setSelectedPage(this.pageIndex);
			pageToSelect = this.pageIndex;
		}

		pageGrid.setAdapter(pageAdapter);
		pageGrid.setVisibility(View.VISIBLE);
		// Scrolls so pageToSelect is visible; the highlight itself comes from the adapter.
		pageGrid.setSelection(pageToSelect);
	}

	public void showAt(View anchor)
	{
		// documentId must be a key in documentsById, since showPages reads the document's title
		// directly.
		showPagesOf(documentId, pageIndex);
		// Placed at the bottom of the window that holds anchor, raised by 40 pixels.
		showAtLocation(anchor, Gravity.BOTTOM, 0, 40);
	}

	private class DocumentAdapter extends BaseAdapter
	{
		private List<Whiteboard.WBDocument> documents;
		private Context context;

		public DocumentAdapter(Context context, List<Whiteboard.WBDocument> documents)
		{
			super();
			this.context = context;
			this.documents = documents;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public Object getItem(int position)
		{
			return getDocument(position);
		}

		public int getCount()
		{
			// allows the addition of a new document only if "new items" are shown
			if (showNewItems)
				return documents.size() + 1;
			else
				return documents.size();
		}

		public Whiteboard.WBDocument getDocument(int position)
		{
			if (position < documents.size())
				return documents.get(position);
			// Past the documents, i.e. on the add cell, returns null, which getView shows as the
			// new-document entry.
			return null;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup)
		{
			TextView tv = null;

			// Only a newly created TextView is styled; a recycled one keeps the styling it already
			// has.
			if (view == null)
			{
				tv = new TextView(context);
				tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				tv.setTextColor(context.getResources().getColor(R.color.app_main_color));
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			}
			else
				tv = (TextView) view;

			Whiteboard.WBDocument document = this.getDocument(position);
			Drawable top = null;
			if (document == null)
			{
				tv.setText(R.string.new_document);
				top = context.getResources().getDrawable(R.drawable.plus);
			}
			else
			{
				tv.setText(document.title);
				// The type is decided from the title alone. Any title not recognised as
				// PowerPoint, Word or Excel is shown as "Board" with the whiteboard icon.
				MOEngine.MODocument.Type type = MOEngine.MODocument.getDocumentType(document.title);
				if (type == MOEngine.MODocument.Type.PowerPoint)
				{
					top = context.getResources().getDrawable(R.drawable.ic_powerpoint_document);
				}
				else if (type == MOEngine.MODocument.Type.Word)
				{
					top = context.getResources().getDrawable(R.drawable.ic_word_document);
				}
				else if (type == MOEngine.MODocument.Type.Excel)
				{
					top = context.getResources().getDrawable(R.drawable.ic_excel_document);
				}
				else
				{
					tv.setText("Board");
					top = context.getResources().getDrawable(R.drawable.sym_whiteboard);
				}
			}

			tv.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
			return tv;
		}
	}

	private class PageAdapter extends BaseAdapter
	{
		private Whiteboard.WBDocument document;
		/**
		 * Captured once at construction; getPage compares against it to tell page cells from the
		 * add cell.
		 */
		private int pageCount;
		private int selectedPage = -1;
		private Resources resources;

		public PageAdapter(Context context, Whiteboard.WBDocument document)
		{
			resources = context.getResources();
			this.document = document;
			this.pageCount = document.getPageCount();
		}

		public void setSelectedPage(int pageIndex)
		{
			// Negative indexes are ignored, so -1 leaves no page highlighted.
			if (pageIndex >= 0)
				selectedPage = pageIndex;
		}

		@Override
		public int getCount()
		{
			// allows for the addition of a new page only if "new items" are shown
			if (!showNewItems)
			{
				return document.getPageCount();
			}
			else
			{
				MOEngine.MODocument.Type type = MOEngine.MODocument.getDocumentType(document.title);
				// These document types get no add-page cell even when new items are shown.
				if (type == MOEngine.MODocument.Type.Word || type == MOEngine.MODocument.Type.Excel || type == MOEngine.MODocument.Type.PowerPoint)
					return document.getPageCount();
				else
					return document.getPageCount() + 1;
			}
		}

		public Integer getPage(int position)
		{
			// e.g. with 4 pages, positions 0 to 3 are pages and position 4 yields null, the add
			// cell.
			if (position < pageCount)
				return Integer.valueOf(position);
			else
				return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public Object getItem(int position)
		{
			return getPage(position);
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup)
		{
			TextView tv;

			if (view == null)
			{
				tv = new TextView(context);
				tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				// Cells that are neither clickable nor focusable let taps reach the grid's item
				// click listener instead of being consumed by the TextView.
				tv.setClickable(false);
				tv.setFocusable(false);
				tv.setFocusableInTouchMode(false);
			}
			else
				tv = (TextView) view;

			Integer page = getPage(position);
			int color;
			Drawable top;
			if (page == null)
			{
				tv.setText(R.string.new_page);
				top = resources.getDrawable(R.drawable.plus);
				color = resources.getColor(R.color.app_main_color);
			}
			else
			{
				// Labels are 1-based, so position 0 reads "Page 1".
				tv.setText("Page " + (page.intValue() + 1));
				// Colour and icon are set on every bind, so a recycled view never keeps a stale
				// highlight.
				if (selectedPage == position)
				{
					top = resources.getDrawable(R.drawable.page_selected);
					color = resources.getColor(R.color.wb_page_selected);
				}
				else
				{
					top = resources.getDrawable(R.drawable.page);
					color = resources.getColor(R.color.app_main_color);
				}
			}

			tv.setTextColor(color);
			tv.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
			return tv;
		}
	}
}
