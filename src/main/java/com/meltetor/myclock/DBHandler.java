/*
 * Wraps one SQLite table of alarms in the app's database. The constructor opens the database for
 * writing and precompiles the insert statement. The other methods insert, select, update and
 * delete rows, and select, update and delete each take a raw WHERE string. Each instance holds its
 * open database until closeDB, after which the instance cannot be used.
 */
package com.meltetor.myclock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

public class DBHandler
{
	private String DATABASE_NAME, TABLE_NAME, INSERT; 
	private SQLiteStatement insertStmt;
	private static final int DATABASE_VERSION = 1;
	private Context context;
	private SQLiteDatabase db;

	public DBHandler(Context context) 
	{
		this.context = context;
		// The database file is named after the app_name string resource.
		DATABASE_NAME = context.getString(R.string.app_name);
		TABLE_NAME = "Alarms";
		INSERT = "INSERT INTO " + TABLE_NAME 
			   + " (Title, "
		   	   + "Time, "
		   	   + "Sound, "
		   	   + "RepType, "
		   	   + "RepDays, "
		   	   + "Type, " 
		   	   + "Active) "
		   	   + "VALUES (?, ?, ?, ?, ?, ?, ?)";
		// getWritableDatabase runs OpenHelper.onCreate on first open, so the table exists before
		// the insert statement is compiled against it.
		OpenHelper openHelper = new OpenHelper(this.context);
		db = openHelper.getWritableDatabase();
		insertStmt = db.compileStatement(INSERT);
	}
	
	public long insert(String Title, long Time, String Sound, long RepType, String RepDays, long Type) 
	{
		// The compiled statement is reused across calls, so clearBindings drops the previous
		// values. Active is always stored as 1. executeInsert returns the new row ID, or -1 if the
		// insert failed.
		insertStmt.clearBindings();
	    insertStmt.bindString(1, Title);
	    insertStmt.bindLong(2, Time);
	    insertStmt.bindString(3, Sound);
	    insertStmt.bindLong(4, RepType);
	    insertStmt.bindString(5, RepDays);
	    insertStmt.bindLong(6, Type);
	    insertStmt.bindLong(7, 1);
	    return insertStmt.executeInsert();
	}
	
	public void deleteSelected(String del) 
	{
		db.delete(TABLE_NAME, del, null);
	}
	
	public void updateSelected(ContentValues cv, String upd) 
	{
		db.update(TABLE_NAME, cv, upd, null);
	}
	
	public void closeDB()
	{
		insertStmt.close();
		db.close();
	}
	
	/**
	 * selections is a raw WHERE clause with no bound arguments, e.g. "ID=5". All columns are
	 * returned, and null orderBy or limit means no ordering or limit.
	 */
	public Cursor select(String selections, String orderBy, String limit)
	{
		return db.query(TABLE_NAME, null, selections, null, null, null, orderBy, limit);
	} 
	
	private class OpenHelper extends SQLiteOpenHelper
	{
		OpenHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			db.execSQL("CREATE TABLE " 	+ TABLE_NAME
					 	+ " (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
		   	   		 	+ "Title TEXT, "
		   	   		 	+ "Time LONG, "
		   	   		 	+ "Sound TEXT, "
		   	   		 	+ "RepType LONG, "
		   	   		 	+ "RepDays TEXT, "
		   	   		 	+ "Type LONG, "
		   	   		 	+ "Active LONG);"
					);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			 // Any version change drops every stored alarm and recreates an empty table.
			 Log.w("Example", "Upgrading database, this will drop tables and recreate.");
	         db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	         onCreate(db);
		}
	}
	
	
}
