/*
 * Keeps the app's on-device state in one SQLite database: per-story read counts, cached story
 * messages, liked and bookmarked story ids, full copies of liked and bookmarked stories, category
 * names with image URLs, and quiz questions. Every method opens the database through the helper's
 * getReadableDatabase or getWritableDatabase and runs its own raw SQL or ContentValues insert.
 * None of the tables has a unique constraint apart from the cache metadata key, so existence
 * checks, delete-then-insert steps and whole-table clears are what keep rows from piling up.
 * Changes to likes or bookmarks first clear the matching stored-story table, and several methods
 * first check sqlite_master through isTableExists before they touch a table.
 */
package in.lordaza.blushedd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import in.lordaza.blushedd.models.Category;
import in.lordaza.blushedd.models.Message;
import in.lordaza.blushedd.models.Question;
import in.lordaza.blushedd.models.Story;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Readers below fetch columns by position, as in getInt(1). Their indexes follow the column order
 * in the CREATE TABLE statements in onCreate, so adding or reordering a column there means
 * updating every matching getString or getInt index.
 */
public class LocalDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "LocalDB.db";
    private static final String STORY_HISTORY_TABLE = "StoryHistory";
    private static final String LIKES_TABLE = "Likes";
    private static final String BOOKMARKS_TABLE = "Bookmarks";
    private static final String CATEGORIES_TABLE = "Categories";
    private static final String BOOKMARK_STORIES = "BookmarkStories";
    private static final String LIKED_STORIES = "LikedStories";
    private static final String STORY_CACHE_METADATA_TABLE = "StoryCacheMetaData";
    private static final String STORY_CACHE_TABLE = "StoryCache";
    private static final String QUESTIONS_TABLE = "Questions";
    private static final String QUIZ_TABLE = "Quiz";

    public LocalDBHelper(Context context) {
        // Schema version 3; raising it makes SQLiteOpenHelper call onUpgrade on the next open, and
        // onUpgrade drops and recreates the tables, so all stored data is lost.
        super(context, DB_NAME, null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // StoryHistory has no key, so one row per story id holds only because updateStoryHistory
        // checks for a row before it inserts.
        sqLiteDatabase.execSQL("CREATE TABLE " + STORY_HISTORY_TABLE + "(id VARCHAR, count INTEGER);");
        // dbId is INTEGER PRIMARY KEY and so aliases the rowid: inserting only storyId makes
        // SQLite assign the next integer, which getStoryDbId then reads back.
        sqLiteDatabase.execSQL("CREATE TABLE " + STORY_CACHE_METADATA_TABLE + "(storyId VARCHAR, dbId INTEGER PRIMARY KEY);");
        // Each cached message row carries the integer dbId of its story in id, not the story's
        // string id; meanings is stored as an empty string when absent.
        sqLiteDatabase.execSQL("CREATE TABLE " + STORY_CACHE_TABLE + "(id INTEGER, msgType VARCHAR, content VARCHAR, contentType VARCHAR, meanings TEXT);");
        sqLiteDatabase.execSQL("CREATE TABLE " + LIKES_TABLE + "(id VARCHAR);");
        sqLiteDatabase.execSQL("CREATE TABLE " + BOOKMARKS_TABLE + "(id VARCHAR);");
        sqLiteDatabase.execSQL("CREATE TABLE " + CATEGORIES_TABLE + "(id VARCHAR,imageURL VARCHAR)");
        // LikedStories and BookmarkStories share one 13-column layout; a story takes one row per
        // category and ad-location pair, and the readers group those rows by id again.
        sqLiteDatabase.execSQL("CREATE TABLE " + LIKED_STORIES + "(id VARCHAR,SENDER_NAME VARCHAR,RECEIVER_NAME VARCHAR,STORY_NAME VARCHAR,DESCRIPTION VARCHAR,IMAGE_URL VARCHAR,LANGUAGE VARCHAR,STORY_CATEGORIES VARCHAR,UPLOAD_DATE VARCHAR,MESSAGE_COUNT INTEGER,VIEWS INTEGER,MINIMUM_SUPPORTED_VERSION VARCHAR,ADS_LOCATION INTEGER)");
        sqLiteDatabase.execSQL("CREATE TABLE " + BOOKMARK_STORIES + "(id VARCHAR,SENDER_NAME VARCHAR,RECEIVER_NAME VARCHAR,STORY_NAME VARCHAR,DESCRIPTION VARCHAR,IMAGE_URL VARCHAR,LANGUAGE VARCHAR,STORY_CATEGORIES VARCHAR,UPLOAD_DATE VARCHAR,MESSAGE_COUNT INTEGER,VIEWS INTEGER,MINIMUM_SUPPORTED_VERSION VARCHAR,ADS_LOCATION INTEGER)");
        // ErrorDB is named by literal here and in onUpgrade rather than through a constant.
        sqLiteDatabase.execSQL("CREATE TABLE ErrorDB(name VARCHAR,message VARCHAR)");
        // Questions is the only table whose reader, getQuestion, looks columns up by name, so its
        // column order can change without touching the reader.
        sqLiteDatabase.execSQL("CREATE TABLE " + QUESTIONS_TABLE + " (QUIZ_ID VARCHAR, QUESTION_ID VARCHAR, QUESTION_TITLE VARCHAR, OPTIONS VARCHAR, CORRECT_OPTION VARCHAR, ANSWERED INTEGER, CHOSEN_OPTION INTEGER, HALF_MARKS_GIVEN INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // Old and new version numbers are ignored: every upgrade drops all tables and rebuilds
        // them through onCreate.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + STORY_HISTORY_TABLE + ";");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + LIKES_TABLE + ";");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + BOOKMARKS_TABLE + ";");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + STORY_CACHE_METADATA_TABLE + ";");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + STORY_CACHE_TABLE + ";");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + CATEGORIES_TABLE);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + LIKED_STORIES);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + BOOKMARK_STORIES);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ErrorDB");
        // ReadStories is dropped here but not created by onCreate.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ReadStories");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + QUESTIONS_TABLE + ";");
        onCreate(sqLiteDatabase);
    }


    /**
     * Returns the integer key for a story id, creating the metadata row on first use. Example: the
     * first call for "s1" finds no row, inserts one, SQLite assigns dbId 1, and the recursive call
     * finds that row and returns 1; later calls return 1 directly.
     */
    private int getStoryDbId(String storyId) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * from " + STORY_CACHE_METADATA_TABLE + " where storyId=?", new String[]{storyId});
        if (cursor.getCount() == 0) {
            cursor.close();
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("storyId", storyId);
            sqLiteDatabase.insert(STORY_CACHE_METADATA_TABLE, null, contentValues);
            // The recursion ends because the row just inserted makes the next query's count
            // nonzero.
            return getStoryDbId(storyId);
        } else {
            cursor.moveToFirst();
            // Index 1 is dbId, the second column of StoryCacheMetaData.
            int dbId = cursor.getInt(1);
            cursor.close();
            return dbId;
        }
    }


    /**
     * Appends one StoryCache row per message under the story's dbId; rows already cached for that
     * story are not removed first.
     */
    public void cacheStoryMessages(String storyId, List<Message> messageList) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        // The key is fetched, and if needed created, before the transaction starts, so the
        // metadata insert is committed on its own.
        int dbId = getStoryDbId(storyId);
        // Wrapping the inserts in a single transaction lets the whole list commit in one step
        // rather than once per row.
        sqLiteDatabase.beginTransaction();
        for (Message message : messageList) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", dbId);
            contentValues.put("msgType", message.getMESSAGE_TYPE());
            contentValues.put("content", message.getCONTENT());
            contentValues.put("contentType", message.getCONTENT_TYPE());
            // A null WORD_MEANINGS is stored as an empty string, so the column is never NULL for
            // rows written here.
            if (message.getWORD_MEANINGS() != null)
                contentValues.put("meanings", message.getWORD_MEANINGS());
            else
                contentValues.put("meanings", "");
            sqLiteDatabase.insert(STORY_CACHE_TABLE, null, contentValues);
        }
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
    }

    /**
     * Reading the cache also creates a metadata row for an unknown story, because getStoryDbId
     * inserts when it finds none.
     */
    public List<Message> getCachedStoryMessages(String storyId) {
        // The dbId is passed as text; since id has INTEGER affinity, SQLite converts the text
        // before comparing, so "1" matches stored 1.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * from " + STORY_CACHE_TABLE + " where id=?", new String[]{getStoryDbId(storyId) + ""});
        if (cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<>();
        } else {
            List<Message> messageList = new ArrayList<>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Maps columns to the Message constructor as msgType, content, contentType, then
                // the dbId from column 0, then meanings; msgType is read with getInt from a
                // VARCHAR column.
                messageList.add(new Message(cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getInt(0), cursor.getString(4)));
                cursor.moveToNext();
            }
            cursor.close();
            return messageList;
        }
    }

    /**
     * Returns the saved count for one story, or 0 for a null id or a story with no row; only the
     * first matching row is read.
     */
    public int getStoryHistory(String storyId) {
        if (storyId == null) {
            return 0;
        }
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * from " + STORY_HISTORY_TABLE + " where id=?", new String[]{storyId});
        if (cursor.getCount() == 0) {
            cursor.close();
            return 0;
        } else {
            cursor.moveToFirst();
            int storyCount = cursor.getInt(1);
            cursor.close();
            return storyCount;
        }
    }

    /**
     * Upsert by hand: storyHistoryExists decides between updating every row with that id and
     * inserting a new one, which keeps at most one row per id.
     */
    public void updateStoryHistory(String storyId, int count) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", storyId);
        contentValues.put("count", count);
        if (storyHistoryExists(storyId)) {
            sqLiteDatabase.update(STORY_HISTORY_TABLE, contentValues, "id=?", new String[]{storyId});
        } else {
            sqLiteDatabase.insert(STORY_HISTORY_TABLE, null, contentValues);
        }
    }

    /**
     * Only the row count matters here; the selected column is never read.
     */
    private boolean storyHistoryExists(String storyId) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT count from " + STORY_HISTORY_TABLE + " where id=?", new String[]{storyId});
        boolean storyHistoryExists = cursor.getCount() != 0;
        cursor.close();
        return storyHistoryExists;
    }


    /**
     * Builds an id-to-count map of every story in StoryHistory and leaves out rows whose count is
     * 0, so a story reset to 0 looks the same as one never read.
     */
    public Map<String, Integer> getStoryHistory() {
        Map<String, Integer> storyHistory = new HashMap<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * from " + STORY_HISTORY_TABLE, null);
        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty map comes back; the other list readers rely on this too.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (cursor.getInt(1) != 0) {
                storyHistory.put(cursor.getString(0), cursor.getInt(1));
            }
            cursor.moveToNext();
        }
        cursor.close();
        return storyHistory;
    }

    /**
     * Replaces the whole history with the map's entries; the delete and the inserts run without a
     * transaction, so a failure partway leaves a partial table.
     */
    public void discardAndSaveStoryHistory(Map<String, Integer> storyHistory) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.execSQL("DELETE FROM " + STORY_HISTORY_TABLE + ";");
        for (Map.Entry<String, Integer> history : storyHistory.entrySet()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", history.getKey());
            contentValues.put("count", history.getValue());
            sqLiteDatabase.insert(STORY_HISTORY_TABLE, null, contentValues);
        }
    }


    /**
     * Replaces all categories, pairing names and image URLs by position; imageLocations must hold
     * at least as many entries as categoryNames.
     */
    public void addAllCategories(List<String> categoryNames, List<Category> imageLocations) {
        if (isTableExists(CATEGORIES_TABLE)) {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            sqLiteDatabase.execSQL("DELETE FROM " + CATEGORIES_TABLE);
            // One ContentValues is reused across iterations; each put overwrites the id and
            // imageURL keys, so every insert carries only the current pair.
            ContentValues contentValues = new ContentValues();
            for (int i = 0; i < categoryNames.size(); i++) {
                contentValues.put("id", categoryNames.get(i));
                contentValues.put("imageURL", imageLocations.get(i).getIMAGE_URL());
                sqLiteDatabase.insert(CATEGORIES_TABLE, null, contentValues);
            }
        }
    }


    /**
     * Clearing every stored liked story comes before the id insert; no duplicate check is made, so
     * liking an id twice stores two rows.
     */
    public void addToLikes(String storyId) {
        ContentValues contentValues = new ContentValues();
        deleteAllLikedStories();
        contentValues.put("id", storyId);
        getWritableDatabase().insert(LIKES_TABLE, null, contentValues);
    }

    public void removeFromLikes(String storyId) {
        deleteAllLikedStories();
        // Deletes every row with that id, which also clears duplicates added by repeated
        // addToLikes calls.
        getWritableDatabase().delete(LIKES_TABLE, "id=?", new String[]{storyId});
    }

    public boolean isLiked(String storyId) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * from " + LIKES_TABLE + " where id=?", new String[]{storyId});
        if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        } else {
            cursor.close();
            return true;
        }
    }

    /**
     * Replaces the whole Likes table with the given ids, after also emptying LikedStories.
     */
    public void discardAndSaveLikes(List<String> likes) {
        deleteAllLikedStories();
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.execSQL("DELETE FROM " + LIKES_TABLE + ";");
        for (String like : likes) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", like);
            sqLiteDatabase.insert(LIKES_TABLE, null, contentValues);
        }
    }

    /**
     * Stores one row per category and ad location pair. Example: categories [A, B] with ad
     * locations [3, 7] insert four rows, (A,3), (A,7), (B,3) and (B,7); with no categories no row
     * is written at all.
     */
    public void addToLikedStories(String storyID, Story story) {
        if (isTableExists(LIKED_STORIES)) {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            if (story.getADS_LOCATION() != null) {
                for (String category : story.getSTORY_CATEGORIES()) {
                    for (int adsLocation : story.getADS_LOCATION()) {
                        ContentValues contentValues = new ContentValues();
                        Date date = story.getUPLOAD_DATE();
                        // Upload date is stored as "yyyy-MM-dd HH:mm" text, so seconds are dropped
                        // and getLikedStories parses back with the same pattern.
                        String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(date);
                        contentValues.put("id", storyID);
                        contentValues.put("SENDER_NAME", story.getSENDER_NAME());
                        contentValues.put("RECEIVER_NAME", story.getRECEIVER_NAME());
                        contentValues.put("STORY_NAME", story.getSTORY_NAME());
                        contentValues.put("DESCRIPTION", story.getDESCRIPTION());
                        contentValues.put("IMAGE_URL", story.getIMAGE_URL());
                        contentValues.put("LANGUAGE", story.getLANGUAGE());
                        contentValues.put("STORY_CATEGORIES", category);
                        contentValues.put("UPLOAD_DATE", dateString);
                        contentValues.put("MESSAGE_COUNT", story.getMESSAGE_COUNT());
                        contentValues.put("VIEWS", story.getVIEWS());
                        contentValues.put("MINIMUM_SUPPORTED_VERSION", story.getMINIMUM_SUPPORTED_VERSION());
                        contentValues.put("ADS_LOCATION", adsLocation);
                        sqLiteDatabase.insert(LIKED_STORIES, null, contentValues);
                    }
                }
            } else {
                for (String category : story.getSTORY_CATEGORIES()) {
                    ContentValues contentValues = new ContentValues();
                    Date date = story.getUPLOAD_DATE();
                    String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(date);
                    contentValues.put("id", storyID);
                    contentValues.put("SENDER_NAME", story.getSENDER_NAME());
                    contentValues.put("RECEIVER_NAME", story.getRECEIVER_NAME());
                    contentValues.put("STORY_NAME", story.getSTORY_NAME());
                    contentValues.put("DESCRIPTION", story.getDESCRIPTION());
                    contentValues.put("IMAGE_URL", story.getIMAGE_URL());
                    contentValues.put("LANGUAGE", story.getLANGUAGE());
                    contentValues.put("STORY_CATEGORIES", category);
                    contentValues.put("UPLOAD_DATE", dateString);
                    contentValues.put("MESSAGE_COUNT", story.getMESSAGE_COUNT());
                    contentValues.put("VIEWS", story.getVIEWS());
                    contentValues.put("MINIMUM_SUPPORTED_VERSION", story.getMINIMUM_SUPPORTED_VERSION());
                    sqLiteDatabase.insert(LIKED_STORIES, null, contentValues);
                }
            }
        }
    }

    /**
     * Rebuilds one Story per distinct id, gathering categories and ad locations from all of that
     * id's rows. Tracing the four-row example from addToLikedStories gives categories [A, A, B, B]
     * and ad locations [3, 7, 3, 7].
     */
    public ArrayList<Story> getLikedStories() {
        ArrayList<Story> stories = new ArrayList<>();
        if (isTableExists(LIKED_STORIES)) {
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            Cursor idCursor = sqLiteDatabase.rawQuery("SELECT DISTINCT id FROM " + LIKED_STORIES, null);
            idCursor.moveToFirst();
            while (!idCursor.isAfterLast()) {
                Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + LIKED_STORIES + " WHERE id=?", new String[]{idCursor.getString(0)});
                cursor.moveToFirst();
                ArrayList<String> storyCategories = new ArrayList<>();
                ArrayList<Integer> adsLocations = new ArrayList<>();
                while (!cursor.isAfterLast()) {
                    storyCategories.add(cursor.getString(7));
                    try {
                        // A story saved without ad locations has NULL here and gets none back.
                        if (!cursor.isNull(12)) adsLocations.add(cursor.getInt(12));
                    } catch (Exception ignored) {
                    }
                    cursor.moveToNext();
                }
                // Rewinds to the first row because the scalar fields are the same on every row of
                // the id and are read from that one.
                cursor.moveToFirst();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
                Date uploadDate = null;
                try {
                    uploadDate = format.parse(cursor.getString(8));
                } catch (Exception e) {
                    Log.d("ABC", e.getMessage());
                }
                // Constructor argument order differs from column order: sender, receiver and story
                // name come first, then categories, then description, image URL and language, then
                // date, counts, version and ad locations.
                Story story = new Story(cursor.getString(1), cursor.getString(2), cursor.getString(3), storyCategories, cursor.getString(4), cursor.getString(5), cursor.getString(6), uploadDate, cursor.getInt(9), cursor.getInt(10), cursor.getString(11), adsLocations);
                cursor.close();
                stories.add(story);
                idCursor.moveToNext();
            }
            idCursor.close();
        }
        return stories;
    }

    /**
     * Empties LikedStories when the table exists; the Likes id list is left as it is.
     */
    public void deleteAllLikedStories() {
        if (isTableExists(LIKED_STORIES)) {
            getWritableDatabase().execSQL("DELETE FROM " + LIKED_STORIES);
        }
    }


    /**
     * Mirrors addToLikes: it empties BookmarkStories, inserts the id without a duplicate check,
     * then strips the fixed placeholder ids.
     */
    public void addToBookmarks(String storyId) {
        ContentValues contentValues = new ContentValues();
        deleteAllBookmarkStories();
        contentValues.put("id", storyId);
        getWritableDatabase().insert(BOOKMARKS_TABLE, null, contentValues);
        deleteDummyBookmarks();
    }

    /**
     * Does nothing, not even the delete of the id, unless the BookmarkStories table exists.
     */
    public void removeFromBookmarks(String storyId) {
        if (isTableExists(BOOKMARK_STORIES)) {
            deleteAllBookmarkStories();
            deleteDummyBookmarks();
            getWritableDatabase().delete(BOOKMARKS_TABLE, "id=?", new String[]{storyId});
        }
    }

    /**
     * Strips placeholder ids first, so they never report as bookmarked.
     */
    public boolean isBookmarked(String storyId) {
        deleteDummyBookmarks();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * from " + BOOKMARKS_TABLE + " where id=?", new String[]{storyId});
        if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        } else {
            cursor.close();
            return true;
        }
    }

    /**
     * Replaces the whole Bookmarks table with the given ids, after emptying BookmarkStories and
     * removing placeholders.
     */
    public void discardAndSaveBookmarks(List<String> bookmarks) {
        deleteAllBookmarkStories();
        deleteDummyBookmarks();
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.execSQL("DELETE FROM " + BOOKMARKS_TABLE + ";");
        for (String bookmark : bookmarks) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", bookmark);
            sqLiteDatabase.insert(BOOKMARKS_TABLE, null, contentValues);
        }
    }

    /**
     * Same row expansion and date format as addToLikedStories, but it writes without checking that
     * BookmarkStories exists.
     */
    public void addToBookmarkStories(String storyID, Story story) {
        deleteDummyBookmarks();
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        if (story.getADS_LOCATION() != null) {
            for (String category : story.getSTORY_CATEGORIES()) {
                for (int adsLocation : story.getADS_LOCATION()) {
                    ContentValues contentValues = new ContentValues();
                    Date date = story.getUPLOAD_DATE();
                    String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(date);
                    contentValues.put("id", storyID);
                    contentValues.put("SENDER_NAME", story.getSENDER_NAME());
                    contentValues.put("RECEIVER_NAME", story.getRECEIVER_NAME());
                    contentValues.put("STORY_NAME", story.getSTORY_NAME());
                    contentValues.put("DESCRIPTION", story.getDESCRIPTION());
                    contentValues.put("IMAGE_URL", story.getIMAGE_URL());
                    contentValues.put("LANGUAGE", story.getLANGUAGE());
                    contentValues.put("STORY_CATEGORIES", category);
                    contentValues.put("UPLOAD_DATE", dateString);
                    contentValues.put("MESSAGE_COUNT", story.getMESSAGE_COUNT());
                    contentValues.put("VIEWS", story.getVIEWS());
                    contentValues.put("MINIMUM_SUPPORTED_VERSION", story.getMINIMUM_SUPPORTED_VERSION());
                    contentValues.put("ADS_LOCATION", adsLocation);
                    sqLiteDatabase.insert(BOOKMARK_STORIES, null, contentValues);
                }
            }
        } else {
            for (String category : story.getSTORY_CATEGORIES()) {
                ContentValues contentValues = new ContentValues();
                Date date = story.getUPLOAD_DATE();
                String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(date);
                contentValues.put("id", storyID);
                contentValues.put("SENDER_NAME", story.getSENDER_NAME());
                contentValues.put("RECEIVER_NAME", story.getRECEIVER_NAME());
                contentValues.put("STORY_NAME", story.getSTORY_NAME());
                contentValues.put("DESCRIPTION", story.getDESCRIPTION());
                contentValues.put("IMAGE_URL", story.getIMAGE_URL());
                contentValues.put("LANGUAGE", story.getLANGUAGE());
                contentValues.put("STORY_CATEGORIES", category);
                contentValues.put("UPLOAD_DATE", dateString);
                contentValues.put("MESSAGE_COUNT", story.getMESSAGE_COUNT());
                contentValues.put("VIEWS", story.getVIEWS());
                contentValues.put("MINIMUM_SUPPORTED_VERSION", story.getMINIMUM_SUPPORTED_VERSION());
                sqLiteDatabase.insert(BOOKMARK_STORIES, null, contentValues);
            }
        }
    }

    /**
     * Same grouping as getLikedStories, over BookmarkStories; it returns an empty list when the
     * table is missing.
     */
    public ArrayList<Story> getBookmarkStories() {
        if (isTableExists(BOOKMARK_STORIES)) {
            deleteDummyBookmarks();
            ArrayList<Story> stories = new ArrayList<>();
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            Cursor idCursor = sqLiteDatabase.rawQuery("SELECT DISTINCT id FROM " + BOOKMARK_STORIES, null);
            idCursor.moveToFirst();
            while (!idCursor.isAfterLast()) {
                Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + BOOKMARK_STORIES + " WHERE id=?", new String[]{idCursor.getString(0)});
                cursor.moveToFirst();
                ArrayList<String> storyCategories = new ArrayList<>();
                ArrayList<Integer> adsLocations = new ArrayList<>();
                while (!cursor.isAfterLast()) {
                    storyCategories.add(cursor.getString(7));
                    try {
                        // A story saved without ad locations has NULL here and gets none back.
                        if (!cursor.isNull(12)) adsLocations.add(cursor.getInt(12));
                    } catch (Exception ignored) {
                    }
                    cursor.moveToNext();
                }
                cursor.moveToFirst();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
                Date uploadDate = null;
                try {
                    uploadDate = format.parse(cursor.getString(8));
                } catch (Exception e) {
                    Log.d("ABC", e.getMessage());
                }
                Story story = new Story(cursor.getString(1), cursor.getString(2), cursor.getString(3), storyCategories, cursor.getString(4), cursor.getString(5), cursor.getString(6), uploadDate, cursor.getInt(9), cursor.getInt(10), cursor.getString(11), adsLocations);
                cursor.close();
                stories.add(story);
                idCursor.moveToNext();
            }
            idCursor.close();
            return stories;
        }
        return new ArrayList<>();
    }

    /**
     * Removes the placeholder ids again after the clear, so callers get both steps from one call.
     */
    public void deleteAllBookmarkStories() {
        if (isTableExists(BOOKMARK_STORIES)) {
            getWritableDatabase().execSQL("DELETE FROM " + BOOKMARK_STORIES);
            deleteDummyBookmarks();
        }
    }

    // Removes placeholder ids that must never appear as real bookmarks
    public void deleteDummyBookmarks() {
        // Removal runs only when BookmarkStories exists, yet it deletes from Bookmarks; each id is
        // removed wherever it occurs.
        if (isTableExists(BOOKMARK_STORIES)) {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            sqLiteDatabase.delete(BOOKMARKS_TABLE, "id=?", new String[]{"yzFxYyULUapii8lQOzTx"});
            sqLiteDatabase.delete(BOOKMARKS_TABLE, "id=?", new String[]{"HIN-GLISH"});
        }
    }

    /**
     * Returns every stored like id in table order, duplicates included, or an empty list for an
     * empty table.
     */
    public ArrayList<String> getLikes() {
        ArrayList<String> likes = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * from " + LIKES_TABLE, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            likes.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return likes;
    }

    /**
     * Same as getLikes, reading Bookmarks; placeholder ids are not stripped here.
     */
    public ArrayList<String> getBookmarks() {
        ArrayList<String> bookmarks = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * from " + BOOKMARKS_TABLE, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            bookmarks.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return bookmarks;
    }

    /**
     * Both category readers run without ORDER BY, so names and URLs line up by position only as
     * far as SQLite returns rows in the same order for both queries.
     */
    public ArrayList<String> getCategoryNames() {
        ArrayList<String> categories = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM " + CATEGORIES_TABLE, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            categories.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return categories;
    }

    public ArrayList<String> getCategoryImageURL() {
        ArrayList<String> images = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT imageURL FROM " + CATEGORIES_TABLE, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            images.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return images;
    }

    /**
     * Clears categories only when the table exists; addAllCategories performs the same clear
     * itself before refilling.
     */
    public void deleteAllCategories() {
        if (isTableExists(CATEGORIES_TABLE)) {
            getWritableDatabase().execSQL("DELETE FROM " + CATEGORIES_TABLE);
        }
    }

    /**
     * Returns the first row matching the question id, or null when the table is missing or no row
     * matches.
     */
    public Question getQuestion(String questionID) {
        Question question = null;
        if (isTableExists(QUESTIONS_TABLE)) {
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + QUESTIONS_TABLE + " WHERE QUESTION_ID = ?", new String[]{String.valueOf(questionID)});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                question = new Question();
                question.setQUESTION_TITLE(cursor.getString(cursor.getColumnIndex("QUESTION_TITLE")));
                question.setQUESTION_ID(cursor.getString(cursor.getColumnIndex("QUESTION_ID")));
                question.setQUIZ_ID(cursor.getString(cursor.getColumnIndex("QUIZ_ID")));
                question.setOPTIONS(cursor.getString(cursor.getColumnIndex("OPTIONS")));
                // CORRECT_OPTION is declared VARCHAR yet read here with getInt.
                question.setCORRECT_OPTION(cursor.getInt(cursor.getColumnIndex("CORRECT_OPTION")));
                question.setANSWERED(cursor.getInt(cursor.getColumnIndex("ANSWERED")));
                question.setHALF_MARKS_GIVEN(cursor.getInt(cursor.getColumnIndex("HALF_MARKS_GIVEN")));
                question.setCHOSEN_OPTION(cursor.getInt(cursor.getColumnIndex("CHOSEN_OPTION")));
            }
            cursor.close();
        }
        return question;
    }

    /**
     * Plain insert without an existence check; updateQuestion relies on this after deleting the
     * old rows.
     */
    public void addQuestion(Question question) {
        if (isTableExists(QUESTIONS_TABLE)) {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("QUESTION_ID", question.getQUESTION_ID());
            contentValues.put("QUESTION_TITLE", question.getQUESTION_TITLE());
            contentValues.put("QUIZ_ID", question.getQUIZ_ID());
            contentValues.put("OPTIONS", question.getOPTIONS());
            contentValues.put("CHOSEN_OPTION", question.getCHOSEN_OPTION());
            contentValues.put("CORRECT_OPTION", question.getCORRECT_OPTION());
            contentValues.put("HALF_MARKS_GIVEN", question.getHALF_MARKS_GIVEN());
            contentValues.put("ANSWERED", question.getANSWERED());
            sqLiteDatabase.insert(QUESTIONS_TABLE, null, contentValues);
        }
    }

    /**
     * Replaces by id: every row with this QUESTION_ID is deleted, then the question is inserted
     * once, leaving exactly one row for it.
     */
    public void updateQuestion(Question question) {
        if (isTableExists(QUESTIONS_TABLE)) {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            sqLiteDatabase.delete(QUESTIONS_TABLE, "QUESTION_ID=?", new String[]{question.getQUESTION_ID()});
            addQuestion(question);
        }
    }

    /**
     * Checks sqlite_master for a table of that name; a handle that is not read-only is closed and
     * reopened through getReadableDatabase before the query.
     */
    public boolean isTableExists(String tableName) {
        SQLiteDatabase sqliteDb = getReadableDatabase();
        if (sqliteDb == null || !sqliteDb.isOpen()) {
            sqliteDb = getReadableDatabase();
        }
        if (!sqliteDb.isReadOnly()) {
            sqliteDb.close();
            sqliteDb = getReadableDatabase();
        }

        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = sqliteDb.rawQuery(query, new String[]{String.valueOf(tableName)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                // Logs under tag "ABC" each time a table is found, which happens on almost every
                // call since many methods check first.
                Log.d("ABC", "TABLE EXISTS: " + tableName);
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Empties eight tables in one go but leaves Questions and ErrorDB untouched, and, unlike most
     * methods, it does not check that each table exists first.
     */
    public void deleteAll() {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.execSQL("DELETE FROM " + LIKES_TABLE + ";");
        sqLiteDatabase.execSQL("DELETE FROM " + BOOKMARKS_TABLE + ";");
        sqLiteDatabase.execSQL("DELETE FROM " + STORY_HISTORY_TABLE + ";");
        sqLiteDatabase.execSQL("DELETE FROM " + STORY_CACHE_METADATA_TABLE + ";");
        sqLiteDatabase.execSQL("DELETE FROM " + STORY_CACHE_TABLE + ";");
        sqLiteDatabase.execSQL("DELETE FROM " + CATEGORIES_TABLE);
        sqLiteDatabase.execSQL("DELETE FROM " + LIKED_STORIES);
        sqLiteDatabase.execSQL("DELETE FROM " + BOOKMARK_STORIES);
    }


}
