/*
 * Builds display text for the player screen: clickable event and tag links, relative start and
 * duration labels, time until the stream disappears, and styled comment lines. Clickable parts are
 * TouchableSpans coloured with the app's blue and red that open the event, tag or profile activity
 * with clear-top and single-top flags, reusing an existing instance when one is already in the
 * back stack. Time labels show the two largest nonzero units.
 */
package hu.dalvotra.android.lire.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.TagUtil;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.TagResponse;
import hu.dalvotra.android.lire.ui.activity.EventActivity;
import hu.dalvotra.android.lire.ui.activity.ProfileActivity;
import hu.dalvotra.android.lire.ui.activity.TagActivity;
import hu.dalvotra.android.lire.ui.core.TouchableSpan;
import hu.dalvotra.android.lire.ui.core.TypefaceSpan;
import hu.dalvotra.android.lire.ui.core.time.Timespan;
import hu.dalvotra.android.lire.ui.core.time.TimespanFormatter;
import hu.dalvotra.android.lire.ui.core.time.TimespanFormatterImpl;
import hu.dalvotra.android.lire.ui.core.time.TimespanImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlayerUtil {

	private static final String EVENT = "event"; // must be in resource text
	/**
	 * Derived from TimeUnit: 60 minutes and 24 hours, the thresholds for switching between minute,
	 * hour and day labels.
	 */
	private static final long MINUTES_IN_HOUR = TimeUnit.HOURS.toMinutes(1);
	private static final long HOURS_IN_DAY = TimeUnit.DAYS.toHours(1);
	
	/**
	 * Built once and shared by every comment line.
	 */
	private static final TimespanFormatter commentFormatter =
	        new TimespanFormatterImpl().addGreatestNotNullValue().addShortSuffix();
	
	
	/**
	 * Records a tag's offsets while the text is still being built, because spans can only be
	 * attached after the SpannableString exists.
	 */
	private static class SpanData {
		
		private final int start;
		private final int end;
		private final TouchableSpan span;
		
		public SpanData(int start, int end, TouchableSpan span) {
			this.start = start;
			this.end = end;
			this.span = span;
		}

		public int getStart() {
			return start;
		}

		public int getEnd() {
			return end;
		}

		public TouchableSpan getSpan() {
			return span;
		}
	}
	
	public static SpannableString getEventText(final Context context, final int eventId) {
		String rawText = context.getResources().getString(R.string.player_meta_event_text);
		// Only the first occurrence of EVENT becomes clickable.
		int start = rawText.indexOf(EVENT);
		int end = start + EVENT.length();
		
		final int lireBlue = context.getResources().getColor(R.color.lire_blue);
    	final int lireRed = context.getResources().getColor(R.color.lire_red);
		
		SpannableString spannableText = new SpannableString(rawText);
		
		TouchableSpan span = new TouchableSpan(lireBlue, lireRed) {
			
			@Override
			public void onClick(View widget) {
				context.startActivity(new Intent(context, EventActivity.class).putExtra("EVENT_ID", eventId).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
		};
		spannableText.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return spannableText;
	}
	
	/**
	 * Example: started 90 minutes ago gives 90 minutes, not under 60, and 1 hour, under 24, so
	 * "1h"; a length of 3,725,000 ms gives 0 days, 1 hour, 2 minutes, 5 seconds, so "1h 2m".
	 */
	public static String getTimeText(Resources res, StreamDataResponse streamData) {
		long start = streamData.startedAt;
		long stop = streamData.stoppedAt;
		long current = System.currentTimeMillis();
		long startedAgo = current - start;
		long videoLength = stop - start; 
		long startedAgoDays = TimeUnit.MILLISECONDS.toDays(startedAgo);
		long startedAgoHours = TimeUnit.MILLISECONDS.toHours(startedAgo);
		long startedAgoMinutes = TimeUnit.MILLISECONDS.toMinutes(startedAgo);
		String agoText;
		
		if (startedAgoMinutes < MINUTES_IN_HOUR) {
			agoText = startedAgoMinutes + "m";
		} else if (startedAgoHours < HOURS_IN_DAY) {
			agoText = startedAgoHours + "h";
		} else { 
			agoText = startedAgoDays + "d";
		}
		
	    // Each unit is taken modulo the next larger one, and the label uses the largest nonzero
	    // unit plus the one below it, dropping smaller units.
	    long videoDays = videoLength / (24 * 60 * 60 * 1000);
	    long videoHours = videoLength / (60 * 60 * 1000) % 24;
	    long videoMinutes = videoLength / (60 * 1000) % 60;
	    long videoSeconds = videoLength / 1000 % 60;
	    String videoLengthText;
	    if (videoDays == 0) {
			if (videoHours == 0) {
				if (videoMinutes == 0) {
					videoLengthText = videoSeconds + "s";
				} else {
					videoLengthText = videoMinutes + "m " + (videoSeconds) + "s";
				}
			} else {
				videoLengthText = videoHours + "h " + videoMinutes + "m";
			}
		} else {
			videoLengthText = videoDays + "d " + videoHours + "h";
		}
		
		return res.getString(R.string.player_meta_time_streamed, agoText, videoLengthText);
	}
	
	/**
	 * Example: tags "a" and "bc" give "#a #bc " with spans over [0,2) and [3,6); the trailing
	 * spaces stay unlinked. An empty list gives an empty string.
	 */
	public static SpannableString getTagsText(Context context, List<TagResponse> tags) {
		
		final int lireBlue = context.getResources().getColor(R.color.lire_blue);
    	final int lireRed = context.getResources().getColor(R.color.lire_red);
    	
    	List<SpanData> spanDataList = new ArrayList<SpanData>(tags.size());
		
		StringBuilder tagsBuilder = new StringBuilder();
		for (TagResponse tag : tags) {
			// #tag1 #tag2 
			int start = tagsBuilder.length();
			tagsBuilder.append("#").append(tag.name);
			int end = tagsBuilder.length();
			tagsBuilder.append(" ");
			
			spanDataList.add(new SpanData(start, end, createTouchableSpanForTag(context, lireBlue, lireRed, tag)));
		}
		SpannableString spannableText = new SpannableString(tagsBuilder);
		for (SpanData spanData : spanDataList) {
			spannableText.setSpan(spanData.getSpan(), spanData.getStart(), spanData.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannableText;
	}

	/**
	 * The tag is captured in the anonymous span, so each link opens its own tag.
	 */
	private static TouchableSpan createTouchableSpanForTag(final Context context, final int lireBlue, final int lireRed, final TagResponse tag) {
		return new TouchableSpan(lireBlue, lireRed) {

			@Override
			public void onClick(View widget) {
				context.startActivity(createTagStartIntent(context, tag.id, tag.name));
			}
		};
	}

	private static Intent createTagStartIntent(Context context, int tagId, String tagName) {
		return new Intent(context, TagActivity.class).putExtra(TagActivity.TAG_DATA, TagUtil.getTagData(tagId, tagName)).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}
	
	/**
	 * Returns null when the stream has no lifetime end, so callers must handle a missing label;
	 * otherwise it formats the remaining time the same way getTimeText formats duration.
	 */
	public static String getStreamDisappearsText(Resources res, StreamDataResponse streamData) {
		if (streamData.lifetimeEndsAt == null) {
			return null;
		}
		long toDisappear = streamData.lifetimeEndsAt - System.currentTimeMillis(); 
	    long days = toDisappear / (24 * 60 * 60 * 1000);
	    long hours = toDisappear / (60 * 60 * 1000) % 24;
	    long minutes = (toDisappear / (60 * 1000)) % 60;
	    long seconds = toDisappear / 1000 % 60;
	    String toDisappearText;
	    if (days == 0) {
			if (hours == 0) {
				if (minutes == 0) {
					toDisappearText = seconds + "s";
				} else {
					toDisappearText = minutes + "m " + seconds + "s";
				}
			} else {
				toDisappearText = hours + "h " + minutes + "m";
			}
		} else {
			toDisappearText = days + "d " + hours + "h";
		}
	    return res.getString(R.string.player_stream_disappears_text, toDisappearText);
	}
	
	public static Spannable getCommentItemText(final Context context, final int userId, final String userName, final String comment, long time) {
		final int lireBlue = context.getResources().getColor(R.color.lire_blue);
    	final int lireRed = context.getResources().getColor(R.color.lire_red);
		int lireGray = context.getResources().getColor(R.color.lire_gray);
    	
    	Timespan timespan = new TimespanImpl(time, System.currentTimeMillis());
    	// The no-break space keeps "ago" on the same line as the number.
    	String agoText = commentFormatter.format(timespan) + "\u00a0ago";
		
		// Layout is name, space, comment, space, age; the span offsets below rely on this order
		// and on the single spaces.
		String toReturnRaw = userName + " " + comment + " " + agoText;
		Spannable toReturn = new SpannableString(toReturnRaw);
		TouchableSpan userNameClickSpan = new TouchableSpan(lireBlue, lireRed) {
			
			@Override
			public void onClick(View widget) {
				context.startActivity(new Intent(context, ProfileActivity.class).putExtra(ProfileActivity.USER_ID, userId).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
		};
		
		// Name: bold and clickable over [0, name length), opening the profile; the space after it
		// gets no span.
		toReturn.setSpan(userNameClickSpan, 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		toReturn.setSpan(new TypefaceSpan(context, TypefaceUtil.CUSTOM_FONT_BOLD_NAME), 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Regular font from just after the space to the end, covering the comment and the age.
		toReturn.setSpan(new TypefaceSpan(context, TypefaceUtil.CUSTOM_FONT_REGULAR_NAME), userName.length() + 1, toReturn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The final agoText characters are grey and drawn at 90% size.
		toReturn.setSpan(new ForegroundColorSpan(lireGray), toReturn.length() - agoText.length(), toReturn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		toReturn.setSpan(new RelativeSizeSpan(0.9f), toReturn.length() - agoText.length(), toReturn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return toReturn;
	}
}
