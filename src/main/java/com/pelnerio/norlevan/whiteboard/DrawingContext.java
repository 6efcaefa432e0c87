/*
 * Keeps an ordered list of string items for one drawing context, stored by Simple XML as a
 * drawing_context element with a contextId attribute and an inline item list. Items are strings
 * whose fields are joined by ">". Items built locally by addTextItems carry a "local:" prefix, and
 * insertAt drops such a local copy when it meets the matching received item.
 * updateBackgroundImageMessage rewrites item 0 when it is an image item.
 */
package com.pelnerio.norlevan.whiteboard;

import android.util.Log;

import com.pelnerio.norlevan.util.CrashException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "drawing_context")
public class DrawingContext
{
	@Attribute
	private String contextId;
	/**
	 * required = false lets the element be absent, in which case the list set up below stays
	 * empty.
	 */
	@ElementList(inline = true, required = false, name = "items")
	private List<String> items = new ArrayList<String>();

	public DrawingContext()
	{
	}

	public DrawingContext(String contextId, int index)
	{
		// The stored id joins both arguments, e.g. ("board", 2) gives "board_2".
		this.contextId = contextId + "_" + index;
	}

	public String getContextId()
	{
		return this.contextId;
	}

	public List<String> getItems()
	{
		return this.items;
	}

	public int size()
	{
		return this.items.size();
	}

	public void setItem(int index, String item)
	{
		this.items.set(index, item);
	}

	public String getItem(int index)
	{
		return this.items.get(index);
	}

	public void clear()
	{
		this.items.clear();
	}

	public int addItem(String item)
	{
		this.items.add(item);
		// Returns the new size, so the added item sits at the returned value minus one.
		return this.items.size();
	}

	/**
	 * Joins the texts with a ">" after each one, the last included, and appends the result with a
	 * "local:" prefix. When the first text is "text", the last one is wrapped as a JSON object,
	 * e.g. ["text", "a", "hi"] gives local:text>a>{"text":"hi"}>. An empty list adds just
	 * "local:", and the result is always 0.
	 */
	public int addTextItems(List<String> texts)
	{
		StringBuilder builder = new StringBuilder();
		int count = texts.size();
		for (int i = 0; i < count; i++)
		{
			if (i == count - 1 && texts.get(0).equals("text"))
			{
				String text = texts.get(i);
				StringBuilder newText = new StringBuilder();
				builder.append(newText.append("{\"text\":" + JSONObject.quote(text) + "}"));
				builder.append(">");
			}
			else
			{
				builder.append(texts.get(i));
				builder.append(">");
			}
		}
		items.add("local:" + builder.toString());
		return 0;
	}

	public void replaceItem(int fromIndex, String oldMessage, String newMessage)
	{
		// Walks backwards from fromIndex, which must be below size, and replaces only the nearest
		// equal item; with no match the list is unchanged.
		for (int i = fromIndex; i >= 0; --i)
		{
			if (oldMessage.equals(items.get(i)))
			{
				items.set(i, newMessage);
				break;
			}
		}
	}

