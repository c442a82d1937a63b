/*
 * SQLite helper that keeps three lists of phone numbers (included, excluded, specific),
 * per-recording stars and notes, and a list of backup file names, all in one database file.
 * getInstance hands out one shared instance. Every public data method takes the shared mLock,
 * opens the database with getWritableDatabase, runs one query or write, and closes the database
 * before releasing the lock. The first creation of the database builds five tables and then copies
 * included numbers from a backup database file in the external folder, if that file exists. The
 * number tables have no uniqueness constraint, so the same number can be stored more than once,
 * and a delete removes every matching row.
 */
package callrecorder.automatic.phone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.io.File;
import java.util.ArrayList;

public class DBManager extends SQLiteOpenHelper {

    /**
     * File name looked up in Utils.getExternalFolder() when the database is first created.
     */
    public static final String DB_NAME = "numbers.db";
    public static final String DB_BACKUP_NAME = "numbers-backup.db";
    public static final int VERSION = 1;

    public static final String TABLE_INCLUDED = "included";
    public static final String TABLE_EXCLUDED = "excluded";
    public static final String TABLE_EXTRA = "extra";
    public static final String TABLE_SPECIFIC = "specific";
    public static final String TABLE_BACKUP = "backup";


    public static final String COLUMN_ID = BaseColumns._ID;
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_FILE = "file";
    public static final String COLUMN_STARRED = "starred";
    public static final String COLUMN_NOTE = "note";

    /**
     * Created on the first getInstance call with that call's context and then reused; the contexts
     * passed in later calls are ignored.
     */
    static DBManager mDBManager;

