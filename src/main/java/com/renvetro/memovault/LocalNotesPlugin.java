/*
 * Keeps encrypted notes and a queue of pending note changes per account in two SQLite tables, and
 * exposes them to a Capacitor web layer. Each plugin method hands its work to executeDatabaseTask,
 * which opens the writable database, validates the call data inside the task and maps
 * ValidationException or JSONException to INVALID_ARGUMENT and anything else to LOCAL_NOTES_ERROR
 * with diagnostics. saveAndEnqueue writes a pending note plus an outbox row; completeMutation and
 * replaceFromRemote later remove outbox rows and settle the note as synced. upsertMany and
 * reconcileMany merge server listings but skip notes that still have queued changes, and write
 * transactions that add data end with assertAccountCapacity so a breached limit rolls back the
 * whole call.
 */
package com.renvetro.memovault;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "LocalNotes")
public class LocalNotesPlugin extends Plugin {
    /**
     * SQLiteOpenHelper opens the database by this file name, so a different name would open a new,
     * empty database instead of the existing notes.
     */
    private static final String DATABASE_NAME = "memo_vault_local_notes_v1.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which throws for every version pair, so
     * every later call would fail until a real migration exists; the value is also reported in
     * diagnosticData.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Caps both the stored row count per account, checked in assertAccountCapacity, and the length
     * of incoming notes and keepNoteIds arrays, which are rejected before any write.
     */
    private static final int MAX_NOTES_PER_ACCOUNT = 2_000;
    /**
     * Per-field limits on the UTF-8 byte length of the ciphertext strings, applied by
     * validateCiphertext when a note or mutation is parsed.
     */
    private static final int MAX_TITLE_BYTES = 16 * 1024;
    private static final int MAX_CONTENT_BYTES = 1_000_000;
    private static final int MAX_PLAIN_TEXT_BYTES = 500_000;
    /**
     * Limit on title, content and plainText ciphertext bytes added together, checked by
     * assertEncryptedFieldSize after each field passed its own limit.
     */
    private static final int MAX_ENCRYPTED_FIELDS_BYTES = 1_900_000;
    private static final long MAX_WORD_COUNT = 1_000_000L;
    /**
     * Revisions are held in long but capped at the int range, so revision + 1 and the
     * queued-revision sums in expectedRevisionAfter cannot overflow long.
     */
    private static final long MAX_REVISION = Integer.MAX_VALUE;
    /**
     * Account-wide ciphertext byte totals, summed in SQL by assertAccountCapacity after the writes
     * of a transaction.
     */
    private static final long MAX_ACCOUNT_NOTE_BYTES = 50L * 1024L * 1024L;
    private static final long MAX_ACCOUNT_OUTBOX_BYTES = 50L * 1024L * 1024L;
    private static final int MAX_NOTE_ID_LENGTH = 128;
    /**
     * remove rejects a noteIds array outside 1..200 entries before opening a transaction.
     */
    private static final int MAX_REMOVE_NOTE_IDS = 200;
    /**
     * Upper bound on the UTF-8 length of the JSON body built by
     * assertMutationRequestFitsProductionContract, checked before a mutation is queued.
     */
    private static final int MAX_PRODUCTION_NOTE_REQUEST_BYTES = 1_250_000;
    /**
     * The four sync states match the CHECK constraint on notes.sync_state, so any other string
     * fails both validation and the insert.
     */
    private static final String SYNC_LOCAL_ONLY = "local_only";
    private static final String SYNC_PENDING = "pending";
    private static final String SYNC_SYNCED = "synced";
    private static final String SYNC_CONFLICT = "conflict";
    /**
     * The two operations match the CHECK on outbox.operation, which also ties create to a NULL
     * expected_revision and update to one of at least 1.
     */
    private static final String OPERATION_CREATE = "create";
    private static final String OPERATION_UPDATE = "update";

    /**
     * Only lowercase hex with version nibble 4 and variant 8, 9, a or b passes; an uppercase UUID
     * is rejected rather than normalized.
     */
    private static final Pattern UUID_V4_PATTERN = Pattern.compile(
        "^[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$"
    );
    /**
     * Matches padded standard Base64 in groups of four; it also matches the empty string, which
     * isCanonicalBase64 rejects separately.
     */
    private static final Pattern BASE64_PATTERN = Pattern.compile("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$");
    /**
     * Accepts only a literal Z suffix with an optional fraction of 1 to 9 digits; offsets such as
     * +02:00 and missing seconds fail the match.
     */
    private static final Pattern UTC_TIMESTAMP_PATTERN = Pattern.compile(
        "^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,9}))?Z$"
    );

    /**
     * Each set is passed to assertExactKeys as the allowed keys, and usually also as the required
     * keys, so the call data must contain exactly these fields.
     */
    private static final Set<String> ACCOUNT_KEYS = keys("accountId");
    private static final Set<String> GET_KEYS = keys("accountId", "noteId");
    private static final Set<String> UPDATE_METADATA_KEYS = keys(
        "accountId",
        "noteId",
        "isPinned",
        "expectedRevision",
        "revision",
        "updatedAt"
    );
    private static final Set<String> UPSERT_KEYS = keys("accountId", "notes");
    private static final Set<String> RECONCILE_KEYS = keys("accountId", "notes", "keepNoteIds");
    private static final Set<String> REMOVE_KEYS = keys("accountId", "noteIds");
    private static final Set<String> SAVE_KEYS = keys("accountId", "note", "mutation");
    private static final Set<String> COMPLETE_KEYS = keys("accountId", "mutationId", "note");
    private static final Set<String> REPLACE_KEYS = keys("accountId", "note");
    /**
     * syncState is allowed on a note but absent from NOTE_REQUIRED_KEYS, so it is the only
     * optional note field; parseNote fills it per NoteInputMode.
     */
    private static final Set<String> NOTE_KEYS = keys(
        "id",
        "title",
        "content",
        "plainText",
        "wordCount",
        "isPinned",
        "revision",
        "createdAt",
        "updatedAt",
        "syncState"
    );
    private static final Set<String> NOTE_REQUIRED_KEYS = keys(
        "id",
        "title",
        "content",
        "plainText",
        "wordCount",
        "isPinned",
        "revision",
        "createdAt",
        "updatedAt"
    );
    /**
     * Passed as both allowed and required, so expectedRevision must be present even for a create,
     * where it has to be JSON null.
     */
    private static final Set<String> MUTATION_KEYS = keys(
        "operation",
        "mutationId",
        "noteId",
        "title",
        "content",
        "plainText",
        "wordCount",
        "expectedRevision",
        "createdAt"
    );

    /**
     * Split on ", " into the projection for notes queries; readNote looks columns up by name, so
     * every name here must exist in the table and the separator must stay exactly comma plus
     * space.
     */
    private static final String NOTE_COLUMNS =
        "note_id, title_ciphertext, content_ciphertext, plain_text_ciphertext, word_count, " +
        "is_pinned, revision, created_at, updated_at, sync_state";
    /**
     * Projection for outbox reads; queue_order and account_id are not read back because
     * readMutation does not use them.
     */
    private static final String OUTBOX_COLUMNS =
        "mutation_id, note_id, operation, title_ciphertext, content_ciphertext, " +
        "plain_text_ciphertext, word_count, expected_revision, created_at";

    /**
     * Created in load, closed and cleared in handleOnDestroy, and recreated on demand by the
     * synchronized database() if a call arrives after destruction.
     */
    private LocalNotesDatabase databaseHelper;

    @Override
    public void load() {
        databaseHelper = new LocalNotesDatabase(getContext());
        // Enables write-ahead logging on the helper before the first open, so readers are not
        // blocked by a writer on the same file.
        databaseHelper.setWriteAheadLoggingEnabled(true);
    }

    @Override
    protected void handleOnDestroy() {
        if (databaseHelper != null) {
            databaseHelper.close();
            databaseHelper = null;
        }
    }

    /**
     * Pinned notes come first, then the most recently updated. note_id breaks ties so the order is
     * stable. updated_at is compared through julianday, because stored timestamps keep their own
     * fraction digits and ":05Z" sorts after ":05.500Z" as text.
     */
    @PluginMethod
    public void list(final PluginCall call) {
        executeDatabaseTask(call, db -> {
            // With ACCOUNT_KEYS as both allowed and required, accountId is the only field
            // accepted; an extra key rejects the call with INVALID_ARGUMENT.
            assertExactKeys(call.getData(), ACCOUNT_KEYS, ACCOUNT_KEYS, "list options");
            String accountId = requireUuid(call.getData(), "accountId");
            JSArray notes = new JSArray();
            try (Cursor cursor = db.query(
                "notes",
                NOTE_COLUMNS.split(", "),
                "account_id = ?",
                new String[] { accountId },
                null,
                null,
                "is_pinned DESC, julianday(updated_at) DESC, note_id DESC"
            )) {
                while (cursor.moveToNext()) {
                    // A NULL content column survives readNote as null and is sent to JavaScript as
                    // JSON null.
                    notes.put(noteToJs(readNote(cursor)));
                }
            }
            return new JSObject().put("notes", notes);
        });
    }

    @PluginMethod
    public void get(final PluginCall call) {
        executeDatabaseTask(call, db -> {
            assertExactKeys(call.getData(), GET_KEYS, GET_KEYS, "get options");
            String accountId = requireUuid(call.getData(), "accountId");
            String noteId = requireNoteId(call.getData(), "noteId");
            LocalNote note = findNote(db, accountId, noteId);
            // A missing note resolves with note set to JSON null instead of rejecting, so callers
            // test the value rather than catch an error.
            return new JSObject().put("note", note == null ? JSONObject.NULL : noteToJs(note));
        });
    }

