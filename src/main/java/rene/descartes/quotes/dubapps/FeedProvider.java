/*
 * Maps content URIs onto two SQLite tables through a UriMatcher. table() turns a URI into a table
 * name, and query, insert, update and delete run against that table. Every change that touched
 * rows calls notifyChange on the URI, so cursors registered with setNotificationUri reload. The
 * helper opens the database on the first read or write after onCreate.
 */
package rene.descartes.quotes.dubapps;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves FeedContract's tables from an SQLite database. Inserting a channel whose link is
 * already stored gives the stored row.
 */
public class FeedProvider extends ContentProvider {

    /**
     * These are the codes the matcher returns; CHANNEL is a channels URI followed by a numeric id.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL = 2;
    private static final int ITEMS = 3;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ChannelsTable.TABLE, CHANNELS);
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ChannelsTable.TABLE + "/#", CHANNEL);
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ItemsTable.TABLE, ITEMS);
    }

    private SQLiteOpenHelper helper;

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // The database file is feeds.db at schema version 1. onCreate builds both tables the
            // first time the file is opened.
            super(context, "feeds.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE constraint on link backs insert()'s lookup: a second row with the same
            // link would make insertOrThrow throw.
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " link TEXT UNIQUE NOT NULL, last_update TEXT)");
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " channel_id INTEGER NOT NULL, title TEXT, summary TEXT, description TEXT,"
                    + " content TEXT, link TEXT, media_link TEXT, pubdate TEXT, _data TEXT, thumb TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    /**
     * Both the channels list URI and the single-row channel URI map to the channels table. Any
     * other URI throws IllegalArgumentException, so every operation fails the same way on an
     * unknown URI.
     */
    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            case CHANNEL:
                return FeedContract.ChannelsTable.TABLE;
            case ITEMS:
                return FeedContract.ItemsTable.TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // For channels/5, the caller's selection and arguments are replaced by "_id=?" with "5",
        // so only that row comes back.
        if (MATCHER.match(uri) == CHANNEL) {
            selection = "_id=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = table(uri);
        // This applies only to the channels list URI. A link that is already stored returns its
        // existing row URI without inserting or notifying, so adding the same feed twice gives the
        // same id.
        if (MATCHER.match(uri) == CHANNELS) {
            try (Cursor cursor = db.query(table, new String[]{"_id"}, "link=?",
                    new String[]{values.getAsString("link")}, null, null, null)) {
                if (cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(uri, cursor.getLong(0));
                }
            }
        }
        // insertOrThrow raises SQLException instead of returning -1, so a failed insert never
        // yields a URI ending in -1.
        long id = db.insertOrThrow(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // For example, channels/5 gives
        // vnd.android.cursor.item/vnd.rene.descartes.quotes.dubapps.feeds.channels, while the
        // items URI gives a dir type.
        return "vnd.android.cursor." + (MATCHER.match(uri) == CHANNEL ? "item" : "dir")
                + "/vnd." + FeedContract.AUTHORITY + "." + table(uri);
    }
}