    public DBManager(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    public static DBManager getInstance(Context context) {
        if(mDBManager == null) {
            mDBManager = new DBManager(context);
        }
        return mDBManager;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The included, excluded and specific tables share one layout: an INTEGER PRIMARY KEY id
        // that SQLite assigns on insert, and a TEXT number with no uniqueness constraint.
        sqLiteDatabase.execSQL("create table "+ TABLE_INCLUDED +"("+COLUMN_ID  +" INTEGER PRIMARY KEY,"+ COLUMN_NUMBER +" TEXT)");
        sqLiteDatabase.execSQL("create table "+ TABLE_EXCLUDED +"("+COLUMN_ID  +" INTEGER PRIMARY KEY,"+ COLUMN_NUMBER +" TEXT)");
        sqLiteDatabase.execSQL("create table "+ TABLE_SPECIFIC +"("+COLUMN_ID  +" INTEGER PRIMARY KEY,"+ COLUMN_NUMBER +" TEXT)");
        // Extra rows are keyed by file path, so each recording file has at most one star/note row;
        // addStar and addNote rely on this for their update-then-insert.
        sqLiteDatabase.execSQL("create table "+ TABLE_EXTRA +"("+ COLUMN_FILE +" TEXT PRIMARY KEY,"+ COLUMN_STARRED+" BOOLEAN," + COLUMN_NOTE + " TEXT)");
        // The backup table has no key; updateBackupList replaces its whole contents each time.
        sqLiteDatabase.execSQL("create table "+ TABLE_BACKUP +"("+ COLUMN_FILE +" TEXT)");

        // Runs only from onCreate, which SQLiteOpenHelper calls when it first creates the
        // database, so the import happens only then.
        importBackupDb(sqLiteDatabase);
    }

    /**
     * Copies every number from the backup file's included table into newDB's included table; no
     * other table in the backup is read. The backup is opened read-only and closed before the
     * inserts begin. Any exception, such as a backup that lacks that table or its number column,
     * is printed and swallowed, so database creation still completes.
     */
    public void importBackupDb(SQLiteDatabase newDB) {
        File db = new File(Utils.getExternalFolder(), DB_BACKUP_NAME);
        try {
            if(db.exists())
            {
                SQLiteDatabase sqDB = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);

                ArrayList<String> numbers = new ArrayList<>();
                Cursor query = sqDB.query(TABLE_INCLUDED, null, null, null, null, null, null);
                int numberIndex = query.getColumnIndexOrThrow(COLUMN_NUMBER);
                if(query.moveToFirst())
                {
                    do {
                        String number = query.getString(numberIndex);
                        numbers.add(number);
                    } while(query.moveToNext());
                }
                query.close();
                sqDB.close();

                int size = numbers.size();

                // Inserts go to newDB, the database being created, rather than through
                // getWritableDatabase, which SQLiteOpenHelper does not allow to be called
                // recursively from within onCreate.
                for(int i=0;i<size;i++) {
                    String entry = numbers.get(i);
                    ContentValues cv = new ContentValues();
                    cv.put(COLUMN_NUMBER, entry);

                    newDB.insert(TABLE_INCLUDED, null, cv);
                }
                Utils.Log("IL","imported backup db!!");
            } else {
                Utils.Log("IL","could not find backup");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Static, so it is shared by every instance. Each data method holds it for the whole
     * open-work-close cycle, so one caller cannot close the database while another caller is still
     * using it.
     */
    public static String mLock = "lock";

    public void addIncluded(String number) {
        synchronized (mLock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_NUMBER, number);
            db.insert(TABLE_INCLUDED, null, cv);
            db.close();
        }
    }

    /**
     * Returns one entry per row, in the order the query yields them. A number that was added twice
     * appears twice, and an empty table gives an empty list.
     */
    public ArrayList<String> loadIncluded() {

        ArrayList<String> numbers = new ArrayList<>();
        synchronized (mLock) {

            SQLiteDatabase db = getWritableDatabase();

            Cursor query = db.query(TABLE_INCLUDED, null, null, null, null, null, null);

            int numberIndex = query.getColumnIndexOrThrow(COLUMN_NUMBER);

            if(query.moveToFirst())
            {
                do {
                    numbers.add(query.getString(numberIndex));
                } while(query.moveToNext());
            }
            query.close();
            db.close();
        }
        return numbers;
    }

    /**
     * The match is exact string equality; for example, deleting "1234" leaves a row stored as
     * "+441234". Every matching row is removed, and if none match nothing changes.
     */
    public void deleteIncluded(String number) {

        synchronized (mLock) {
            SQLiteDatabase db = getWritableDatabase();
            String whereClause = COLUMN_NUMBER + " = ?";
            String []whereArgs = {number};

            db.delete(TABLE_INCLUDED, whereClause, whereArgs);
            db.close();
        }
    }

    public void addExcluded(String number) {
        synchronized (mLock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_NUMBER, number);
            db.insert(TABLE_EXCLUDED, null, cv);
            db.close();
        }
    }

    public ArrayList<String> loadExcluded() {

        ArrayList<String> numbers = new ArrayList<>();
        synchronized (mLock) {

            SQLiteDatabase db = getWritableDatabase();

            Cursor query = db.query(TABLE_EXCLUDED, null, null, null, null, null, null);

            int numberIndex = query.getColumnIndexOrThrow(COLUMN_NUMBER);

            if(query.moveToFirst())
            {
                do {
                    numbers.add(query.getString(numberIndex));
                } while(query.moveToNext());
            }
            query.close();
            db.close();
        }
        return numbers;
    }

    public void deleteExcluded(String number) {

        synchronized (mLock) {
            SQLiteDatabase db = getWritableDatabase();
            String whereClause = COLUMN_NUMBER + " = ?";
            String []whereArgs = {number};
            db.delete(TABLE_EXCLUDED, whereClause, whereArgs);
            db.close();
        }
    }

    /**
     * Same exact-match delete as deleteIncluded, applied to the specific table.
     */
    public void deleteSpecific(String number) {

        synchronized (mLock) {
            SQLiteDatabase db = getWritableDatabase();
            String whereClause = COLUMN_NUMBER + " = ?";
            String []whereArgs = {number};
            db.delete(TABLE_SPECIFIC, whereClause, whereArgs);
            db.close();
        }
    }

    public void addSpecific(String number) {
        synchronized (mLock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_NUMBER, number);
            db.insert(TABLE_SPECIFIC, null, cv);
            db.close();
        }
    }

    public ArrayList<String> loadSpecific() {

        ArrayList<String> numbers = new ArrayList<>();
        synchronized (mLock) {

            SQLiteDatabase db = getWritableDatabase();

            Cursor query = db.query(TABLE_SPECIFIC, null, null, null, null, null, null);

            int numberIndex = query.getColumnIndexOrThrow(COLUMN_NUMBER);

            if(query.moveToFirst())
            {
                do {
                    numbers.add(query.getString(numberIndex));
                } while(query.moveToNext());
            }
            query.close();
            db.close();
        }
        return numbers;
    }

    public void deleteIncoming(String number) {

        synchronized (mLock) {
            SQLiteDatabase db = getWritableDatabase();
            String whereClause = COLUMN_NUMBER + " = ?";
            String []whereArgs = {number};
            db.delete(TABLE_SPECIFIC, whereClause, whereArgs);
            db.close();
        }
    }

