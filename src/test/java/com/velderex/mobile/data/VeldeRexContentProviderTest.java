/*
 * Drives VeldeRexContentProvider through a ContentResolver inside Robolectric, which registers the
 * provider before each test so that every call passes through the provider's URI handling and
 * storage. Each test writes rows as ContentValues, reads them back through a Cursor and checks
 * columns by name. The tests cover id selection on the user table, replacement on a repeated _id,
 * rollback of a failing batch, item URIs ending in a row id, and the Board JSON conversion.
 */
package com.velderex.mobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VeldeRexContentProviderTest {
    private static final Uri USERS = Uri.withAppendedPath(VeldeRexData.BASE_CONTENT_URI, "user");
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // This authority must match the one given to applyBatch in the batch test, since that call
        // looks the provider up by authority.
        Robolectric.setupContentProvider(VeldeRexContentProvider.class, "com.velderex.mobile.contentprovider");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Selects one user by binding the id as a selection argument; callers close the returned
     * cursor with try-with-resources.
     */
    private Cursor user(long id) {
        return resolver.query(USERS, null, "_id=?", new String[]{String.valueOf(id)}, null);
    }

    @Test
    public void userRowsAreStoredAndReadBack() {
        ContentValues values = new ContentValues();
        values.put("_id", 5);
        values.put("name", "Ana");
        values.put("credit", 40);
        Uri row = resolver.insert(USERS, values);
        assertNotNull(row);

        try (Cursor c = user(5)) {
            assertTrue(c.moveToFirst());
            assertEquals("Ana", c.getString(c.getColumnIndex("name")));
            assertEquals(40, c.getInt(c.getColumnIndex("credit")));
        }
    }

    @Test
    public void insertingAnExistingIdReplacesTheWholeRow() {
        ContentValues first = new ContentValues();
        first.put("_id", 5);
        first.put("credit", 40);
        resolver.insert(USERS, first);
        ContentValues second = new ContentValues();
        second.put("_id", 5);
        second.put("name", "Ana");
        resolver.insert(USERS, second);

        try (Cursor c = user(5)) {
            // A count of 1 means no second row was added. Credit reads 0 because the second insert
            // carried no credit and getInt gives 0 for a null column, so the earlier 40 was
            // dropped rather than merged.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(0, c.getInt(c.getColumnIndex("credit")));
        }
    }

    @Test
    public void updateAndDeleteReachTheTable() {
        ContentValues values = new ContentValues();
        values.put("_id", 7);
        values.put("name", "Bo");
        resolver.insert(USERS, values);
        ContentValues renamed = new ContentValues();
        renamed.put("name", "Bob");
        // Update and delete return the number of rows changed, so 1 means the _id=7 selection
        // matched exactly the inserted row.
        assertEquals(1, resolver.update(USERS, renamed, "_id=?", new String[]{"7"}));
        try (Cursor c = user(7)) {
            c.moveToFirst();
            assertEquals("Bob", c.getString(c.getColumnIndex("name")));
        }
        assertEquals(1, resolver.delete(USERS, "_id=?", new String[]{"7"}));
        try (Cursor c = user(7)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void aBatchWithAFailingOperationThrowsAndStoresNone() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(USERS).withValue("_id", 9).withValue("name", "Cy").build());
        // No row has _id 404, so this update changes 0 rows against an expected count of 1, which
        // makes applyBatch throw.
        operations.add(ContentProviderOperation.newUpdate(USERS).withValue("name", "Di")
                .withSelection("_id=?", new String[]{"404"}).withExpectedCount(1).build());
        assertThrows(OperationApplicationException.class,
                () -> resolver.applyBatch("com.velderex.mobile.contentprovider", operations));
        // Row 9 from the first operation must be absent, which shows that the provider undid that
        // insert instead of keeping the steps before the failure.
        try (Cursor c = user(9)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void anItemUriReadsOnlyThatRow() {
        Uri frames = Uri.withAppendedPath(VeldeRexData.BASE_CONTENT_URI, "contest_frames");
        for (int id = 1; id <= 2; id++) {
            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put("categoryname", "frames " + id);
            resolver.insert(frames, values);
        }
        // The path ends in row id 2 and no selection is given, so the provider must take the row
        // filter from the URI itself.
        try (Cursor c = resolver.query(Uri.withAppendedPath(frames, "2"), null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("frames 2", c.getString(c.getColumnIndex("categoryname")));
        }
    }

    @Test
    public void aBoardFromTheServerKeepsItsActionUrl() throws Exception {
        JSONObject json = new JSONObject().put("_id", 3).put("title", "News").put("actionurl", "https://example.org/more");
        // fromJSONObject turns the server JSON into ContentValues; the check below shows that the
        // actionurl key survives both that conversion and the insert.
        resolver.insert(Board.CONTENT_URI, Board.fromJSONObject(json));
        try (Cursor c = resolver.query(Board.buildUri(3), null, null, null, null)) {
            c.moveToFirst();
            assertEquals("https://example.org/more", c.getString(c.getColumnIndex("actionurl")));
        }
    }
}
