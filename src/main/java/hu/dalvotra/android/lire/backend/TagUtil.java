/*
 * Maps backend tag IDs to local drawable resources and wraps the tag endpoints. A static table,
 * built once when the class loads, links IDs 1 to 12 to drawables. TagData and getTagData use that
 * table to attach a resource ID to each tag. The REST calls read the global tag list from
 * "media/stream/tags" and read or write one stream's tags at "media/stream/{id}/tags".
 */
package hu.dalvotra.android.lire.backend;

import android.util.SparseIntArray;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.dao.request.TagsToStreamRequest;
import hu.dalvotra.android.lire.backend.dao.response.TagListResponse;
import hu.dalvotra.android.lire.backend.rest.RestFactory;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;

import java.io.Serializable;

/**
 * This class is a utility for handling of the tags.
 * 
 */
public class TagUtil {
	
	private static final String URL_BASE = "media/stream";
	private static final String URL_GET_TAG_LIST = URL_BASE + "/tags";
	private static final String SUBURL_TAGS = "/tags";
	
	/**
	 * Maps the tag IDs received from the backend to the local drawable resource IDs.
	 */
	private static SparseIntArray tagIdToResId = new SparseIntArray();
	
	static {
		tagIdToResId.put(1, R.drawable.tag_art);
		tagIdToResId.put(2, R.drawable.tag_comedy);
		tagIdToResId.put(3, R.drawable.tag_events);
		tagIdToResId.put(4, R.drawable.tag_flashmob);
		tagIdToResId.put(5, R.drawable.tag_food);
		tagIdToResId.put(6, R.drawable.tag_kids);
		tagIdToResId.put(7, R.drawable.tag_lifestyle);
		tagIdToResId.put(8, R.drawable.tag_nature);
		tagIdToResId.put(9, R.drawable.tag_news);
		tagIdToResId.put(10, R.drawable.tag_paparazzo);
		tagIdToResId.put(11, R.drawable.tag_sport);
		tagIdToResId.put(12, R.drawable.tag_tech);
	}
	
	
	/**
	 * Data structure for handling the result of the get tag list REST call.
	 * 
	 */
	public static class TagData implements Serializable {
		
		private static final long serialVersionUID = 7759032734463685171L;
		
		private final int id;
		private final String name;
		private final int resId;
		
		
		public TagData(final int id, final String name, final int resId) {
			this.id = id;
			this.name = name;
			this.resId = resId;
		}
		
		/**
		 * Looks the drawable up from the ID, so a tag ID missing from the table gets resId 0.
		 */
		public TagData(final int id, final String name) {
			this.id = id;
			this.name = name;
			this.resId = TagUtil.getTagResId(id);
		}

		public int getId() {
			return id;
		}


		public String getName() {
			return name;
		}


		public int getResId() {
			return resId;
		}
		
	}

	/**
	 * SparseIntArray.get returns 0 for an absent key, so 0 means the tag has no drawable: 3 gives
	 * R.drawable.tag_events, and 13 gives 0.
	 */
	public static int getTagResId(final int id) {
		return tagIdToResId.get(id);
	}
	
	public static TagData getTagData(final int id, final String name) {
		return new TagData(id, name, getTagResId(id));
	}
	
	
	public static void getTagList(final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doGet(
				URL_GET_TAG_LIST,
			    TagListResponse.class,
			    callback);
	}
	
	public static void setStreamTags(
			final Integer streamId, 
			final TagsToStreamRequest request) {
		// Posts the new tag set with no response class and no listener, so the caller learns
		// nothing about the outcome.
		RestFactory.getStatefullRest().doPost(
				URL_BASE + "/" + streamId + SUBURL_TAGS,
				request,
				null,
				null);
	}
	
	public static void getStreamTags(
			final Integer streamId,  
			final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doGet(
				URL_BASE + "/" + streamId + SUBURL_TAGS,
				TagListResponse.class,
				callback);
	}
	
}
