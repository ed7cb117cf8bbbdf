/*
 * Converts private-message thread JSON into ContentValues rows for the "detailmessage" URI.
 * fromJSONObject first classifies a message by its attachment, records the kind in "status_in" and
 * copies that kind's fields from the matching column array. It then copies the common COLUMNS,
 * substituting the thread pmid and deriving "status_msg" from the sender. fromJSONArray applies
 * this to each object with the same pmid.
 */
package com.velderex.mobile.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.velderex.mobile.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailMessage extends VeldeRexData implements BaseColumns {
	public static final Uri CONTENT_URI =
	        BASE_CONTENT_URI.buildUpon().appendPath("detailmessage").build();
	
	public static final String COLUMNS[] = {
	    _ID,
	    "pmid",     
	    "created",  
	    "message",  
	    "fromid",
	    "toid",
		"read"
	};
	
	/**
	 * Field sets per attachment kind; only the array for the detected kind is copied into a row,
	 * so the columns of the other kinds stay unset.
	 */
	public static final String COLUMNS_STAMP[] = {
		"id_stamp",
		"file",
		"cat",
		"price"
	};
	
	public static final String COLUMNS_IMAGE[] = {
		"img",
		"thm"
	};
	
	public static final String COLUMNS_EVENT[] = {
		"icn",
		"page",
		"msg",
		"media"
	};
	
	public static final String COLUMNS_SHOP[] = {
		"icn",
		"msg",
		"shp",
		"shp_id"
	};
	
	public static final String COLUMNS_GIFT[] = {
		"icn",
		"itemkey",
		"itemid",
		"msg"
	};
	
	public DetailMessage() {
	    super();
	}
	
	public static Uri buildUri(long id) {
	    return ContentUris.withAppendedId(CONTENT_URI, id);
	}
	
	/**
	* 
	* @param jArr a JSONArray
	* @return list of contentvalues
	*/
	public static List<ContentValues> fromJSONArray(JSONArray jArr, String pmid) {
	    List<ContentValues> list =  new ArrayList<ContentValues>();
	    for(int i=0; i<jArr.length(); i++) {
	        try {
	            JSONObject json = jArr.getJSONObject(i);
	            list.add(fromJSONObject(json, pmid));
	        } catch (JSONException e) {
	        }
	    }
	    return list;
	}
	
	/**
	* 
	* @param json = JSONObject
	* @return ContentValues
	* @throws org.json.JSONException 
	*/
	public static ContentValues fromJSONObject(JSONObject json, String pmid)
	      throws JSONException {
	    final ContentValues values = new ContentValues();
	    
	    // Kinds are tested in a fixed order: a stamp wins over msg_obj, and inside msg_obj the
	    // keys thm, shp, page and itemkey are checked in that order. An object carrying both thm
	    // and shp is therefore stored as an image (status_in 1).
	    if (json.has("stamp")) {
	        JSONObject jsonStamp = json.getJSONObject("stamp");
	        values.put("id_stamp", JSONUtils.getString(jsonStamp, "_id", ""));

	    	// status_in is a string code: "0" stamp, "1" image, "2" shop, "3" event, "4" gift, "5"
	    	// no stamp and no msg_obj.
	    	values.put("status_in", "0");
	    	
	    	//column 0 = id_stamp, already read from "_id" above
	    	for (int i=1; i<COLUMNS_STAMP.length; i++) {
	    		String values_stamp = JSONUtils.getString(jsonStamp, COLUMNS_STAMP[i], "");
	    		values.put(COLUMNS_STAMP[i], values_stamp);
	    	}
	    } else if (json.has("msg_obj")) {
	    	// getJSONObject throws if msg_obj is not an object, which makes fromJSONArray drop the
	    	// whole message.
	    	JSONObject msg_obj = json.getJSONObject("msg_obj");
	    	// A msg_obj with none of thm, shp, page or itemkey gets neither a status_in value nor
	    	// any attachment columns.
	    	if (msg_obj.has("thm")) {
	    		
    	    	values.put("status_in", "1");
    	    	
    	    	for (int i=0; i<COLUMNS_IMAGE.length; i++) {
    	    		String values_image = JSONUtils.getString(msg_obj, COLUMNS_IMAGE[i], "");
    	    		values.put(COLUMNS_IMAGE[i], values_image);
    	    	}
    	    	
	    	} else if (msg_obj.has("shp")) {
	    		
    	    	values.put("status_in", "2");
    	    	
    	    	for (int i=0; i<COLUMNS_SHOP.length; i++) {
    	    		String values_product = JSONUtils.getString(msg_obj, COLUMNS_SHOP[i], "");
    	    		values.put(COLUMNS_SHOP[i], values_product);
    	    	}
    	    	
	    	} else if (msg_obj.has("page")) {
		    	
    	    	values.put("status_in", "3");
    	    	
    	    	for (int i=0; i<COLUMNS_EVENT.length; i++) {
    	    		String values_event = JSONUtils.getString(msg_obj, COLUMNS_EVENT[i], "");
    	    		values.put(COLUMNS_EVENT[i], values_event);
    	    	}
    	    	
	    	} else if (msg_obj.has("itemkey")) {
	    		
    	    	values.put("status_in", "4");
    	    	
    	    	for (int i=0; i<COLUMNS_GIFT.length; i++) {
    	    		String values_gift = JSONUtils.getString(msg_obj, COLUMNS_GIFT[i], "");
    	    		values.put(COLUMNS_GIFT[i], values_gift);
    	    	}
    	    	
	    	}
	    } else {
	    	
	    	values.put("status_in", "5");
	    	
	    }
	
	    //column 0 = _id, doesn't need to be put into contentvalues object
	    for (int i=1; i<COLUMNS.length; i++) {
	        // pmid comes from the parameter, so every row of one call shares the thread id
	        // whatever the JSON holds.
	        if (COLUMNS[i].equals("pmid")) {
	        	values.put("pmid", pmid);
	        } else if (COLUMNS[i].equals("fromid")) {
	        	// fromid itself is not stored. status_msg is "1" when the sender id equals pmid
	        	// (pmid "42", fromid "42") and "0" otherwise.
	        	String fromId = JSONUtils.getString(json, COLUMNS[i], "");
	        	if (fromId.equals(pmid)) {
	        		values.put("status_msg", "1");
	        	} else {
	        		values.put("status_msg", "0");
	        	}
	        } else {
	        	String value = JSONUtils.getString(json, COLUMNS[i], "");
	        	values.put(COLUMNS[i], value);
	        }
	    }
	
	    return values;
	}
}