    @PluginMethod
    public void updateMetadata(final PluginCall call) {
        executeDatabaseTask(call, db -> {
            assertExactKeys(
                call.getData(),
                UPDATE_METADATA_KEYS,
                UPDATE_METADATA_KEYS,
                "updateMetadata options"
            );
            String accountId = requireUuid(call.getData(), "accountId");
            String noteId = requireNoteId(call.getData(), "noteId");
            // isPinned must be the number 0 or 1; a JSON boolean is not a Number and is rejected
            // by requireInteger.
            boolean isPinned = requirePinnedFlag(call.getData(), "isPinned");
            long expectedRevision = requireInteger(call.getData(), "expectedRevision", 1, MAX_REVISION);
            long nextRevision = requireInteger(call.getData(), "revision", 1, MAX_REVISION);
            String updatedAt = requireTimestamp(call.getData(), "updatedAt");

            // The checks and the update run in one transaction so the state they inspect cannot
            // change before the row is written.
            db.beginTransaction();
            LocalNote updatedNote;
            try {
                LocalNote existing = findNote(db, accountId, noteId);
                if (existing == null) {
                    throw new ValidationException("updateMetadata requires an existing local note.");
                }
                // Only a synced note with no queued changes may have its pin flag changed here;
                // notes with outbox rows are changed through saveAndEnqueue instead.
                if (hasOutboxMutation(db, accountId, noteId)) {
                    throw new ValidationException(
                        "updateMetadata cannot modify a note with pending outbox mutations."
                    );
                }
                if (!SYNC_SYNCED.equals(existing.syncState)) {
                    throw new ValidationException("updateMetadata requires a synced local note.");
                }
                if (existing.revision != expectedRevision) {
                    throw new ValidationException("updateMetadata revision does not match expectedRevision.");
                }
                // The new revision must be exactly one higher, e.g. expectedRevision 7 requires
                // revision 8; expectedRevision at MAX_REVISION is refused because its successor
                // would leave the allowed range.
                if (expectedRevision == MAX_REVISION || nextRevision != expectedRevision + 1) {
                    throw new ValidationException(
                        "revision must equal expectedRevision + 1 within the local revision limit."
                    );
                }

                ContentValues values = new ContentValues();
                values.put("is_pinned", isPinned ? 1 : 0);
                values.put("revision", nextRevision);
                values.put("updated_at", updatedAt);
                // The WHERE clause repeats the sync state and revision conditions, so the row is
                // changed only if it still matches what was checked above; only pin flag, revision
                // and updated_at change.
                int changed = db.update(
                    "notes",
                    values,
                    "account_id = ? AND note_id = ? AND sync_state = ? AND revision = ?",
                    new String[] {
                        accountId,
                        noteId,
                        SYNC_SYNCED,
                        Long.toString(expectedRevision),
                    }
                );
                // A count other than one throws SQLiteException, which reaches JavaScript as
                // LOCAL_NOTES_ERROR rather than INVALID_ARGUMENT, and the transaction is rolled
                // back.
                if (changed != 1) {
                    throw new SQLiteException("metadata note was not updated exactly once");
                }
                // Reloads the row so the response shows the stored form, including the unchanged
                // ciphertext fields.
                updatedNote = findNote(db, accountId, noteId);
                if (updatedNote == null) {
                    throw new SQLiteException("updated metadata note could not be reloaded");
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return new JSObject().put("note", noteToJs(updatedNote));
        });
    }

    @PluginMethod
    public void upsertMany(final PluginCall call) {
        executeDatabaseTask(call, db -> {
            assertExactKeys(call.getData(), UPSERT_KEYS, UPSERT_KEYS, "upsertMany options");
            String accountId = requireUuid(call.getData(), "accountId");
            // Every note is parsed before the transaction starts, so one invalid entry rejects the
            // whole batch with nothing written.
            LocalNote[] notes = parseNotes(requireArray(call.getData(), "notes"));

            db.beginTransaction();
            UpsertResult result;
            try {
                result = applyUpserts(db, accountId, notes);
                // Runs after the upserts and before setTransactionSuccessful, so a batch that
                // pushes the account over a limit is rolled back entirely.
                assertAccountCapacity(db, accountId);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return new JSObject()
                .put("upsertedCount", result.upsertedCount)
                .put("skippedPendingCount", result.skippedPendingCount)
                .put("skippedStaleCount", result.skippedStaleCount);
        });
    }

    @PluginMethod
    public void reconcileMany(final PluginCall call) {
        executeDatabaseTask(call, db -> {
            // keepNoteIds is allowed but not required, since UPSERT_KEYS is passed as the required
            // set.
            assertExactKeys(call.getData(), RECONCILE_KEYS, UPSERT_KEYS, "reconcileMany options");
            String accountId = requireUuid(call.getData(), "accountId");
            LocalNote[] notes = parseNotes(requireArray(call.getData(), "notes"));
            // Every listed note counts as present on the server, whether it is later written,
            // skipped as pending or skipped as stale.
            Set<String> remoteNoteIds = new HashSet<>();
            for (LocalNote note : notes) {
                remoteNoteIds.add(note.id);
            }
            // keepNoteIds adds IDs that count as present without supplying their content, so those
            // local notes are not marked conflicted.
            if (call.getData().has("keepNoteIds")) {
                JSONArray keepNoteIds = requireArray(call.getData(), "keepNoteIds");
                if (keepNoteIds.length() > MAX_NOTES_PER_ACCOUNT) {
                    throw new ValidationException("keepNoteIds exceeds the account note limit.");
                }
                for (int index = 0; index < keepNoteIds.length(); index += 1) {
                    Object noteId = keepNoteIds.get(index);
                    if (!(noteId instanceof String)) {
                        throw new ValidationException("keepNoteIds must contain note ID strings.");
                    }
                    remoteNoteIds.add(validateNoteId((String) noteId, "keepNoteIds"));
                }
            }

            db.beginTransaction();
            UpsertResult result;
            List<String> conflictedNoteIds;
            try {
                result = applyUpserts(db, accountId, notes);
                // Runs after the upserts on the same transaction, so it sees sync states as just
                // written; local_only and pending notes are never flagged.
                conflictedNoteIds = markMissingSyncedNotesConflicted(
                    db,
                    accountId,
                    remoteNoteIds
                );
                assertAccountCapacity(db, accountId);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // IDs come back in note_id ascending order because markMissingSyncedNotesConflicted
            // reads notes in that order.
            JSArray conflicts = new JSArray();
            for (String noteId : conflictedNoteIds) {
                conflicts.put(noteId);
            }
            return new JSObject()
                .put("upsertedCount", result.upsertedCount)
                .put("skippedPendingCount", result.skippedPendingCount)
                .put("skippedStaleCount", result.skippedStaleCount)
                .put("conflictedNoteIds", conflicts);
        });
    }

    @PluginMethod
    public void remove(final PluginCall call) {
        executeDatabaseTask(call, db -> {
            assertExactKeys(call.getData(), REMOVE_KEYS, REMOVE_KEYS, "remove options");
            String accountId = requireUuid(call.getData(), "accountId");
            JSONArray rawNoteIds = requireArray(call.getData(), "noteIds");
            if (rawNoteIds.length() < 1 || rawNoteIds.length() > MAX_REMOVE_NOTE_IDS) {
                throw new ValidationException(
                    "noteIds must contain between 1 and " + MAX_REMOVE_NOTE_IDS + " entries."
                );
            }

            // A Set drops duplicate IDs, so an ID listed twice is deleted and counted once.
            Set<String> noteIds = new HashSet<>();
            for (int index = 0; index < rawNoteIds.length(); index += 1) {
                Object rawNoteId = rawNoteIds.get(index);
                if (!(rawNoteId instanceof String)) {
                    throw new ValidationException("noteIds must contain only note ID strings.");
                }
                noteIds.add(validateNoteId((String) rawNoteId, "noteIds[" + index + "]"));
            }

            int deletedNotes = 0;
            long deletedMutations = 0;
            db.beginTransaction();
            try {
                for (String noteId : noteIds) {
                    // Outbox rows are counted before the note is deleted because the ON DELETE
                    // CASCADE foreign key removes them with the note; foreign keys are switched on
                    // in onConfigure. An unknown note ID adds zero to both counts.
                    deletedMutations += countOutboxMutations(db, accountId, noteId);
                    deletedNotes += db.delete(
                        "notes",
                        "account_id = ? AND note_id = ?",
                        new String[] { accountId, noteId }
                    );
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return new JSObject()
                .put("deletedNotes", deletedNotes)
                .put("deletedMutations", deletedMutations);
        });
    }

    @PluginMethod
    public void saveAndEnqueue(final PluginCall call) {
        executeDatabaseTask(call, db -> {
            assertExactKeys(call.getData(), SAVE_KEYS, SAVE_KEYS, "saveAndEnqueue options");
            String accountId = requireUuid(call.getData(), "accountId");
            JSONObject rawNote = requireObject(call.getData(), "note");
            JSONObject rawMutation = requireObject(call.getData(), "mutation");
            // SAVE mode forces the pending state and requires non-null content, so the note row
            // written below always holds full ciphertext.
            LocalNote parsedNote = parseNote(rawNote, NoteInputMode.SAVE);
            OutboxMutation mutation = parseMutation(rawMutation);
            // The note and the queued mutation must carry identical ID, ciphertext and word count;
            // pin flag, revision and timestamps are not compared.
            assertNoteMatchesMutation(parsedNote, mutation);
            LocalNote pendingNote = parsedNote.withSyncState(SYNC_PENDING);

            db.beginTransaction();
            OutboxMutation storedMutation;
            LocalNote storedNote;
            try {
                LocalNote existing = findNote(db, accountId, pendingNote.id);
                // A repeated mutationId is treated as a replay: nothing is written and the stored
                // note and mutation are returned. assertSameMutation leaves out operation,
                // expectedRevision and createdAt, which may have been rewritten when the mutation
                // was first stored.
                OutboxMutation duplicate = findMutationById(db, accountId, mutation.mutationId);
                if (duplicate != null) {
                    assertSameMutation(duplicate, mutation);
                    if (
                        existing == null ||
                        !SYNC_PENDING.equals(existing.syncState)
                    ) {
                        throw new ValidationException(
                            "existing mutation has no pending local note."
                        );
                    }
                    storedMutation = duplicate;
                    storedNote = existing;
                } else {
                    // Counted before writing, so the count covers only mutations queued earlier
                    // for this note.
                    long remainingMutations = countOutboxMutations(db, accountId, pendingNote.id);
                    if (OPERATION_CREATE.equals(mutation.operation)) {
                        if (pendingNote.revision != 0) {
                            throw new ValidationException("create notes must use revision 0.");
                        }
                        // A create may overwrite an existing row only if it has never had a server
                        // revision, meaning revision 0 in the local_only or pending state.
                        if (
                            existing != null &&
                            (existing.revision != 0 ||
                                (!SYNC_LOCAL_ONLY.equals(existing.syncState) &&
                                    !SYNC_PENDING.equals(existing.syncState)))
                        ) {
                            throw new ValidationException(
                                "create cannot replace a server-backed note."
                            );
                        }
                    } else {
                        if (existing == null) {
                            throw new ValidationException("update requires an existing local note.");
                        }
                        // An update must name the revision both the incoming note and the stored
                        // note hold, e.g. both at 3 with expectedRevision 3.
                        if (
                            pendingNote.revision != mutation.expectedRevision ||
                            existing.revision != mutation.expectedRevision
                        ) {
                            throw new ValidationException(
                                "update revision does not match expectedRevision."
                            );
                        }
                    }

                    OutboxMutation mutationToStore = mutation;
                    // When earlier mutations are still queued, this one is stored as an update
                    // that expects the revision the server will hold after them: stored revision 3
                    // with 2 queued gives expectedRevision 5; a note created locally at revision 0
                    // with one queued create gives 1.
                    if (remainingMutations > 0) {
                        if (
                            existing == null ||
                            !SYNC_PENDING.equals(existing.syncState)
                        ) {
                            throw new ValidationException(
                                "queued mutations require a pending local note."
                            );
                        }
                        mutationToStore = mutation.withOperationAndExpectedRevision(
                            OPERATION_UPDATE,
                            expectedRevisionAfter(existing.revision, remainingMutations)
                        );
                    }
                    // Checked on the form actually stored, because a rewrite to update changes the
                    // body to include expected_revision and drop id.
                    assertMutationRequestFitsProductionContract(mutationToStore);
                    // The note row is written before the outbox row because the outbox foreign key
                    // needs the (account_id, note_id) row to exist.
                    writeNote(db, accountId, pendingNote);
                    storedMutation = appendMutation(db, accountId, mutationToStore);
                    storedNote = pendingNote;
                }
                assertAccountCapacity(db, accountId);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return new JSObject()
                .put("note", noteToJs(storedNote))
                .put("mutation", mutationToJs(storedMutation));
        });
    }

    @PluginMethod
    public void listOutbox(final PluginCall call) {
        executeDatabaseTask(call, db -> {
            assertExactKeys(call.getData(), ACCOUNT_KEYS, ACCOUNT_KEYS, "listOutbox options");
            String accountId = requireUuid(call.getData(), "accountId");
            JSArray mutations = new JSArray();
            try (Cursor cursor = db.query(
                "outbox",
                OUTBOX_COLUMNS.split(", "),
                "account_id = ?",
                new String[] { accountId },
                null,
                null,
                "queue_order ASC"
            )) {
                while (cursor.moveToNext()) {
                    mutations.put(mutationToJs(readMutation(cursor)));
                }
            }
            return new JSObject().put("mutations", mutations);
        });
    }

    @PluginMethod
    public void completeMutation(final PluginCall call) {
        executeDatabaseTask(call, db -> {
            assertExactKeys(call.getData(), COMPLETE_KEYS, COMPLETE_KEYS, "completeMutation options");
            String accountId = requireUuid(call.getData(), "accountId");
            String mutationId = requireUuid(call.getData(), "mutationId");
            // COMPLETE mode requires revision at least 1, full content, and a syncState of synced
            // if one is given.
            LocalNote serverNote = parseNote(requireObject(call.getData(), "note"), NoteInputMode.COMPLETE);

            db.beginTransaction();
            boolean superseded;
            LocalNote resolvedNote;
            try {
                OutboxMutation completed = findMutationById(db, accountId, mutationId);
                // The mutation, when found, must belong to the note the server returned, and its
                // completion revision is checked against its operation.
                if (completed != null && !completed.noteId.equals(serverNote.id)) {
                    throw new ValidationException("mutationId belongs to a different note.");
                }
                if (completed != null) {
                    assertCompletionRevision(completed, serverNote);
                }
                // Read before the delete, so the local state used below is the one that existed
                // while the mutation was queued.
                LocalNote existingNote = findNote(db, accountId, serverNote.id);
                // An unknown mutationId deletes nothing and is not an error, so repeating a
                // completion falls through to the no-outbox branch below.
                int deleted = db.delete(
                    "outbox",
                    "account_id = ? AND mutation_id = ?",
                    new String[] { accountId, mutationId }
                );
                if (completed != null && deleted != 1) {
                    throw new SQLiteException("completed mutation was not deleted exactly once");
                }
                List<OutboxMutation> remaining = findMutationsForNote(db, accountId, serverNote.id);
                if (!remaining.isEmpty()) {
                    if (
                        existingNote == null ||
                        !SYNC_PENDING.equals(existingNote.syncState)
                    ) {
                        throw new ValidationException(
                            "remaining outbox mutations have no pending local note."
                        );
                    }
                    if (serverNote.revision < existingNote.revision) {
                        throw new ValidationException(
                            "server completion revision is older than local state."
                        );
                    }
                    // Remaining mutations are renumbered from the server revision: server revision
                    // 6 with two left gives expected revisions 6 and 7. The local note keeps its
                    // newer pending content but takes revision 6, and superseded tells the caller
                    // the server copy was not adopted.
                    rebaseMutations(db, accountId, remaining, serverNote.revision);
                    resolvedNote = existingNote.withRevision(serverNote.revision)
                        .withSyncState(SYNC_PENDING);
                    writeNote(db, accountId, resolvedNote);
                    superseded = true;
                } else {
                    // With nothing queued and no matching mutation, the server note may only
                    // overwrite a synced local note at the same or a lower revision, or create a
                    // missing one.
                    if (
                        completed == null &&
                        existingNote != null &&
                        (!SYNC_SYNCED.equals(existingNote.syncState) ||
                            serverNote.revision < existingNote.revision)
                    ) {
                        throw new ValidationException(
                            "completion without an outbox entry cannot replace unsynced or newer local state."
                        );
                    }
                    // The server copy replaces the local row, including its content, pin flag and
                    // timestamps.
                    resolvedNote = serverNote.withSyncState(SYNC_SYNCED);
                    writeNote(db, accountId, resolvedNote);
                    superseded = false;
                }
                assertAccountCapacity(db, accountId);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return new JSObject()
                .put("note", noteToJs(resolvedNote))
                .put("superseded", superseded);
        });
    }

    @PluginMethod
    public void replaceFromRemote(final PluginCall call) {
        executeDatabaseTask(call, db -> {
            assertExactKeys(
                call.getData(),
                REPLACE_KEYS,
                REPLACE_KEYS,
                "replaceFromRemote options"
            );
            String accountId = requireUuid(call.getData(), "accountId");
            LocalNote serverNote = parseNote(
                requireObject(call.getData(), "note"),
                NoteInputMode.COMPLETE
            );
            long deletedMutations;
            db.beginTransaction();
            try {
                // All queued mutations for the note are dropped; the count taken first must equal
                // the rows deleted or the transaction is rolled back.
                deletedMutations = countOutboxMutations(db, accountId, serverNote.id);
                int deleted = db.delete(
                    "outbox",
                    "account_id = ? AND note_id = ?",
                    new String[] { accountId, serverNote.id }
                );
                if (deletedMutations != deleted) {
                    throw new SQLiteException(
                        "remote replacement did not delete every outbox mutation"
                    );
                }
                // The server note overwrites the local one whatever its previous sync state,
                // discarding unsent local content.
                writeNote(db, accountId, serverNote.withSyncState(SYNC_SYNCED));
                assertAccountCapacity(db, accountId);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Reloaded after the transaction ends, so the response reflects the committed row.
            LocalNote replaced = findNote(db, accountId, serverNote.id);
            if (replaced == null) {
                throw new SQLiteException("remote replacement could not be reloaded");
            }
            return new JSObject()
                .put("note", noteToJs(replaced))
                .put("deletedMutations", deletedMutations);
        });
    }

    @PluginMethod
    public void clearAccount(final PluginCall call) {
        executeDatabaseTask(call, db -> {
            assertExactKeys(call.getData(), ACCOUNT_KEYS, ACCOUNT_KEYS, "clearAccount options");
            String accountId = requireUuid(call.getData(), "accountId");
            int deletedMutations;
            int deletedNotes;
            db.beginTransaction();
            try {
                // Outbox rows are deleted explicitly before the notes so they are counted;
                // deleting notes first would remove them through the cascade and report zero.
                deletedMutations = db.delete(
                    "outbox",
                    "account_id = ?",
                    new String[] { accountId }
                );
                deletedNotes = db.delete(
                    "notes",
                    "account_id = ?",
                    new String[] { accountId }
                );
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return new JSObject()
                .put("deletedNotes", deletedNotes)
                .put("deletedMutations", deletedMutations);
        });
    }

    private void executeDatabaseTask(final PluginCall call, final DatabaseTask task) {
        // The task runs through the plugin's execute, and each outcome resolves or rejects the
        // call exactly once.
        execute(() -> {
            try {
                JSObject result = task.run(database().getWritableDatabase());
                // A task returning null resolves with no data; every task shown returns an object.
                if (result == null) {
                    call.resolve();
                } else {
                    call.resolve(result);
                }
            } catch (final ValidationException | JSONException error) {
                call.reject(
                    error.getMessage(),
                    "INVALID_ARGUMENT",
                    error,
                    diagnosticData(call, error, "INVALID_ARGUMENT")
                );
            } catch (final Exception error) {
                call.reject(
                    "Local notes operation failed.",
                    "LOCAL_NOTES_ERROR",
                    error,
                    diagnosticData(call, error, classifyDatabaseFailure(error))
                );
            }
        });
    }

    private JSObject diagnosticData(
        final PluginCall call,
        final Exception error,
        final String reason
    ) {
        // Anonymous classes have an empty simple name, which fails the 1..80 character pattern and
        // is reported as Exception.
        String errorType = error.getClass().getSimpleName();
        if (!errorType.matches("^[A-Za-z0-9_$]{1,80}$")) {
            errorType = "Exception";
        }

        // Defaults remain if the package lookup throws NameNotFoundException; a null versionName
        // also becomes unknown.
        String appVersion = "unknown";
        long appVersionCode = -1L;
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(
                getContext().getPackageName(),
                0
            );
            appVersion = packageInfo.versionName == null ? "unknown" : packageInfo.versionName;
            // PackageInfoCompat gives the long version code on API levels that only offer the int
            // versionCode.
            appVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo);
        } catch (final PackageManager.NameNotFoundException ignored) {
            // Keep the unknown version defaults.
        }

        // The data carries the method name, error class, reason and build details, but none of the
        // call's arguments or note ciphertext.
        return new JSObject()
            .put("operation", call.getMethodName())
            .put("errorType", errorType)
            .put("reason", reason)
            .put("databaseVersion", DATABASE_VERSION)
            .put("appVersion", appVersion)
            .put("appVersionCode", appVersionCode)
            .put("androidApi", Build.VERSION.SDK_INT)
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL);
    }

    private static String classifyDatabaseFailure(final Exception error) {
        // Specific SQLite exception subclasses are tested before the generic SQLiteException,
        // since they extend it and would otherwise all map to SQLITE_ERROR.
        if (error instanceof SQLiteDatabaseCorruptException) {
            return "DATABASE_CORRUPT";
        }
        if (error instanceof SQLiteCantOpenDatabaseException) {
            return "DATABASE_UNAVAILABLE";
        }
        if (error instanceof SQLiteFullException) {
            return "STORAGE_FULL";
        }
        if (error instanceof SQLiteDiskIOException) {
            return "DATABASE_IO";
        }
        if (error instanceof SQLiteReadOnlyDatabaseException) {
            return "DATABASE_READ_ONLY";
        }
        if (error instanceof SQLiteDatabaseLockedException) {
            return "DATABASE_LOCKED";
        }
        if (error instanceof SQLiteConstraintException) {
            return "DATABASE_CONSTRAINT";
        }
        // Generic SQLiteException is classified by its lowercased message, e.g. "no such table:
        // notes" gives SCHEMA_MISSING; a null message compares as empty and ends in SQLITE_ERROR.
        if (error instanceof SQLiteException) {
            String message = error.getMessage();
            String normalized = message == null ? "" : message.toLowerCase(Locale.US);
            if (normalized.contains("no such table")) {
                return "SCHEMA_MISSING";
            }
            if (normalized.contains("no such column")) {
                return "SCHEMA_MISMATCH";
            }
            if (normalized.contains("malformed") || normalized.contains("corrupt")) {
                return "DATABASE_CORRUPT";
            }
            if (normalized.contains("database is locked")) {
                return "DATABASE_LOCKED";
            }
            if (normalized.contains("disk i/o")) {
                return "DATABASE_IO";
            }
            return "SQLITE_ERROR";
        }
        if (error instanceof SecurityException) {
            return "SECURITY_ERROR";
        }
        if (error instanceof IllegalStateException) {
            return "STATE_ERROR";
        }
        return "UNEXPECTED_ERROR";
    }

    /**
     * synchronized so two calls racing after handleOnDestroy do not each build and configure their
     * own helper.
     */
    private synchronized LocalNotesDatabase database() {
        if (databaseHelper == null) {
            databaseHelper = new LocalNotesDatabase(getContext());
            databaseHelper.setWriteAheadLoggingEnabled(true);
        }
        return databaseHelper;
    }

    private static LocalNote[] parseNotes(final JSONArray inputNotes)
        throws ValidationException, JSONException {
        // The size check runs before any element is parsed, so an oversized array fails fast.
        if (inputNotes.length() > MAX_NOTES_PER_ACCOUNT) {
            throw new ValidationException("notes exceeds the per-account note limit.");
        }
        LocalNote[] notes = new LocalNote[inputNotes.length()];
        for (int index = 0; index < inputNotes.length(); index += 1) {
            Object rawNote = inputNotes.get(index);
            // A non-object element, including JSON null, rejects the whole array.
            if (!(rawNote instanceof JSONObject)) {
                throw new ValidationException("notes must contain only note objects.");
            }
            notes[index] = parseNote((JSONObject) rawNote, NoteInputMode.UPSERT);
        }
        return notes;
    }

    /**
     * Returns counters of written and skipped notes; the caller owns the transaction and runs the
     * capacity check.
     */
    private static UpsertResult applyUpserts(
        final SQLiteDatabase db,
        final String accountId,
        final LocalNote[] notes
    ) {
        UpsertResult result = new UpsertResult();
        for (LocalNote note : notes) {
            // Notes with queued outbox mutations are never overwritten by a server listing; their
            // local pending content wins until completion.
            if (hasOutboxMutation(db, accountId, note.id)) {
                result.skippedPendingCount += 1;
                continue;
            }

            LocalNote existing = findNote(db, accountId, note.id);
            // Only a strictly lower revision is stale; an equal revision is rewritten, which
            // refreshes metadata from the server.
            if (existing != null && note.revision < existing.revision) {
                result.skippedStaleCount += 1;
                continue;
            }

            LocalNote storedNote = note;
            // A listing without content at the same revision keeps the stored content: stored
            // revision 4 with content and incoming revision 4 with null content keeps the old
            // ciphertext, while incoming revision 5 with null content stores NULL.
            if (
                note.content == null &&
                existing != null &&
                existing.content != null &&
                note.revision == existing.revision
            ) {
                storedNote = note.withContent(existing.content);
            }
            writeNote(db, accountId, storedNote);
            result.upsertedCount += 1;
        }
        return result;
    }

    private static List<String> markMissingSyncedNotesConflicted(
        final SQLiteDatabase db,
        final String accountId,
        final Set<String> remoteNoteIds
    ) {
        // IDs of notes with any queued mutation, which are exempt from being flagged.
        Set<String> pendingNoteIds = new HashSet<>();
        try (Cursor cursor = db.query(
            "outbox",
            new String[] { "note_id" },
            "account_id = ?",
            new String[] { accountId },
            null,
            null,
            "note_id ASC"
        )) {
            while (cursor.moveToNext()) {
                pendingNoteIds.add(cursor.getString(0));
            }
        }

        List<String> conflictedNoteIds = new ArrayList<>();
        try (Cursor cursor = db.query(
            "notes",
            new String[] { "note_id", "sync_state" },
            "account_id = ?",
            new String[] { accountId },
            null,
            null,
            "note_id ASC"
        )) {
            while (cursor.moveToNext()) {
                String noteId = cursor.getString(0);
                String syncState = cursor.getString(1);
                // A synced or already conflicted note that the server no longer lists and that has
                // nothing queued is flagged; conflict notes are flagged again and reported again
                // on every reconcile.
                if (
                    (SYNC_SYNCED.equals(syncState) || SYNC_CONFLICT.equals(syncState)) &&
                    !remoteNoteIds.contains(noteId) &&
                    !pendingNoteIds.contains(noteId)
                ) {
                    conflictedNoteIds.add(noteId);
                }
            }
        }

        ContentValues values = new ContentValues();
        values.put("sync_state", SYNC_CONFLICT);
        for (String noteId : conflictedNoteIds) {
            // The update repeats the state condition, and any count other than one aborts the
            // reconcile transaction.
            int updated = db.update(
                "notes",
                values,
                "account_id = ? AND note_id = ? AND sync_state IN (?, ?)",
                new String[] { accountId, noteId, SYNC_SYNCED, SYNC_CONFLICT }
            );
            if (updated != 1) {
                throw new SQLiteException("missing remote note was not marked conflicted exactly once");
            }
        }
        return conflictedNoteIds;
    }

    private static LocalNote parseNote(
        final JSONObject value,
        final NoteInputMode mode
    ) throws ValidationException, JSONException {
        // NOTE_REQUIRED_KEYS omits syncState, so only that field may be left out.
        assertExactKeys(value, NOTE_KEYS, NOTE_REQUIRED_KEYS, "note");
        String id = requireNoteId(value, "id");
        String title = requireCiphertext(value, "title", MAX_TITLE_BYTES);
        // content is the only nullable note field; null means the note carries no full content
        // ciphertext.
        String content = requireNullableCiphertext(value, "content", MAX_CONTENT_BYTES);
        String plainText = requireCiphertext(value, "plainText", MAX_PLAIN_TEXT_BYTES);
        long wordCount = requireInteger(value, "wordCount", 0, MAX_WORD_COUNT);
        boolean isPinned = requirePinnedFlag(value, "isPinned");
        long revision = requireInteger(value, "revision", 0, MAX_REVISION);
        String createdAt = requireTimestamp(value, "createdAt");
        String updatedAt = requireTimestamp(value, "updatedAt");
        String syncState;

        // A provided syncState is checked against the four states even in SAVE mode, where the
        // value is then ignored.
        String providedSyncState = value.has("syncState") ? requireSyncState(value, "syncState") : null;
        // UPSERT defaults to synced and accepts only synced with revision at least 1, or
        // local_only with revision 0 and full content.
        if (mode == NoteInputMode.UPSERT) {
            syncState = providedSyncState == null ? SYNC_SYNCED : providedSyncState;
            if (!SYNC_SYNCED.equals(syncState) && !SYNC_LOCAL_ONLY.equals(syncState)) {
                throw new ValidationException(
                    "upsertMany accepts only synced or local_only syncState."
                );
            }
            if (SYNC_SYNCED.equals(syncState) && revision < 1) {
                throw new ValidationException(
                    "synced notes must have revision >= 1."
                );
            }
            if (SYNC_LOCAL_ONLY.equals(syncState)) {
                if (revision != 0) {
                    throw new ValidationException(
                        "local_only notes must use revision 0."
                    );
                }
                if (content == null) {
                    throw new ValidationException(
                        "local_only notes require full content ciphertext."
                    );
                }
            }
        } else if (mode == NoteInputMode.SAVE) {
            syncState = SYNC_PENDING;
        } else {
            // Any non-UPSERT, non-SAVE mode takes this branch, which holds the COMPLETE rules.
            if (providedSyncState != null && !SYNC_SYNCED.equals(providedSyncState)) {
                throw new ValidationException("completed server notes must be synced.");
            }
            if (revision < 1) {
                throw new ValidationException("completed server notes must have revision >= 1.");
            }
            if (content == null) {
                throw new ValidationException("completed server notes require full content ciphertext.");
            }
            syncState = SYNC_SYNCED;
        }

        if (mode == NoteInputMode.SAVE && content == null) {
            throw new ValidationException("saveAndEnqueue requires full content ciphertext.");
        }
        // The combined size check runs last, after each field passed its own byte limit and format
        // check.
        assertEncryptedFieldSize(title, content, plainText);
        return new LocalNote(
            id,
            title,
            content,
            plainText,
            wordCount,
            isPinned,
            revision,
            createdAt,
            updatedAt,
            syncState
        );
    }

    private static OutboxMutation parseMutation(
        final JSONObject value
    ) throws ValidationException, JSONException {
        // Every mutation key must be present, with expectedRevision as JSON null for a create.
        assertExactKeys(value, MUTATION_KEYS, MUTATION_KEYS, "mutation");
        String operation = requireString(value, "operation");
        if (!OPERATION_CREATE.equals(operation) && !OPERATION_UPDATE.equals(operation)) {
            throw new ValidationException("mutation operation must be create or update.");
        }
        String mutationId = requireUuid(value, "mutationId");
        String noteId = requireNoteId(value, "noteId");
        String title = requireCiphertext(value, "title", MAX_TITLE_BYTES);
        // Unlike a note, a mutation always carries full content; the outbox column is NOT NULL.
        String content = requireCiphertext(value, "content", MAX_CONTENT_BYTES);
        String plainText = requireCiphertext(value, "plainText", MAX_PLAIN_TEXT_BYTES);
        long wordCount = requireInteger(value, "wordCount", 0, MAX_WORD_COUNT);
        Long expectedRevision = requireNullableInteger(value, "expectedRevision", 1, MAX_REVISION);
        String createdAt = requireTimestamp(value, "createdAt");
        // These two checks mirror the outbox table CHECK, so an invalid pair is rejected as
        // INVALID_ARGUMENT before the insert would fail.
        if (OPERATION_CREATE.equals(operation) && expectedRevision != null) {
            throw new ValidationException("create expectedRevision must be null.");
        }
        if (OPERATION_UPDATE.equals(operation) && expectedRevision == null) {
            throw new ValidationException("update expectedRevision must be >= 1.");
        }
        assertEncryptedFieldSize(title, content, plainText);
        return new OutboxMutation(
            mutationId,
            noteId,
            operation,
            title,
            content,
            plainText,
            wordCount,
            expectedRevision,
            createdAt
        );
    }

    private static void assertNoteMatchesMutation(
        final LocalNote note,
        final OutboxMutation mutation
    ) throws ValidationException {
        if (
            !note.id.equals(mutation.noteId) ||
            !note.title.equals(mutation.title) ||
            note.content == null ||
            !note.content.equals(mutation.content) ||
            !note.plainText.equals(mutation.plainText) ||
            note.wordCount != mutation.wordCount
        ) {
            throw new ValidationException("note and mutation must describe the same encrypted content.");
        }
    }

    private static void assertMutationRequestFitsProductionContract(
        final OutboxMutation mutation
    ) throws ValidationException, JSONException {
        // Builds the body shape the mutation would be sent as: id only for a create,
        // expected_revision only for an update, with snake_case field names.
        JSONObject requestBody = new JSONObject();
        if (OPERATION_CREATE.equals(mutation.operation)) {
            requestBody.put("id", mutation.noteId);
        }
        requestBody.put("title", mutation.title);
        requestBody.put("content", mutation.content);
        requestBody.put("plain_text", mutation.plainText);
        requestBody.put("word_count", mutation.wordCount);
        if (OPERATION_UPDATE.equals(mutation.operation)) {
            requestBody.put("expected_revision", mutation.expectedRevision);
        }
        // Measures the serialized JSON, so escaping added by org.json counts toward the limit, not
        // just the raw ciphertext lengths.
        if (requestBody.toString().getBytes(StandardCharsets.UTF_8).length > MAX_PRODUCTION_NOTE_REQUEST_BYTES) {
            throw new ValidationException(
                "备忘录内容过大，无法加入待同步队列；请缩短正文后再保存。"
            );
        }
    }

    private static void assertSameMutation(
        final OutboxMutation existing,
        final OutboxMutation incoming
    ) throws ValidationException {
        // Only the identity and encrypted content are compared; operation, expectedRevision and
        // createdAt may differ from the stored copy after the rewrites in saveAndEnqueue and
        // appendMutation.
        if (
            !existing.mutationId.equals(incoming.mutationId) ||
            !existing.noteId.equals(incoming.noteId) ||
            !existing.title.equals(incoming.title) ||
            !existing.content.equals(incoming.content) ||
            !existing.plainText.equals(incoming.plainText) ||
            existing.wordCount != incoming.wordCount
        ) {
            throw new ValidationException("mutationId is already used by a different mutation.");
        }
    }

    private static void assertCompletionRevision(
        final OutboxMutation mutation,
        final LocalNote serverNote
    ) throws ValidationException {
        // A completed update must move past the revision it expected, e.g. expectedRevision 4
        // requires a server revision of 5 or more; a completed create needs at least 1.
        if (
            OPERATION_UPDATE.equals(mutation.operation) &&
            serverNote.revision <= mutation.expectedRevision
        ) {
            throw new ValidationException("completed update revision must advance expectedRevision.");
        }
        if (OPERATION_CREATE.equals(mutation.operation) && serverNote.revision < 1) {
            throw new ValidationException("completed create revision must be >= 1.");
        }
    }

    private static void writeNote(
        final SQLiteDatabase db,
        final String accountId,
        final LocalNote note
    ) {
        // Every column is written, so the row ends up holding exactly this note's values,
        // including NULL content when content is null.
        ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("note_id", note.id);
        values.put("title_ciphertext", note.title);
        if (note.content == null) {
            values.putNull("content_ciphertext");
        } else {
            values.put("content_ciphertext", note.content);
        }
        values.put("plain_text_ciphertext", note.plainText);
        values.put("word_count", note.wordCount);
        values.put("is_pinned", note.isPinned ? 1 : 0);
        values.put("revision", note.revision);
        values.put("created_at", note.createdAt);
        values.put("updated_at", note.updatedAt);
        values.put("sync_state", note.syncState);

        // The existing row is updated in place; insertOrThrow runs only when no row matched, and a
        // constraint failure surfaces as an exception.
        int updated = db.update(
            "notes",
            values,
            "account_id = ? AND note_id = ?",
            new String[] { accountId, note.id }
        );
        if (updated == 0) {
            db.insertOrThrow("notes", null, values);
        }
    }

    private static OutboxMutation appendMutation(
        final SQLiteDatabase db,
        final String accountId,
        final OutboxMutation mutation
    ) throws ValidationException {
        // The stored createdAt may be later than the one supplied, so callers must use the
        // returned mutation rather than the input.
        OutboxMutation storedMutation = mutation.withCreatedAt(
            monotonicMutationTimestamp(db, accountId, mutation.createdAt)
        );
        ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("mutation_id", storedMutation.mutationId);
        values.put("note_id", storedMutation.noteId);
        // Queue order is one sequence per account across all notes, so listOutbox returns
        // mutations in the order they were appended.
        values.put("queue_order", nextQueueOrder(db, accountId));
        values.put("operation", storedMutation.operation);
        values.put("title_ciphertext", storedMutation.title);
        values.put("content_ciphertext", storedMutation.content);
        values.put("plain_text_ciphertext", storedMutation.plainText);
        values.put("word_count", storedMutation.wordCount);
        if (storedMutation.expectedRevision == null) {
            values.putNull("expected_revision");
        } else {
            values.put("expected_revision", storedMutation.expectedRevision);
        }
        values.put("created_at", storedMutation.createdAt);
        // A reused mutation_id or a missing note row makes the insert throw
        // SQLiteConstraintException, reported as DATABASE_CONSTRAINT.
        db.insertOrThrow("outbox", null, values);
        return storedMutation;
    }

    private static LocalNote findNote(
        final SQLiteDatabase db,
        final String accountId,
        final String noteId
    ) {
        try (Cursor cursor = db.query(
            "notes",
            NOTE_COLUMNS.split(", "),
            "account_id = ? AND note_id = ?",
            new String[] { accountId, noteId },
            null,
            null,
            null,
            "1"
        )) {
            // The LIMIT of "1" and moveToFirst return the single row for the primary key, or null
            // when none exists.
            return cursor.moveToFirst() ? readNote(cursor) : null;
        }
    }

    private static OutboxMutation findMutationById(
        final SQLiteDatabase db,
        final String accountId,
        final String mutationId
    ) {
        try (Cursor cursor = db.query(
            "outbox",
            OUTBOX_COLUMNS.split(", "),
            "account_id = ? AND mutation_id = ?",
            new String[] { accountId, mutationId },
            null,
            null,
            null,
            "1"
        )) {
            return cursor.moveToFirst() ? readMutation(cursor) : null;
        }
    }

    private static List<OutboxMutation> findMutationsForNote(
        final SQLiteDatabase db,
        final String accountId,
        final String noteId
    ) {
        List<OutboxMutation> mutations = new ArrayList<>();
        // Results are in queue_order ascending, which rebaseMutations relies on to assign
        // consecutive revisions.
        try (Cursor cursor = db.query(
            "outbox",
            OUTBOX_COLUMNS.split(", "),
            "account_id = ? AND note_id = ?",
            new String[] { accountId, noteId },
            null,
            null,
            "queue_order ASC"
        )) {
            while (cursor.moveToNext()) {
                mutations.add(readMutation(cursor));
            }
        }
        return mutations;
    }

    private static boolean hasOutboxMutation(
        final SQLiteDatabase db,
        final String accountId,
        final String noteId
    ) {
        try (Cursor cursor = db.rawQuery(
            "SELECT 1 FROM outbox WHERE account_id = ? AND note_id = ? LIMIT 1",
            new String[] { accountId, noteId }
        )) {
            // moveToFirst is true only when at least one outbox row exists for the note.
            return cursor.moveToFirst();
        }
    }

    private static long countOutboxMutations(
        final SQLiteDatabase db,
        final String accountId,
        final String noteId
    ) {
        try (Cursor cursor = db.rawQuery(
            "SELECT COUNT(*) FROM outbox WHERE account_id = ? AND note_id = ?",
            new String[] { accountId, noteId }
        )) {
            // COUNT(*) returns one row even when nothing matches, so a missing row signals a
            // broken query rather than zero mutations.
            if (!cursor.moveToFirst()) {
                throw new SQLiteException("outbox count query returned no row");
            }
            return cursor.getLong(0);
        }
    }

    private static long nextQueueOrder(
        final SQLiteDatabase db,
        final String accountId
    ) {
        // An empty outbox gives COALESCE(NULL, 0) + 1 = 1, matching the queue_order >= 1 CHECK; a
        // maximum of 7 gives 8.
        try (Cursor cursor = db.rawQuery(
            "SELECT COALESCE(MAX(queue_order), 0) + 1 FROM outbox WHERE account_id = ?",
            new String[] { accountId }
        )) {
            if (!cursor.moveToFirst()) {
                throw new SQLiteException("outbox order query returned no row");
            }
            return cursor.getLong(0);
        }
    }

    private static String monotonicMutationTimestamp(
        final SQLiteDatabase db,
        final String accountId,
        final String incomingTimestamp
    ) throws ValidationException {
        long timestampMillis = parseTimestampMillis(incomingTimestamp, "createdAt");
        // Reads createdAt of the account's most recently appended mutation, by queue order rather
        // than by time.
        try (Cursor cursor = db.query(
            "outbox",
            new String[] { "created_at" },
            "account_id = ?",
            new String[] { accountId },
            null,
            null,
            "queue_order DESC",
            "1"
        )) {
            if (cursor.moveToFirst()) {
                long previousMillis = parseTimestampMillis(
                    cursor.getString(0),
                    "stored mutation createdAt"
                );
                // Timestamps strictly increase along the queue: if the last one is at 500 ms into
                // a second and the incoming one at 200 ms, the new one becomes 501 ms. The
                // Long.MAX_VALUE guard stops the increment from overflowing.
                if (timestampMillis <= previousMillis) {
                    if (previousMillis == Long.MAX_VALUE) {
                        throw new ValidationException("mutation timestamp exceeds the local ordering limit.");
                    }
                    timestampMillis = previousMillis + 1L;
                }
            }
        }
        // The result is always formatted with three fraction digits, even when the incoming text
        // had none or more.
        return formatUtcTimestamp(timestampMillis);
    }

    private static long expectedRevisionAfter(final long baseRevision, final long offset)
        throws ValidationException {
        // Rejects a sum above MAX_REVISION without computing it first: base 2147483646 with offset
        // 2 fails, with offset 1 it returns 2147483647.
        if (offset < 0 || baseRevision > MAX_REVISION - offset) {
            throw new ValidationException("queued mutation revision exceeds the local limit.");
        }
        return baseRevision + offset;
    }

    private static void rebaseMutations(
        final SQLiteDatabase db,
        final String accountId,
        final List<OutboxMutation> mutations,
        final long serverRevision
    ) throws ValidationException {
        for (int index = 0; index < mutations.size(); index += 1) {
            OutboxMutation mutation = mutations.get(index);
            ContentValues values = new ContentValues();
            // Every remaining mutation becomes an update, including a queued create, since the
            // note now exists on the server at serverRevision; index 0 expects serverRevision,
            // index 1 expects serverRevision + 1.
            values.put("operation", OPERATION_UPDATE);
            values.put("expected_revision", expectedRevisionAfter(serverRevision, index));
            int updated = db.update(
                "outbox",
                values,
                "account_id = ? AND mutation_id = ?",
                new String[] { accountId, mutation.mutationId }
            );
            if (updated != 1) {
                throw new SQLiteException("remaining mutation was not rebased exactly once");
            }
        }
    }

    /**
     * content is read as null when the column is NULL, keeping the difference between no content
     * and an empty string.
     */
    private static LocalNote readNote(final Cursor cursor) {
        return new LocalNote(
            cursor.getString(cursor.getColumnIndexOrThrow("note_id")),
            cursor.getString(cursor.getColumnIndexOrThrow("title_ciphertext")),
            cursor.isNull(cursor.getColumnIndexOrThrow("content_ciphertext"))
                ? null
                : cursor.getString(cursor.getColumnIndexOrThrow("content_ciphertext")),
            cursor.getString(cursor.getColumnIndexOrThrow("plain_text_ciphertext")),
            cursor.getLong(cursor.getColumnIndexOrThrow("word_count")),
            cursor.getInt(cursor.getColumnIndexOrThrow("is_pinned")) == 1,
            cursor.getLong(cursor.getColumnIndexOrThrow("revision")),
            cursor.getString(cursor.getColumnIndexOrThrow("created_at")),
            cursor.getString(cursor.getColumnIndexOrThrow("updated_at")),
            cursor.getString(cursor.getColumnIndexOrThrow("sync_state"))
        );
    }

    private static OutboxMutation readMutation(final Cursor cursor) {
        // expected_revision is checked with isNull before getLong, which would otherwise return 0
        // for NULL and lose the create marker.
        int expectedRevisionIndex = cursor.getColumnIndexOrThrow("expected_revision");
        return new OutboxMutation(
            cursor.getString(cursor.getColumnIndexOrThrow("mutation_id")),
            cursor.getString(cursor.getColumnIndexOrThrow("note_id")),
            cursor.getString(cursor.getColumnIndexOrThrow("operation")),
            cursor.getString(cursor.getColumnIndexOrThrow("title_ciphertext")),
            cursor.getString(cursor.getColumnIndexOrThrow("content_ciphertext")),
            cursor.getString(cursor.getColumnIndexOrThrow("plain_text_ciphertext")),
            cursor.getLong(cursor.getColumnIndexOrThrow("word_count")),
            cursor.isNull(expectedRevisionIndex) ? null : cursor.getLong(expectedRevisionIndex),
            cursor.getString(cursor.getColumnIndexOrThrow("created_at"))
        );
    }

    private static JSObject noteToJs(final LocalNote note) {
        return new JSObject()
            .put("id", note.id)
            .put("title", note.title)
            .put("content", note.content == null ? JSONObject.NULL : note.content)
            .put("plainText", note.plainText)
            .put("wordCount", note.wordCount)
            .put("isPinned", note.isPinned ? 1 : 0)
            .put("revision", note.revision)
            .put("createdAt", note.createdAt)
            .put("updatedAt", note.updatedAt)
            .put("syncState", note.syncState);
    }

    private static JSObject mutationToJs(final OutboxMutation mutation) {
        return new JSObject()
            .put("operation", mutation.operation)
            .put("mutationId", mutation.mutationId)
            .put("noteId", mutation.noteId)
            .put("title", mutation.title)
            .put("content", mutation.content)
            .put("plainText", mutation.plainText)
            .put("wordCount", mutation.wordCount)
            .put(
                "expectedRevision",
                mutation.expectedRevision == null ? JSONObject.NULL : mutation.expectedRevision
            )
            .put("createdAt", mutation.createdAt);
    }

    private static void assertAccountCapacity(
        final SQLiteDatabase db,
        final String accountId
    ) throws ValidationException {
        // Counts and sums include the rows written earlier in the caller's transaction, so a
        // breach throws before setTransactionSuccessful and everything is rolled back.
        long noteCount = scalarLong(
            db,
            "SELECT COUNT(*) FROM notes WHERE account_id = ?",
            accountId
        );
        if (noteCount > MAX_NOTES_PER_ACCOUNT) {
            throw new ValidationException("local note count exceeds the per-account limit.");
        }
        // CAST AS BLOB makes length count bytes rather than characters; NULL content counts as an
        // empty string and adds zero.
        long noteBytes = scalarLong(
            db,
            "SELECT COALESCE(SUM(length(CAST(title_ciphertext AS BLOB)) + " +
                "length(CAST(COALESCE(content_ciphertext, '') AS BLOB)) + " +
                "length(CAST(plain_text_ciphertext AS BLOB))), 0) FROM notes WHERE account_id = ?",
            accountId
        );
        if (noteBytes > MAX_ACCOUNT_NOTE_BYTES) {
            throw new ValidationException("local note ciphertext exceeds the per-account limit.");
        }
        long outboxBytes = scalarLong(
            db,
            "SELECT COALESCE(SUM(length(CAST(title_ciphertext AS BLOB)) + " +
                "length(CAST(content_ciphertext AS BLOB)) + " +
                "length(CAST(plain_text_ciphertext AS BLOB))), 0) FROM outbox WHERE account_id = ?",
            accountId
        );
        if (outboxBytes > MAX_ACCOUNT_OUTBOX_BYTES) {
            throw new ValidationException("local outbox ciphertext exceeds the per-account limit.");
        }
    }

    private static long scalarLong(
        final SQLiteDatabase db,
        final String sql,
        final String accountId
    ) {
        // Each capacity query is an aggregate that yields exactly one row, so a missing row is
        // treated as a database failure.
        try (Cursor cursor = db.rawQuery(sql, new String[] { accountId })) {
            if (!cursor.moveToFirst()) {
                throw new SQLiteException("capacity query returned no row");
            }
            return cursor.getLong(0);
        }
    }

    private static String requireUuid(
        final JSONObject value,
        final String field
    ) throws ValidationException, JSONException {
        String id = requireString(value, field);
        // The pattern is anchored, so the whole string must be the UUID with no surrounding
        // whitespace.
        if (!UUID_V4_PATTERN.matcher(id).matches()) {
            throw new ValidationException(field + " must be a lowercase UUID v4.");
        }
        return id;
    }

    private static String requireNoteId(
        final JSONObject value,
        final String field
    ) throws ValidationException, JSONException {
        return validateNoteId(requireString(value, field), field);
    }

    private static String validateNoteId(
        final String id,
        final String field
    ) throws ValidationException {
        // Length is counted in UTF-16 chars, not bytes, and must be 1 to 128; any ISO control
        // character such as a newline or tab is rejected.
        if (id.isEmpty() || id.length() > MAX_NOTE_ID_LENGTH) {
            throw new ValidationException(
                field + " must contain between 1 and " + MAX_NOTE_ID_LENGTH + " characters."
            );
        }
        for (int index = 0; index < id.length(); index += 1) {
            if (Character.isISOControl(id.charAt(index))) {
                throw new ValidationException(field + " must not contain control characters.");
            }
        }
        return id;
    }

    private static String requireString(
        final JSONObject value,
        final String field
    ) throws ValidationException, JSONException {
        // JSONObject.get throws JSONException for a missing key; JSON null, numbers and empty
        // strings fail the check below.
        Object raw = value.get(field);
        if (!(raw instanceof String) || ((String) raw).isEmpty()) {
            throw new ValidationException(field + " must be a non-empty string.");
        }
        return (String) raw;
    }

    private static JSONObject requireObject(
        final JSONObject value,
        final String field
    ) throws ValidationException, JSONException {
        Object raw = value.get(field);
        if (!(raw instanceof JSONObject)) {
            throw new ValidationException(field + " must be an object.");
        }
        return (JSONObject) raw;
    }

    private static JSONArray requireArray(
        final JSONObject value,
        final String field
    ) throws ValidationException, JSONException {
        Object raw = value.get(field);
        if (!(raw instanceof JSONArray)) {
            throw new ValidationException(field + " must be an array.");
        }
        return (JSONArray) raw;
    }

    private static boolean requirePinnedFlag(
        final JSONObject value,
        final String field
    ) throws ValidationException, JSONException {
        // Accepts only the numbers 0 and 1; 1.0 passes because it equals its long value.
        return requireInteger(value, field, 0, 1) == 1;
    }

    private static long requireInteger(
        final JSONObject value,
        final String field,
        final long minimum,
        final long maximum
    ) throws ValidationException, JSONException {
        Object raw = value.get(field);
        if (!(raw instanceof Number)) {
            throw new ValidationException(field + " must be an integer.");
        }
        // Comparing the double with the long rejects fractions: 2.0 gives 2, while 2.5 truncates
        // to 2 and fails; NaN and infinities fail the isFinite check.
        double number = ((Number) raw).doubleValue();
        long integer = ((Number) raw).longValue();
        if (!Double.isFinite(number) || number != integer || integer < minimum || integer > maximum) {
            throw new ValidationException(
                field + " must be an integer between " + minimum + " and " + maximum + "."
            );
        }
        return integer;
    }

    private static Long requireNullableInteger(
        final JSONObject value,
        final String field,
        final long minimum,
        final long maximum
    ) throws ValidationException, JSONException {
        // isNull is true for both JSON null and an absent key, so field presence has to be checked
        // elsewhere, as assertExactKeys does for mutations.
        if (value.isNull(field)) {
            return null;
        }
        return requireInteger(value, field, minimum, maximum);
    }

    private static String requireSyncState(
        final JSONObject value,
        final String field
    ) throws ValidationException, JSONException {
        String syncState = requireString(value, field);
        if (
            !SYNC_LOCAL_ONLY.equals(syncState) &&
            !SYNC_PENDING.equals(syncState) &&
            !SYNC_SYNCED.equals(syncState) &&
            !SYNC_CONFLICT.equals(syncState)
        ) {
            throw new ValidationException(
                "syncState must be local_only, pending, synced, or conflict."
            );
        }
        return syncState;
    }

    private static String requireTimestamp(
        final JSONObject value,
        final String field
    ) throws ValidationException, JSONException {
        // The caller's text is returned unchanged, not normalized, so stored timestamps keep
        // whatever fraction digits they arrived with.
        String timestamp = requireString(value, field);
        parseTimestampMillis(timestamp, field);
        return timestamp;
    }

    private static long parseTimestampMillis(
        final String timestamp,
        final String field
    ) throws ValidationException {
        Matcher matcher = UTC_TIMESTAMP_PATTERN.matcher(timestamp);
        if (!matcher.matches()) {
            throw new ValidationException(field + " must be an ISO-8601 UTC timestamp.");
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        // clear() resets every field before the set, and non-lenient mode makes getTimeInMillis
        // throw for month 13, hour 24, second 60 or a day past the month's end.
        calendar.clear();
        calendar.setLenient(false);
        try {
            calendar.set(
                Integer.parseInt(matcher.group(1)),
                Integer.parseInt(matcher.group(2)) - 1,
                Integer.parseInt(matcher.group(3)),
                Integer.parseInt(matcher.group(4)),
                Integer.parseInt(matcher.group(5)),
                Integer.parseInt(matcher.group(6))
            );
            String fraction = matcher.group(7);
            if (fraction != null) {
                // The fraction is padded and cut to milliseconds: ".5" becomes 500, ".123456"
                // becomes 123, and digits past the third are dropped.
                String millisecondDigits = (fraction + "000").substring(0, 3);
                calendar.set(Calendar.MILLISECOND, Integer.parseInt(millisecondDigits));
            }
            return calendar.getTimeInMillis();
        } catch (final IllegalArgumentException error) {
            throw new ValidationException(field + " must be a valid UTC timestamp.");
        }
    }

    private static String formatUtcTimestamp(final long timestampMillis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.setTimeInMillis(timestampMillis);
        // Always emits four year digits and three millisecond digits in UTC, which
        // parseTimestampMillis accepts again.
        return String.format(
            Locale.US,
            "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            calendar.get(Calendar.SECOND),
            calendar.get(Calendar.MILLISECOND)
        );
    }

    private static String requireCiphertext(
        final JSONObject value,
        final String field,
        final int byteLimit
    ) throws ValidationException, JSONException {
        String ciphertext = requireString(value, field);
        validateCiphertext(ciphertext, field, byteLimit);
        return ciphertext;
    }

    private static String requireNullableCiphertext(
        final JSONObject value,
        final String field,
        final int byteLimit
    ) throws ValidationException, JSONException {
        if (value.isNull(field)) {
            return null;
        }
        return requireCiphertext(value, field, byteLimit);
    }

    private static void validateCiphertext(
        final String value,
        final String field,
        final int byteLimit
    ) throws ValidationException {
        // The byte limit is checked before splitting or decoding, so an oversized string is
        // rejected without further work.
        if (utf8Bytes(value) > byteLimit) {
            throw new ValidationException(field + " ciphertext exceeds its byte limit.");
        }
        // The -1 limit keeps trailing empty parts, so "mv1:abcd:" yields three parts with an empty
        // last one, which isCanonicalBase64 rejects.
        String[] parts = value.split(":", -1);
        if (
            parts.length != 3 ||
            !"mv1".equals(parts[0]) ||
            !isCanonicalBase64(parts[1]) ||
            !isCanonicalBase64(parts[2])
        ) {
            throw new ValidationException(field + " must be a canonical mv1 ciphertext.");
        }
        try {
            byte[] iv = Base64.decode(parts[1], Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(parts[2], Base64.NO_WRAP);
            // The first part must decode to exactly 12 bytes and the second to at least 16 bytes.
            if (iv.length != 12 || encrypted.length < 16) {
                throw new ValidationException(field + " must be a valid mv1 ciphertext.");
            }
        } catch (final IllegalArgumentException error) {
            throw new ValidationException(field + " must be valid Base64 ciphertext.");
        }
    }

    private static boolean isCanonicalBase64(final String value) {
        // The empty string matches BASE64_PATTERN, so it is rejected explicitly here.
        if (value.isEmpty() || !BASE64_PATTERN.matcher(value).matches()) {
            return false;
        }
        try {
            byte[] decoded = Base64.decode(value, Base64.NO_WRAP);
            // Re-encoding rejects non-canonical input whose unused padding bits are set: "QR=="
            // decodes to one byte that encodes back as "QQ==", so it fails.
            return Base64.encodeToString(decoded, Base64.NO_WRAP).equals(value);
        } catch (final IllegalArgumentException error) {
            return false;
        }
    }

    private static void assertEncryptedFieldSize(
        final String title,
        final String content,
        final String plainText
    ) throws ValidationException {
        // The sum is taken in long, and null content adds zero.
        long combinedEncryptedFieldBytes = utf8Bytes(title) +
            (content == null ? 0L : utf8Bytes(content)) +
            utf8Bytes(plainText);
        if (combinedEncryptedFieldBytes > MAX_ENCRYPTED_FIELDS_BYTES) {
            throw new ValidationException(
                "combined note ciphertext exceeds the local row safety limit."
            );
        }
    }

    private static int utf8Bytes(final String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    private static void assertExactKeys(
        final JSONObject value,
        final Set<String> allowed,
        final Set<String> required,
        final String label
    ) throws ValidationException {
        // Unknown keys are reported before missing ones, so a payload with both problems names the
        // unsupported field.
        Iterator<String> iterator = value.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!allowed.contains(key)) {
                throw new ValidationException(label + " contains unsupported field " + key + ".");
            }
        }
        for (String key : required) {
            if (!value.has(key)) {
                throw new ValidationException(label + " is missing required field " + key + ".");
            }
        }
    }

    private static Set<String> keys(final String... values) {
        // The sets are read-only, so the static key lists cannot be changed at run time.
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
    }

    private interface DatabaseTask {
        /**
         * A task may throw any exception; executeDatabaseTask decides from its type whether the
         * call is rejected as invalid input or as a database failure.
         */
        JSObject run(SQLiteDatabase db) throws Exception;
    }

    private static final class ValidationException extends Exception {
        /**
         * Along with JSONException, the only exception whose message is passed straight to
         * JavaScript under INVALID_ARGUMENT.
         */
        ValidationException(final String message) {
            super(message);
        }
    }

    /**
     * Chooses which syncState, revision and content rules parseNote applies: server listings,
     * local saves, or server completions.
     */
    private enum NoteInputMode {
        UPSERT,
        SAVE,
        COMPLETE,
    }

    private static final class LocalNotesDatabase extends SQLiteOpenHelper {
        LocalNotesDatabase(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onConfigure(final SQLiteDatabase db) {
            // onConfigure runs on every open, before onCreate; foreign keys must be on there for
            // the outbox ON DELETE CASCADE to act, and secure_delete makes SQLite overwrite
            // deleted content.
            super.onConfigure(db);
            db.setForeignKeyConstraintsEnabled(true);
            DatabaseUtils.longForQuery(db, "PRAGMA secure_delete=ON", null);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // notes is keyed by account and note ID without a rowid; content may be NULL, while
            // the CHECK constraints repeat the validation ranges for word count, pin flag,
            // revision and sync state.
            db.execSQL(
                "CREATE TABLE notes (" +
                "account_id TEXT NOT NULL, " +
                "note_id TEXT NOT NULL, " +
                "title_ciphertext TEXT NOT NULL, " +
                "content_ciphertext TEXT, " +
                "plain_text_ciphertext TEXT NOT NULL, " +
                "word_count INTEGER NOT NULL CHECK (word_count >= 0), " +
                "is_pinned INTEGER NOT NULL CHECK (is_pinned IN (0, 1)), " +
                "revision INTEGER NOT NULL CHECK (revision >= 0), " +
                "created_at TEXT NOT NULL, " +
                "updated_at TEXT NOT NULL, " +
                "sync_state TEXT NOT NULL CHECK (sync_state IN ('local_only', 'pending', 'synced', 'conflict')), " +
                "PRIMARY KEY (account_id, note_id)" +
                ") WITHOUT ROWID"
            );
            // Index columns follow the list ordering by account, pin flag, updated_at and note_id.
            db.execSQL(
                "CREATE INDEX notes_account_order " +
                "ON notes (account_id, is_pinned DESC, updated_at DESC, note_id DESC)"
            );
            // Each outbox row references its note row and is deleted with it; queue_order is
            // unique per account, and the final CHECK ties create to a NULL expected_revision and
            // update to a value of at least 1.
            db.execSQL(
                "CREATE TABLE outbox (" +
                "account_id TEXT NOT NULL, " +
                "mutation_id TEXT NOT NULL, " +
                "note_id TEXT NOT NULL, " +
                "queue_order INTEGER NOT NULL CHECK (queue_order >= 1), " +
                "operation TEXT NOT NULL CHECK (operation IN ('create', 'update')), " +
                "title_ciphertext TEXT NOT NULL, " +
                "content_ciphertext TEXT NOT NULL, " +
                "plain_text_ciphertext TEXT NOT NULL, " +
                "word_count INTEGER NOT NULL CHECK (word_count >= 0), " +
                "expected_revision INTEGER, " +
                "created_at TEXT NOT NULL, " +
                "PRIMARY KEY (account_id, mutation_id), " +
                "UNIQUE (account_id, queue_order), " +
                "FOREIGN KEY (account_id, note_id) REFERENCES notes(account_id, note_id) ON DELETE CASCADE, " +
                "CHECK (" +
                "(operation = 'create' AND expected_revision IS NULL) OR " +
                "(operation = 'update' AND expected_revision >= 1)" +
                ")" +
                ") WITHOUT ROWID"
            );
            db.execSQL(
                "CREATE INDEX outbox_account_order " +
                "ON outbox (account_id, queue_order ASC)"
            );
            // Serves the per-note lookups in hasOutboxMutation, countOutboxMutations and
            // findMutationsForNote.
            db.execSQL(
                "CREATE INDEX outbox_account_note_order " +
                "ON outbox (account_id, note_id, queue_order ASC)"
            );
        }

        @Override
        public void onUpgrade(
            final SQLiteDatabase db,
            final int oldVersion,
            final int newVersion
        ) {
            // With only version 1 defined, every upgrade or downgrade throws, and the failure
            // reaches JavaScript as LOCAL_NOTES_ERROR.
            throw new SQLiteException(
                "Unsupported LocalNotes database upgrade from " + oldVersion + " to " + newVersion
            );
        }

        @Override
        public void onDowngrade(
            final SQLiteDatabase db,
            final int oldVersion,
            final int newVersion
        ) {
            throw new SQLiteException(
                "Unsupported LocalNotes database downgrade from " + oldVersion + " to " + newVersion
            );
        }
    }

    /**
     * Immutable note value read from or written to a notes row; content is null when no full
     * ciphertext is held, and the with methods return changed copies.
     */
    private static final class LocalNote {
        final String id;
        final String title;
        final String content;
        final String plainText;
        final long wordCount;
        final boolean isPinned;
        final long revision;
        final String createdAt;
        final String updatedAt;
        final String syncState;

        LocalNote(
            final String id,
            final String title,
            final String content,
            final String plainText,
            final long wordCount,
            final boolean isPinned,
            final long revision,
            final String createdAt,
            final String updatedAt,
            final String syncState
        ) {
            this.id = id;
            this.title = title;
            this.content = content;
            this.plainText = plainText;
            this.wordCount = wordCount;
            this.isPinned = isPinned;
            this.revision = revision;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
            this.syncState = syncState;
        }

        LocalNote withContent(final String nextContent) {
            return new LocalNote(
                id,
                title,
                nextContent,
                plainText,
                wordCount,
                isPinned,
                revision,
                createdAt,
                updatedAt,
                syncState
            );
        }

        LocalNote withRevision(final long nextRevision) {
            return new LocalNote(
                id,
                title,
                content,
                plainText,
                wordCount,
                isPinned,
                nextRevision,
                createdAt,
                updatedAt,
                syncState
            );
        }

        LocalNote withSyncState(final String nextSyncState) {
            return new LocalNote(
                id,
                title,
                content,
                plainText,
                wordCount,
                isPinned,
                revision,
                createdAt,
                updatedAt,
                nextSyncState
            );
        }
    }

    /**
     * Immutable queued change; expectedRevision is null only for a create, and the with methods
     * return copies used when a mutation is rewritten or re-timed before storage.
     */
    private static final class OutboxMutation {
        final String mutationId;
        final String noteId;
        final String operation;
        final String title;
        final String content;
        final String plainText;
        final long wordCount;
        final Long expectedRevision;
        final String createdAt;

        OutboxMutation(
            final String mutationId,
            final String noteId,
            final String operation,
            final String title,
            final String content,
            final String plainText,
            final long wordCount,
            final Long expectedRevision,
            final String createdAt
        ) {
            this.mutationId = mutationId;
            this.noteId = noteId;
            this.operation = operation;
            this.title = title;
            this.content = content;
            this.plainText = plainText;
            this.wordCount = wordCount;
            this.expectedRevision = expectedRevision;
            this.createdAt = createdAt;
        }

        OutboxMutation withOperationAndExpectedRevision(
            final String nextOperation,
            final long nextExpectedRevision
        ) {
            return new OutboxMutation(
                mutationId,
                noteId,
                nextOperation,
                title,
                content,
                plainText,
                wordCount,
                nextExpectedRevision,
                createdAt
            );
        }

        OutboxMutation withCreatedAt(final String nextCreatedAt) {
            return new OutboxMutation(
                mutationId,
                noteId,
                operation,
                title,
                content,
                plainText,
                wordCount,
                expectedRevision,
                nextCreatedAt
            );
        }
    }

    /**
     * Counters returned by applyUpserts; each input note adds one to exactly one of them.
     */
    private static final class UpsertResult {
        int upsertedCount;
        int skippedPendingCount;
        int skippedStaleCount;
    }
}
