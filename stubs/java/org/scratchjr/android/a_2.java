// Stand-in for ScratchJr's database helper base class (kept under the obfuscated name the code
// uses): holds the path of the SQLite file in field a, which a subclass may change after the
// constructor, and opens that file on request.
package org.scratchjr.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class a_2 {
    protected final Context context;
    /** Path of the database file. */
    protected String a;
    private SQLiteDatabase db;

    public a_2(Context context) {
        this.context = context;
        this.a = context.getDatabasePath("scratchjr.db").getAbsolutePath();
    }

    /** Opens (creating it and its folder when needed) the database at a. */
    public synchronized SQLiteDatabase open() {
        if (db == null || !db.isOpen()) {
            File parent = new File(a).getParentFile();
            if (parent != null) parent.mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(a, null);
        }
        return db;
    }

    public synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }
}
