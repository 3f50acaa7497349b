/*
 * Opens the per-language database file mguides_<language> at schema version 3 without creating any
 * schema, and on upgrade only adds the ads table.
 */
package com.evsavel.guides.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evsavel.guides.util.Util;

public class SQLHelper extends SQLiteOpenHelper{

	private static String databaseName = "mguides";
	
	public SQLHelper(Context mcontext, String language) {
		super(mcontext, databaseName+"_"+language , null, 3);
		
	}
	 
	/**
	 * Does nothing, so a file that didn't exist yet is opened empty; its tables come from the
	 * copied asset database of the same name.
	 */
	@Override
    public void onCreate(SQLiteDatabase db) {
		
	}

	/**
	 * Called when the file's stored version is below 3; IF NOT EXISTS leaves the table alone when
	 * createIndexes already made it.
	 */
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String ads_table = "CREATE TABLE IF NOT EXISTS ads (date_start TEXT NOT NULL,date_end TEXT NOT NULL,drawable_mdpi TEXT NOT NULL,drawable_hdpi TEXT NOT NULL,drawable_xhdpi TEXT NOT NULL,close_mdpi TEXT NOT NULL,close_hdpi TEXT NOT NULL,close_xhdpi TEXT NOT NULL,background_color TEXT NOT NULL,action_url TEXT NOT NULL,views_url TEXT NOT NULL,offline_views INTEGER NOT NULL);";
        Util.log("BANNER", ads_table);
        db.execSQL(ads_table);
    }

}
