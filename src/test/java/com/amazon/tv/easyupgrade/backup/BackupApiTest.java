/*
 * Checks the settings content provider through the calls that client apps make, with the sample
 * configuration stored before each test so that the display package counts as onboarded. Each test
 * first picks the calling package with providerCalledBy, then writes through the app's content
 * resolver, and reads the stored rows back as the app's own package. Results come back in two
 * forms: backUp returns a count or a negative code, and a single insert returns the settings URI
 * with a status as its last segment.
 */
package com.amazon.tv.easyupgrade.backup;

import static com.example.tv.client.ExampleBackup.backUp;
import static com.example.tv.client.ExampleBackup.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.amazon.tv.easyupgrade.AppTestBase;
import com.amazon.tv.easyupgrade.data.db.EasyUpgradeDbHelper;
import com.amazon.tv.easyupgradelib.contract.EasyUpgradeContract;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The backup API that client apps call, with the sample configuration stored. */
public class BackupApiTest extends AppTestBase {

    /**
     * Content URI of the settings table; every write, read and expected insert URI in these tests
     * is built from it.
     */
    private static final Uri SETTINGS = EasyUpgradeContract.SettingEntry.CONTENT_URI;
    /**
     * Package that the sample configuration onboards and lets own display.resolution and
     * parental.pin, as the tests below rely on.
     */
    private static final String DISPLAY = "com.example.tv.display";

    /**
     * Runs before every test, so each one starts with the client list and setting owners of the
     * sample configuration in place.
     */
    @Before
    public void onboardClients() throws Exception {
        storeSampleConfig();
    }

    /**
     * Builds a version "1" setting scoped to a PROFILES dimension with the given key; settings
     * without these fields are read back under the key "default", as clientBacksUpItsSettings
     * shows.
     */
    private static ContentValues profile(String name, String value, String key) {
        ContentValues setting = setting(name, value, "1");
        setting.put("dimension_type", "PROFILES");
        setting.put("dimension_key", key);
        return setting;
    }

    /** name, value and sync_pending of each stored row, as the app itself reads them. */
    private String rows() {
        StringBuilder rows = new StringBuilder();
        // The query runs as the app's own package because a client caller gets
        // UnsupportedOperationException from query. Sorting by name and then dimension_key keeps
        // the string stable for exact comparison.
        try (Cursor cursor = providerCalledBy(app.getPackageName()).query(SETTINGS,
                new String[] {"name", "dimension_key", "value", "sync_pending"}, null, null, "name, dimension_key")) {
            while (cursor.moveToNext()) {
                // Each row becomes "name/key=value", plus " pending" when sync_pending is 1, and
                // ends with ';'; for example "parental.pin/kids=1111 pending;".
                rows.append(cursor.getString(0)).append('/').append(cursor.getString(1)).append('=')
                        .append(cursor.getString(2)).append(cursor.getInt(3) == 1 ? " pending" : "").append(';');
            }
        }
        return rows.toString();
    }

    /**
     * Clears sync_pending on every row, the state an upload leaves behind, so a later backup shows
     * whether it sets the flag again. It leaves the app's package as the caller.
     */
    private void markSynced() {
        ContentValues synced = new ContentValues();
        synced.put("sync_pending", 0);
        providerCalledBy(app.getPackageName()).update(SETTINGS, synced, null, null);
    }

    @Test
    public void clientBacksUpItsSettings() {
        providerCalledBy(DISPLAY);
        // backUp returns the number of settings accepted: here 2, a default-scoped resolution and
        // a kids-profile pin.
        assertEquals(2, backUp(app.getContentResolver(), setting("display.resolution", "4K", "2"),
                profile("parental.pin", "1111", "kids")));
        // A single accepted insert answers with "/0" after the table URI rather than a row id;
        // this default pin is stored apart from the kids pin.
        assertEquals(SETTINGS + "/0", app.getContentResolver()
                .insert(SETTINGS, setting("parental.pin", "2222", "1")).toString());
        // Three rows, all pending; the two pins are kept apart only by dimension_key.
        assertEquals("display.resolution/default=4K pending;parental.pin/default=2222 pending;"
                + "parental.pin/kids=1111 pending;", rows());
    }

    @Test
    public void notOnboardedPackage_getsMinus5() {
        providerCalledBy("com.example.unknown");
        // Bulk and single insert both answer -5 for a package missing from the client list, and
        // nothing is stored.
        assertEquals(-5, backUp(app.getContentResolver(), setting("display.resolution", "4K", "2")));
        assertEquals(SETTINGS + "/-5", app.getContentResolver()
                .insert(SETTINGS, setting("display.resolution", "4K", "2")).toString());
        assertEquals("", rows());
    }

