/*
 * Walks the markup from left to right. Plain text is copied as it stands; for each bold section
 * only its inner text is appended, with a bold span and a colour span set over that range.
 */
package com.sollario.android.reader.framework.misc;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

/**
 * Turns markup with <b>...</b> into styled text: the tags are removed and their text becomes bold
 * and coloured.
 */
public class RichTextHelper
{
	private static final String OPEN = "<b>";
	private static final String CLOSE = "</b>";

	public static SpannableStringBuilder getRichText(String markup, int colour)
	{
		SpannableStringBuilder builder = new SpannableStringBuilder();
		int pos = 0;
		while(pos < markup.length())
		{
			int open = markup.indexOf(OPEN, pos);
			// Once no tag pair is left, the loop ends and the final append copies the rest as it
			// stands, unmatched tags included.
			if(open < 0)
				break;
			int close = markup.indexOf(CLOSE, open + OPEN.length());
			if(close < 0)
				break;

			builder.append(markup, pos, open);
			int start = builder.length();
			// For example, "a<b>bc</b>d" appends "a", then "bc" with spans from 1 to 3, and the
			// final append adds "d".
			builder.append(markup, open + OPEN.length(), close);
			// Exclusive edges mean text inserted later at either end of the range is not styled.
			builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.setSpan(new ForegroundColorSpan(colour), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			pos = close + CLOSE.length();
		}
		builder.append(markup, pos, markup.length());
		return builder;
	}
}