    /**
     * Builds one Recording for each row of the extra table, taking both mFile and mPath from the
     * stored path. Starred is read as an int because SQLite stores the Boolean that addStar puts
     * as 1 or 0.
     */
    public ArrayList<Recording> loadNotes() {

        ArrayList<Recording> recordings = new ArrayList<>();
        synchronized (mLock) {

            SQLiteDatabase db = getWritableDatabase();

            Cursor query = db.query(TABLE_EXTRA, null, null, null, null, null, null);

            int fileIndex = query.getColumnIndexOrThrow(COLUMN_FILE);
            int starredIndex = query.getColumnIndexOrThrow(COLUMN_STARRED);
            int noteIndex = query.getColumnIndexOrThrow(COLUMN_NOTE);

            if(query.moveToFirst())
            {
                do {
                    Recording recording = new Recording();
                    recording.mFile = new File(query.getString(fileIndex));
                    recording.mPath = query.getString(fileIndex);
                    recording.mStarred = query.getInt(starredIndex) == 1;
                    recording.mNote = query.getString(noteIndex);
                    recordings.add(recording);
                } while(query.moveToNext());
            }
            query.close();
            db.close();
        }
        return recordings;
    }

    /**
     * Update-then-insert: the update sets starred on this file's row, and if no row matched
     * (updated == 0) the same values are inserted as a new row with a null note. Example: the
     * first star of /a.mp4 inserts (/a.mp4, 1, null); a later addStar(/a.mp4, false) updates that
     * row to 0 and keeps its note.
     */
    public void addStar(String file, boolean star)
    {
        synchronized (mLock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_STARRED, star);
            cv.put(COLUMN_FILE, file);
            String where = COLUMN_FILE + " = ?";
            String[] whereArgs = {file};

            int updated = db.update(TABLE_EXTRA, cv, where, whereArgs);

            Utils.Log("star file : " + file);
            if(updated == 0)
            {
                Utils.Log("star add : " + db.insert(TABLE_EXTRA, null, cv));
            } else {
                Utils.Log("star updated : " + updated);
            }
            db.close();
        }
    }

    /**
     * Same update-then-insert as addStar. An inserted row gets the note and a null starred value,
     * while an update leaves the starred value unchanged.
     */
    public void addNote(String file, String note) {
        synchronized (mLock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_NOTE, note);
            cv.put(COLUMN_FILE, file);
            String where = COLUMN_FILE + " = ?";
            String[] whereArgs = {file};

            int updated = db.update(TABLE_EXTRA, cv, where, whereArgs);

            if(updated == 0)
            {
                db.insert(TABLE_EXTRA, null, cv);
            }
            db.close();
        }
    }

    /**
     * Deletes the star and note row for the file, if one exists.
     */
    public void removeExtraEntry(String file) {
        synchronized (mLock) {
            SQLiteDatabase db = getWritableDatabase();
            String whereClause = COLUMN_FILE + " = ?";
            String[] whereArgs = {file};
            db.delete(TABLE_EXTRA, whereClause, whereArgs);
            db.close();
        }
    }


    /**
     * Replaces the backup table with the given files: all rows are deleted first, then one row is
     * inserted per entry in list order. An empty list leaves the table empty.
     */
    public void updateBackupList(ArrayList<String> files)
    {
        synchronized (mLock) {
            SQLiteDatabase db = getWritableDatabase();

            db.execSQL("delete from backup");

            ContentValues cv = new ContentValues();

            for(String file : files)
            {
                // The one ContentValues is reused; put overwrites the file key on each pass, so
                // each insert carries only the current file.
                cv.put(COLUMN_FILE,file);

                db.insert(TABLE_BACKUP,null, cv);
            }

            db.close();
        }
    }


    /**
     * Returns the file names as last written by updateBackupList, or an empty list if the table is
     * empty.
     */
    public ArrayList<String> getBackupList()
    {
        ArrayList<String> backupList = new ArrayList<>();
        synchronized (mLock) {
            SQLiteDatabase db = getWritableDatabase();

            Cursor query = db.query(TABLE_BACKUP,null,null,null,null,null,null);
            int fileIndex = query.getColumnIndexOrThrow(COLUMN_FILE);
            if(query.moveToFirst())
            {
                do {
                    backupList.add(query.getString(fileIndex));
                }while (query.moveToNext());
            }
            query.close();

            db.close();
        }
        return backupList;
    }
}