	/**
	 * Needs at least one item, since item 0 is read directly. Returns true only for the 7 and 8
	 * field cases when fromMe, and for the 4 field case otherwise; the 3 field cases rewrite item
	 * 0 but return false.
	 */
	public boolean updateBackgroundImageMessage(String imageUrl, boolean fromMe)
	{
		Log.e("DC", "@updateBackgroundImageMessage in DC(" + this.getContextId() + "): " + imageUrl + ", " + fromMe);
		String newItem = null;
		boolean force = true;
		String item = items.get(0);
		if (item.startsWith("img>"))
		{
			// split drops trailing empty fields, so "img>a>b>" counts as 3 fields.
			String[] fields = item.split(">");
			if (fromMe)
			{
				if (fields.length == 3)
				{
					newItem = "img>url>bg>" + imageUrl;
					force = false;
				}
				else if (fields.length == 7)
				{
					// String.replace swaps every "url" occurrence, not just the first.
					newItem = item.replace("url", imageUrl);
				}
				else if (fields.length == 8)
				{
					String item2 = item.replace("url", imageUrl);
					// Also drops the last field together with its ">".
					newItem = item2.substring(0, item2.lastIndexOf(">"));
				}
				else
					force = false;
			}
			else
			{
				if (fields.length == 3)
				{
					// imageUrl must contain ">", else substring(0, -1) throws.
					newItem = imageUrl.substring(0, imageUrl.lastIndexOf(">"));
					force = false;
				}
				else if (fields.length == 4)
				{
					// Keeps the last field of the old item and the part of imageUrl from "bg>" up
					// to its last ">", e.g. item "img>a>b>c" with imageUrl "x>bg>y>z" gives
					// "img>c>bg>y".
					newItem = "img>" + item.substring(item.lastIndexOf(">") + 1) + ">"
							+ imageUrl.substring(imageUrl.indexOf("bg>"), imageUrl.lastIndexOf(">"));
				}
				else
					force = false;
			}
		}
		else
			force = false;
		Log.e("DC", "@updated, new = " + newItem + ", result=" + force);
		if (newItem != null)
			items.set(0, newItem);
		return force;
	}

	public void setItems(List<String> items)
	{
		// A null list is ignored; otherwise the contents are copied into the existing list object,
		// so a list returned earlier by getItems stays current.
		if (items != null)
		{
			this.items.clear();
			this.items.addAll(items);
		}
	}

	public void trimToSize(int size)
	{
		// Keeps size + 1 items, e.g. trimToSize(3) leaves four.
		while (items.size() > size + 1)
			items.remove(items.size() - 1);
	}

	/**
	 * Adds the item and returns it. If the index lies past the end, copies of the item fill the list up to it. An item starting with "img>url>fg>" instead
	 * moves the latest local image item at or before the index to the end. Otherwise a matching local copy at or before the index is removed first.
	 */
	public String insertAt(String item, int pageIndex)
	{
		if (pageIndex >= items.size()) // then fill up to the index with the item
		{
			// e.g. with 2 items and pageIndex 4, three copies are added at indices 2 to 4.
			int length = pageIndex - items.size() + 1;
			for (int i = 0; i < length; ++i)
			{
				items.add(item);
			}
			return item;
		}

		if (item.startsWith("img>url>fg>")) // a local image item takes precedence
		{
			for (int i = pageIndex; i >= 0; --i)
			{
				String existingItem = items.get(i);
				if (existingItem.startsWith("local:img>"))
				{
					items.remove(i);
					// Strips the 6-character "local:" prefix; the local copy, not the incoming
					// item, is appended and returned.
					item = existingItem.substring(6);
					items.add(item);
					return item;
				}
			}
			return item;
		}
		else
		{
			for (int i = pageIndex; i >= 0; --i)
			{
				String existingItem = null;
				try
				{
					existingItem = items.get(i);
				}
				catch (Exception ex)
				{
					// The failure message lists the session id and every item before rethrowing as
					// CrashException.
					String log = "RECEIVED: " + Whiteboard.getSessionId();
					log += ", DC(" + getContextId() + ") has items size = " + items.size() + ": ";
					for (int i2 = 0; i2 < items.size(); ++i2)
						log += items.get(i2) + ", ";

					throw new CrashException(log, ex);
				}
				// Only the nearest earlier item that begins with "local:" followed by the incoming
				// item is removed.
				if (existingItem.startsWith("local:") && existingItem.startsWith("local:" + item))
				{
					items.remove(i);
					break;
				}
			}

			// The item is appended at the end whatever pageIndex was.
			items.add(item);
			return item;
		}
	}

	/**
	 * endIndex is inclusive, e.g. a,b,c,d with (1, 2) gives a,d. A new list replaces the field, so
	 * a list returned earlier by getItems no longer reflects later changes.
	 */
	public void removeRange(int startIndex, int endIndex)
	{
		List<String> items = new ArrayList<String>();
		items.addAll(this.items.subList(0, startIndex));
		items.addAll(this.items.subList(endIndex + 1, this.items.size()));
		this.items = items;
	}
}
