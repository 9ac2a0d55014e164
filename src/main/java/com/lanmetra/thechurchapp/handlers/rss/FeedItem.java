/*
 * Holds one parsed feed item. Setters trim their input, the date setter tries a list of formats,
 * and getters give empty-string defaults for a missing title or author. getSummary and
 * getBestContent choose among description, content and encoded content in different orders: one
 * for list summaries, the other for the full page. buildHtml fills an HTML template asset with the
 * escaped fields. Items sort newest first, while equality and hashing use date, description, link
 * and title. The date formats are static and shared by all instances.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.lanmetra.util.AssetUtil;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.TextUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FeedItem implements Comparable 
{
	private String title;
	private String description;
	private Uri link;
	private String content;
	private String encodedContent;
	private Date date;
	private String author;

	/**
	 * rfc822Format uses the US locale so English day and month names parse whatever the device
	 * locale is. longDateFormat uses the default locale and is also used to display dates.
	 */
	static SimpleDateFormat rfc822Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	static SimpleDateFormat longDateFormat = new SimpleDateFormat("MMMM dd, yyyy");
	/**
	 * setDateString tries these in order and the first that parses wins. DateFormat.parse(String)
	 * may stop before the end of the text, so a format that matches only the start of a string is
	 * accepted.
	 */
	static SimpleDateFormat[] fallbackFormats = new SimpleDateFormat[]{
		(SimpleDateFormat)SimpleDateFormat.getDateInstance(),
		(SimpleDateFormat)SimpleDateFormat.getDateTimeInstance(),
		(SimpleDateFormat)SimpleDateFormat.getTimeInstance(),
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"),
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"),
		rfc822Format,
		longDateFormat
	};

	public String getTitle() 
	{
		return (title != null ? title : "");
	}

	/**
	 * Like the other string setters, this calls trim, so a null argument throws
	 * NullPointerException.
	 */
	public void setTitle(String aTitle) 
	{
		this.title = aTitle.trim();
	}

	public Uri getLink() 
	{
		return link;
	}
	
	public void setLink(String aLink) 
	{
		this.link = Uri.parse(aLink);
	}

	/**
	 * Falls back to the title when there is no link. RssFragment and RssItemAdapter use this
	 * string as the key in the read-history preferences.
	 */
	public String getLinkString() 
	{
		return (link == null ? title : link.toString());
	}

	public void setDescription(String aDescription) 
	{
		this.description = aDescription.trim();
	}

	public int compareTo(Object other) 
	{
		return this.compareDate((FeedItem) other);
	}

	/**
	 * Compares the other item's date with this one's, reversed, so an ascending sort puts the
	 * newest item first. A null other makes this item sort after it. Both dates must be non-null,
	 * or compareTo throws.
	 */
	public int compareDate(FeedItem other) 
	{
		if (other == null) 
		{
			return 1;
		}

		return other.date.compareTo(date);
	}
	
	/**
	 * Overwrites description with getDisplayText, so after a call an empty description holds the
	 * encoded or plain content instead, and that new value feeds equals and hashCode. The HTML is
	 * turned into plain text, cut to its first 250 characters, and then each run of whitespace is
	 * collapsed to one space. A 400-character text is cut to 250 characters first, so the result
	 * can be shorter than 250.
	 */
	public String getSummary()
	{
		description = this.getDisplayText();
		
		if (TextUtil.isNotEmpty(description))
		{
			String text = Html.fromHtml(description).toString();
			int charCount = (text.length() <= 250 ? text.length() : 250);
			String summary = text.substring(0, charCount);
			
			summary = summary.replaceAll("\\s+", " ");
			summary = summary.replaceAll("\t", "");
			
			return summary;
		}
		
		return "";
	}
	
	public void setContent(String aContent)
	{
		this.content = aContent.trim();
	}
	
	/**
	 * Prefers encoded content, then plain content, then description. getDisplayText uses the
	 * opposite priority, starting with description.
	 */
	public String getBestContent()
	{
		return (TextUtil.isNotEmpty(encodedContent) ? encodedContent : TextUtil.isNotEmpty(content) ? content : description);
	}
	
	public void setEncodedContent(String aEncodedContent)
	{
		this.encodedContent = aEncodedContent.trim();
	}

	public boolean equals(Object obj) 
	{
		if (this == obj) 
		{
			return true;
		}
		if (obj == null) 
		{
			return false;
		}

		if (getClass() != obj.getClass()) 
		{
			return false;
		}

		FeedItem other = (FeedItem) obj;
		
		if (date == null) 
		{
			if (other.date != null) 
			{
				return false;
			}
		} 
		else if (!date.equals(other.date)) 
		{
			return false;
		}
		
		if (description == null) 
		{
			if (other.description != null) 
			{
				return false;
			}
		} 
		else if (!description.equals(other.description)) 
		{
			return false;
		}
		
		if (link == null) 
		{
			if (other.link != null) 
			{
				return false;
			}
		} 
		else if (!link.equals(other.link)) 
		{
			return false;
		}
		
		if (title == null) 
		{
			if (other.title != null) 
			{
				return false;
			}
		} 
		else if (!title.equals(other.title)) 
		{
			return false;
		}
		
		return true;
	}

	/**
	 * The title and author are HTML-escaped, but getBestContent goes in as raw HTML. A null link
	 * is written as "null" by String.valueOf. Every % becomes &#37; only after all the
	 * placeholders are replaced, because the placeholders themselves contain %. If the template
	 * cannot be read, the bare content is returned.
	 */
	public String buildHtml() 
	{		
		String encodedTitle = TextUtils.htmlEncode(this.getTitle());
		String postTitle = "<h1 class=\"tcaPostHeader\"><a class=\"tcaPostHeaderUrl\" href=\"" + TextUtils.htmlEncode(String.valueOf(this.getLink())) + "\">" + encodedTitle + "</a></h1>\n";
		String postAuthor = "<div class=\"tcaPostAuthor\">" + TextUtils.htmlEncode(this.getAuthor()) + "</div>\n";
		String postDate = "<div class=\"tcaPostDate\">" + this.getDateString() + "</div>\n";
		
		String html = AssetUtil.readText("templates/rss_item.html");
		
		if (html != null)
		{
			html = html.replace("<%TITLE%>", encodedTitle);
			html = html.replace("<%POSTTITLE%>", postTitle);
			html = html.replace("<%AUTHOR%>", postAuthor);
			html = html.replace("<%DATE%>", postDate);
			html = html.replace("<%CONTENT%>", this.getBestContent());
			html = html.replace("%", "&#37;");
		}
		else
		{
			Log.e("FeedItem", "rss_item.html could not be opened.");
			html = this.getBestContent();
		}

		return html;
		
	}
	
	
	public void setAuthor(String aAuthor)
	{
		this.author = aAuthor.trim();
	}
	
	public String getDisplayText()
	{
		return (TextUtil.isNotEmpty(description) ? description : TextUtil.isNotEmpty(encodedContent) ? encodedContent : this.content);
	}
	
	/**
	 * A ParseException moves on to the next format. If no format matches, StringUtil.parseDate
	 * gets the untrimmed string. A null argument throws at trim, which is not caught.
	 */
	public void setDateString(String aDateString)
	{
		for (SimpleDateFormat formatter: fallbackFormats) 
		{
			try 
			{
				date = formatter.parse(aDateString.trim());
				return;
			} 
			catch (ParseException e) 
			{
				Log.d("FeedItem", String.format("Date: %s does not match format: %s", aDateString, formatter.toPattern()));
				continue;
			}
		}
		// Atom dates end in "Z" or "+hh:mm", which the formats above do not read.
		date = StringUtil.parseDate("FeedItem", aDateString);
	}

	public String getAuthor() 
	{
		return (author != null ? author : "");
	}

	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((link == null) ? 0 : link.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}

	public Date getDate() 
	{
		return date;
	}
	
	/**
	 * Formatted with longDateFormat: full month name, two-digit day and year. It is empty when no
	 * date was parsed.
	 */
	public String getDateString()
	{
		if (date != null)
		{
	    	return longDateFormat.format(date);
		}
		else
		{
			return "";
		}
	}

	public void clear()
	{
		title = description = content = encodedContent = author = null;
		link = null;
		date = null;
	}

	/**
	 * Makes a shallow copy: the Uri and the mutable Date object are shared with the original, not
	 * copied.
	 */
	public FeedItem copy() 
	{
		FeedItem clone = new FeedItem();
		clone.title = title;
		clone.link = link;
		clone.description = description;
		clone.content = content;
		clone.encodedContent = encodedContent;
		clone.author = author;
		clone.date = date;
		return clone;
	}
	
	public String toString()
	{
		return "Title: " + title 
				+ "\nDate: " + this.getDate()
				+ "\nLink: " + link
				+ "\nDescription: " + description;
	}

}