    @Test
    public void unownedSettingsDimensionsAndLengths_getMinus2_andBulkDropsThemOneByOne() {
        providerCalledBy(DISPLAY);
        // Three different rejections: a setting this client does not own, an owned setting under a
        // dimension it may not use, and a 385-character value that is too long.
        ContentValues notOwned = setting("sound.volume", "5", "1");
        ContentValues dimensionNotAllowed = profile("display.resolution", "4K", "kids");
        char[] longValue = new char[385];
        Arrays.fill(longValue, 'x');
        ContentValues tooLong = setting("parental.pin", new String(longValue), "1");
        // Each invalid setting on its own gets "/-2" as the insert result.
        for (ContentValues invalid : Arrays.asList(notOwned, dimensionNotAllowed, tooLong)) {
            assertEquals(SETTINGS + "/-2", app.getContentResolver().insert(SETTINGS, invalid).toString());
        }
        // When every row in the batch is invalid, the batch as a whole returns -2.
        assertEquals(-2, backUp(app.getContentResolver(), notOwned, dimensionNotAllowed, tooLong));
        // One valid row among invalid ones is stored by itself and counted as 1, so invalid rows
        // are skipped one at a time instead of failing the whole batch.
        assertEquals(1, backUp(app.getContentResolver(), notOwned, setting("display.resolution", "4K", "2"), tooLong));
        assertEquals("display.resolution/default=4K pending;", rows());
    }

    @Test
    public void settingsBackedUpBefore_areCountedButNotWrittenAgain() {
        providerCalledBy(DISPLAY);
        // First backup of the default and kids pins; markSynced then clears their pending flags so
        // the repeat below can show whether rows are written again.
        backUp(app.getContentResolver(), setting("parental.pin", "1234", "1"), profile("parental.pin", "9", "kids"));
        markSynced();
        // markSynced left the app's package as caller, so the display client has to be picked
        // again.
        providerCalledBy(DISPLAY);
        // Same names, values and versions: both are counted as accepted, yet neither row turns
        // pending again.
        assertEquals(2, backUp(app.getContentResolver(), setting("parental.pin", "1234", "1"), profile("parental.pin", "9", "kids")));
        assertEquals("parental.pin/default=1234;parental.pin/kids=9;", rows());

        providerCalledBy(DISPLAY);
        // The default pin comes back at version "2" with the same value and turns pending again,
        // the new guest row is pending, and the unchanged kids row stays synced; all 3 count.
        assertEquals(3, backUp(app.getContentResolver(), setting("parental.pin", "1234", "2"),
                profile("parental.pin", "9", "kids"), profile("parental.pin", "9", "guest")));
        assertEquals("parental.pin/default=1234 pending;parental.pin/guest=9 pending;parental.pin/kids=9;", rows());
    }

    @Test
    public void onboardingChecks_closeTheirCursors() {
        // Opens the app's database file read-only with a cursor factory that records every cursor
        // it creates, so the test can check that the onboarding checks close what they open.
        EasyUpgradeDbHelper dbHelper = EasyUpgradeDbHelper.getInstance(app);
        List<Cursor> cursors = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbHelper.getReadableDatabase().getPath(),
                (database, driver, table, query) -> {
                    Cursor cursor = new SQLiteCursor(driver, table, query);
                    cursors.add(cursor);
                    return cursor;
                }, SQLiteDatabase.OPEN_READONLY);
        assertTrue(EasyUpgradeContentProviderUtils.isClientOnboarded(db, dbHelper, DISPLAY));
        assertFalse(EasyUpgradeContentProviderUtils.isClientOnboarded(db, dbHelper, "com.example.unknown"));
        db.close();
        // The two checks created two cursors between them, and each one must already be closed.
        assertEquals(2, cursors.size());
        for (Cursor cursor : cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void otherTablesAndReads_areTheAppsOwn() {
        // Calls made on the provider directly, as the display client.
        EasyUpgradeContentProvider provider = providerCalledBy(DISPLAY);
        ContentValues client = new ContentValues();
        client.put("package_name", DISPLAY);
        client.put("contract", 4);
        // Writes to the client table, and query, update and delete on settings, are all refused to
        // a client with UnsupportedOperationException; inserting settings is the only write a
        // client may make.
        Runnable[] calls = {
            () -> provider.insert(EasyUpgradeContract.ClientInfoEntry.CONTENT_URI, client),
            () -> provider.bulkInsert(EasyUpgradeContract.ClientInfoEntry.CONTENT_URI, new ContentValues[] {client}),
            () -> provider.query(SETTINGS, null, null, null, null),
            () -> provider.update(SETTINGS, client, null, null),
            () -> provider.delete(SETTINGS, null, null),
        };
        for (Runnable call : calls) {
            try {
                call.run();
                fail("A client may not do this");
            } catch (UnsupportedOperationException expected) {
                // refused
            }
        }
    }

    @Test
    public void applyBatch_isOneTransaction() throws Exception {
        // The first operation deletes every client row, and the second is bound to fail on a
        // column that does not exist.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newDelete(EasyUpgradeContract.ClientInfoEntry.CONTENT_URI).build());
        operations.add(ContentProviderOperation.newUpdate(SETTINGS).withValue("no_such_column", 1).build());
        try {
            providerCalledBy(app.getPackageName()).applyBatch(operations);
            fail("The update cannot apply");
        } catch (RuntimeException expected) {
            // the batch fails
        }
        // The client table still holds its three rows, so the delete was rolled back together with
        // the failed update: the batch commits as a whole or not at all.
        try (Cursor cursor = providerCalledBy(app.getPackageName())
                .query(EasyUpgradeContract.ClientInfoEntry.CONTENT_URI, null, null, null, null)) {
            assertEquals(3, cursor.getCount());
        }
        // A URI under the provider's authority that matches no table gets null from query, not an
        // exception.
        assertNull(providerCalledBy(app.getPackageName()).query(Uri.parse("content://com.amazon.tv.easyupgrade/other"),
                null, null, null, null));
    }
}
