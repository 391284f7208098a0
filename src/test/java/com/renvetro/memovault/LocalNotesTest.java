/*
 * Exercises the LocalNotes plugin end to end through BridgeCalls. Each test launches its own
 * MainActivity, seeds notes with upsertMany or saveAndEnqueue, and reads them back through get,
 * list and listOutbox. The helpers build options that always carry ACCOUNT, note rows with fake
 * ciphertexts in the mv1 shape, and create or update mutations that mirror a note's fields, so a
 * test states only what differs. Assertions compare lists of several fields, so one failure shows
 * every value at once.
 */
package com.renvetro.memovault;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.renvetro.memovault.stubs.Launcher;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalNotesTest {
    /**
     * Sent with every call through options(); the uppercase spelling is refused, as
     * badInputIsRejectedAsInvalidArgument shows.
     */
    private static final String ACCOUNT = "0b7a3c1e-2f4d-4a5b-9c6d-7e8f9a0b1c2d";
    private static final String EARLY = "2026-03-01T10:00:00Z";
    /**
     * LATE carries a millisecond part, which the list ordering and the createdAt shifting in the
     * tests depend on.
     */
    private static final String LATE = "2026-03-02T10:00:00.250Z";
    private BridgeCalls bridge;

    @Before
    public void start() {
        bridge = new BridgeCalls(Launcher.launch());
    }

    private JSONObject ok(String method, Object... fields) throws Exception {
        return bridge.ok("LocalNotes", method, options(fields));
    }

    private JSONObject rejected(String method, Object... fields) throws Exception {
        return bridge.rejected("LocalNotes", method, options(fields));
    }

    /**
     * Fields alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException;
     * options("noteId", "a") gives {"accountId": ACCOUNT, "noteId": "a"}.
     */
    private static JSONObject options(Object... fields) throws JSONException {
        JSONObject options = new JSONObject().put("accountId", ACCOUNT);
        for (int index = 0; index < fields.length; index += 2) {
            options.put((String) fields[index], fields[index + 1]);
        }
        return options;
    }

    private static String cipher(String text) {
        // %-16s pads the text with spaces to at least 16 characters, so "body" becomes 16 bytes
        // and 24 Base64 characters; longer text is kept whole.
        byte[] bytes = String.format("%-16s", text).getBytes(StandardCharsets.UTF_8);
        return "mv1:AAAAAAAAAAAAAAAA:" + Base64.getEncoder().encodeToString(bytes);
    }

    private static String uuid(int number) {
        // uuid(7) gives 00000000-0000-4000-8000-000000000007, and distinct numbers give distinct
        // ids.
        return String.format("00000000-0000-4000-8000-%012d", number);
    }

    /**
     * A null body stores JSON null as content, which upsertMany treats as a summary without a
     * body.
     */
    private static JSONObject note(String id, int revision, String body) throws JSONException {
        return new JSONObject()
            .put("id", id)
            .put("title", cipher("title " + id))
            .put("content", body == null ? JSONObject.NULL : cipher(body))
            .put("plainText", cipher("plain " + id))
            .put("wordCount", 2)
            .put("isPinned", 0)
            .put("revision", revision)
            .put("createdAt", EARLY)
            .put("updatedAt", EARLY);
    }

    /**
     * A null expectedRevision makes a create with a null expectedRevision; any number makes an
     * update expecting that revision. All text fields are copied from the note so the two agree.
     */
    private static JSONObject mutation(int id, JSONObject note, Integer expectedRevision) throws JSONException {
        return new JSONObject()
            .put("operation", expectedRevision == null ? "create" : "update")
            .put("mutationId", uuid(id))
            .put("noteId", note.get("id"))
            .put("title", note.get("title"))
            .put("content", note.get("content"))
            .put("plainText", note.get("plainText"))
            .put("wordCount", note.get("wordCount"))
            .put("expectedRevision", expectedRevision == null ? JSONObject.NULL : expectedRevision)
            .put("createdAt", LATE);
    }

    private JSONObject save(int mutationId, JSONObject note, Integer expectedRevision) throws Exception {
        return ok("saveAndEnqueue", "note", note, "mutation", mutation(mutationId, note, expectedRevision));
    }

    private JSONObject upsert(JSONObject... notes) throws Exception {
        return ok("upsertMany", "notes", new JSONArray(notes));
    }

    private JSONObject stored(String noteId) throws Exception {
        return ok("get", "noteId", noteId).getJSONObject("note");
    }

    /**
     * Collects one field from each row, keeping the row order, so the assertions can check
     * ordering.
     */
    private static List<Object> column(JSONArray rows, String field) throws JSONException {
        List<Object> values = new ArrayList<>();
        for (int index = 0; index < rows.length(); index += 1) {
            values.add(rows.getJSONObject(index).get(field));
        }
        return values;
    }

    private List<Object> outbox(String field) throws Exception {
        return column(ok("listOutbox").getJSONArray("mutations"), field);
    }

    @Test
    public void listPutsPinnedFirstThenNewestThenNoteId() throws Exception {
        // a is pinned and comes first although it is the oldest; b and c tie on updatedAt, and c
        // comes first, so the tie goes to the higher id.
        upsert(
            note("a", 1, "a").put("isPinned", 1),
            note("b", 1, "b").put("updatedAt", LATE),
            note("c", 1, "c").put("updatedAt", LATE),
            note("d", 1, "d").put("updatedAt", "2026-03-02T10:00:00Z")
        );
        // d is 250 ms older than LATE although its text sorts after it.
        assertEquals(List.of("a", "c", "b", "d"), column(ok("list").getJSONArray("notes"), "id"));
    }

    @Test
    public void getReturnsTheNoteOrNull() throws Exception {
        upsert(note("a", 1, "body"));
        assertEquals(cipher("body"), stored("a").get("content"));
        // A missing note is JSON null in the result, not a rejection.
        assertEquals(JSONObject.NULL, ok("get", "noteId", "missing").get("note"));
    }

    @Test
    public void updateMetadataStepsTheRevisionOfASyncedNote() throws Exception {
        upsert(note("a", 2, "a"));
        // Stored at revision 2, so expectedRevision 2 and revision 3 are accepted.
        JSONObject note = ok(
            "updateMetadata", "noteId", "a", "isPinned", 1, "expectedRevision", 2, "revision", 3, "updatedAt", LATE
        ).getJSONObject("note");
        assertEquals(List.of(1, 3, LATE, "synced"), List.of(
            note.get("isPinned"), note.get("revision"), note.get("updatedAt"), note.get("syncState")
        ));
    }

    @Test
    public void updateMetadataRefusesAnotherStepAndQueuedNotes() throws Exception {
        upsert(note("a", 2, "a"));
        // Revision 4 skips a step past 2 + 1.
        assertEquals("revision must equal expectedRevision + 1 within the local revision limit.", rejected(
            "updateMetadata", "noteId", "a", "isPinned", 1, "expectedRevision", 2, "revision", 4, "updatedAt", LATE
        ).get("message"));
        // Queues an update, which makes the note pending and blocks later metadata changes.
        save(1, note("a", 2, "edit"), 2);
        assertEquals("updateMetadata cannot modify a note with pending outbox mutations.", rejected(
            "updateMetadata", "noteId", "a", "isPinned", 1, "expectedRevision", 2, "revision", 3, "updatedAt", LATE
        ).get("message"));
        // isPinned is still 0, so neither rejected call changed the note.
        assertEquals(0, stored("a").get("isPinned"));
    }

    @Test
    public void upsertManyStoresServerNotes() throws Exception {
        // a and b tie on updatedAt, so b sorts first by the higher id and its local_only state
        // leads the list.
        JSONObject result = upsert(note("a", 1, "a"), note("b", 0, "b").put("syncState", "local_only"));
        assertEquals(2, result.get("upsertedCount"));
        assertEquals(List.of("local_only", "synced"), column(ok("list").getJSONArray("notes"), "syncState"));
    }

    @Test
    public void upsertManyIsAllOrNothingAndSkipsPendingAndStaleNotes() throws Exception {
        // The second note has a bad title, so the whole batch fails.
        JSONObject error = rejected("upsertMany", "notes", new JSONArray()
            .put(note("a", 1, "a"))
            .put(note("b", 1, "b").put("title", "mv1:AAAAAAAAAAAAAAAA:QR==")));
        assertEquals("title must be a canonical mv1 ciphertext.", error.get("message"));
        // a was valid but is not stored either.
        assertEquals(0, ok("list").getJSONArray("notes").length());

        upsert(note("a", 3, "kept"));
        save(1, note("b", 0, "b"), null);
        // a is stored at revision 3, so revision 2 is stale; b has a queued create, so the server
        // copy is skipped as pending. Neither is written, giving counts 0, 1, 1.
        JSONObject result = upsert(note("a", 2, "older"), note("b", 5, "server"));
        assertEquals(List.of(0, 1, 1), List.of(
            result.get("upsertedCount"), result.get("skippedPendingCount"), result.get("skippedStaleCount")
        ));
        // A summary without content at the same revision keeps the cached body.
        upsert(note("a", 3, null));
        assertEquals(cipher("kept"), stored("a").get("content"));
        // The server's revision 5 did not replace the pending local copy.
        assertEquals("pending", stored("b").get("syncState"));
    }

    @Test
    public void reconcileManyMarksMissingSyncedNotesConflicted() throws Exception {
        upsert(note("a", 1, "a"), note("b", 1, "b"));
        // b is synced but missing from the list, so it is marked conflict; a moves to the listed
        // revision 2.
        JSONObject result = ok("reconcileMany", "notes", new JSONArray().put(note("a", 2, "a2")));
        assertEquals("[\"b\"]", result.getJSONArray("conflictedNoteIds").toString());
        assertEquals("conflict", stored("b").get("syncState"));
        assertEquals(2, stored("a").get("revision"));
    }

    @Test
    public void reconcileManySparesPendingLocalAndKeptNotes() throws Exception {
        // Four cases: kept is named in keepNoteIds, gone is synced and unlisted, local is
        // local_only, and new has only a queued create.
        upsert(note("kept", 1, "k"), note("gone", 1, "g"), note("local", 0, "l").put("syncState", "local_only"));
        save(1, note("new", 0, "n"), null);
        JSONObject result = ok("reconcileMany", "notes", new JSONArray(), "keepNoteIds", new JSONArray().put("kept"));
        // Only the synced note that is neither listed nor kept is marked conflicted.
        assertEquals("[\"gone\"]", result.getJSONArray("conflictedNoteIds").toString());
        assertEquals(List.of("synced", "pending", "local_only"), List.of(
            stored("kept").get("syncState"), stored("new").get("syncState"), stored("local").get("syncState")
        ));
    }

    @Test
    public void removeDeletesNotesAndCountsTheirMutations() throws Exception {
        upsert(note("a", 1, "a"));
        save(1, note("b", 0, "b"), null);
        // Duplicate and unknown ids are tolerated: a is counted once and missing adds nothing, so
        // two notes go, along with b's single queued create.
        JSONObject result = ok("remove", "noteIds", new JSONArray(List.of("a", "b", "a", "missing")));
        assertEquals(List.of(2, 1), List.of(result.get("deletedNotes"), result.get("deletedMutations")));
        assertEquals(List.of(), outbox("mutationId"));
        // An empty list is refused; the message gives the accepted range of 1 to 200 ids.
        assertEquals("noteIds must contain between 1 and 200 entries.",
            rejected("remove", "noteIds", new JSONArray()).get("message"));
    }

    @Test
    public void saveAndEnqueueStoresAPendingNoteAndItsMutation() throws Exception {
        JSONObject result = save(1, note("a", 0, "draft"), null);
        assertEquals("pending", result.getJSONObject("note").get("syncState"));
        assertEquals("create", result.getJSONObject("mutation").get("operation"));
        // The mutation keeps the createdAt that was sent, millisecond part included.
        assertEquals("2026-03-02T10:00:00.250Z", result.getJSONObject("mutation").get("createdAt"));
        assertEquals(List.of(uuid(1)), outbox("mutationId"));
    }

    @Test
    public void saveAndEnqueueRetriesAndRewritesQueuedMutations() throws Exception {
        JSONObject first = save(1, note("a", 0, "one"), null);
        // Repeating a mutation with the same id and the same content returns the first result
        // unchanged.
        assertEquals(first.toString(), save(1, note("a", 0, "one"), null).toString());
        // The same mutationId with different content is refused.
        assertEquals("mutationId is already used by a different mutation.", rejected(
            "saveAndEnqueue", "note", note("a", 0, "two"), "mutation", mutation(1, note("a", 0, "two"), null)
        ).get("message"));

        // Queued behind the create, a second create becomes an update expecting revision 1, and its
        // earlier createdAt moves to one millisecond after the queued one.
        JSONObject second = mutation(2, note("a", 0, "two"), null).put("createdAt", EARLY);
        ok("saveAndEnqueue", "note", note("a", 0, "two"), "mutation", second);
        assertEquals(List.of("create", "update"), outbox("operation"));
        assertEquals(List.of(JSONObject.NULL, 1), outbox("expectedRevision"));
        assertEquals(List.of(LATE, "2026-03-02T10:00:00.251Z"), outbox("createdAt"));
        // The note row holds the latest edit even though both mutations are still queued.
        assertEquals(cipher("two"), stored("a").get("content"));
    }

    @Test
    public void listOutboxFollowsQueueOrder() throws Exception {
        save(7, note("b", 0, "b"), null);
        save(3, note("a", 0, "a"), null);
        // The outbox follows the order of enqueueing, not the order of the ids.
        assertEquals(List.of(uuid(7), uuid(3)), outbox("mutationId"));
    }

    @Test
    public void completeMutationStoresTheServerNote() throws Exception {
        save(1, note("a", 0, "a"), null);
        JSONObject result = ok("completeMutation", "mutationId", uuid(1), "note", note("a", 1, "a"));
        // No other mutation was queued, so the server note is not superseded by local edits.
        assertEquals(false, result.get("superseded"));
        assertEquals(List.of(1, "synced"), List.of(
            result.getJSONObject("note").get("revision"), result.getJSONObject("note").get("syncState")
        ));
        assertEquals(List.of(), outbox("mutationId"));
    }

    @Test
    public void completeMutationRebasesTheRemainingMutations() throws Exception {
        // The second and third saves queue behind the first create and become updates expecting
        // revisions 1 and 2.
        save(1, note("a", 0, "one"), null);
        save(2, note("a", 0, "two"), null);
        save(3, note("a", 0, "three"), null);
        JSONObject result = ok("completeMutation", "mutationId", uuid(1), "note", note("a", 4, "one"));
        // Later mutations remain, so the note takes the server revision 4 but keeps the newest
        // local content and stays pending.
        assertEquals(true, result.get("superseded"));
        assertEquals(List.of(4, "pending", cipher("three")), List.of(
            stored("a").get("revision"), stored("a").get("syncState"), stored("a").get("content")
        ));
        // The remaining updates are rebased from expecting 1 and 2 to expecting 4 and 5, following
        // the server revision.
        assertEquals(List.of(4, 5), outbox("expectedRevision"));
    }

    @Test
    public void replaceFromRemoteDropsQueuedMutations() throws Exception {
        save(1, note("a", 0, "one"), null);
        save(2, note("a", 0, "two"), null);
        JSONObject result = ok("replaceFromRemote", "note", note("a", 3, "server"));
        // Both queued mutations for the note are dropped, and the server copy replaces the local
        // one as synced.
        assertEquals(2, result.get("deletedMutations"));
        assertEquals(List.of(3, "synced", cipher("server")), List.of(
            stored("a").get("revision"), stored("a").get("syncState"), stored("a").get("content")
        ));
        assertEquals(List.of(), outbox("mutationId"));
    }

    @Test
    public void clearAccountDeletesNotesAndMutations() throws Exception {
        upsert(note("a", 1, "a"));
        save(1, note("b", 0, "b"), null);
        JSONObject result = ok("clearAccount");
        // Counts one synced note and one pending note, plus the pending note's queued create.
        assertEquals(List.of(2, 1), List.of(result.get("deletedNotes"), result.get("deletedMutations")));
        assertEquals(0, ok("list").getJSONArray("notes").length());
    }

    @Test
    public void badInputIsRejectedAsInvalidArgument() throws Exception {
        // Sent directly through the bridge because options() always adds the valid lowercase
        // ACCOUNT.
        JSONObject error = bridge.rejected("LocalNotes", "list", new JSONObject().put("accountId", ACCOUNT.toUpperCase()));
        // The code and the reason in data are both INVALID_ARGUMENT.
        assertEquals(List.of("accountId must be a lowercase UUID v4.", "INVALID_ARGUMENT", "INVALID_ARGUMENT"),
            List.of(error.get("message"), error.get("code"), error.getJSONObject("data").get("reason")));
        assertEquals("clearAccount options contains unsupported field extra.",
            rejected("clearAccount", "extra", 1).get("message"));
        // An update for a note that was never stored locally is refused.
        assertEquals("update requires an existing local note.",
            rejected("saveAndEnqueue", "note", note("a", 1, "a"), "mutation", mutation(1, note("a", 1, "a"), 1))
                .get("message"));
    }

    @Test
    public void storageFailureReportsItsReasonAndTheAppVersion() throws Exception {
        // Opens the plugin's database file before any call is made, so the plugin meets this file
        // on its first open.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
            RuntimeEnvironment.getApplication().getDatabasePath("memo_vault_local_notes_v1.db"), null);
        // Sets the schema version to 2; the following list is expected to fail as an SQLITE_ERROR.
        db.setVersion(2);
        // Closed so that the plugin can open the file itself.
        db.close();
        JSONObject error = rejected("list");
        JSONObject data = error.getJSONObject("data");
        // The error data names the failing operation and the app's version name and code.
        assertEquals(List.of("LOCAL_NOTES_ERROR", "SQLITE_ERROR", "list", "1.0", 1), List.of(
            error.get("code"), data.get("reason"), data.get("operation"), data.get("appVersion"), data.get("appVersionCode")
        ));
    }
}
