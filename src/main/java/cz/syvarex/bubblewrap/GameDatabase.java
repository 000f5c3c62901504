/*
 * Keeps game settings and local high scores in an SQLite database that is opened writable on
 * construction. Each setting is stored in the code table as text together with a type name.
 * getValue parses the text back by that type name, and setValue writes it, updating a name that
 * exists or inserting a new one. Scores are appended to the scores table and read back best first.
 * After close() the instance cannot be used again, because its database field is null.
 */
package cz.syvarex.bubblewrap;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

public class GameDatabase {
	private SQLiteDatabase db;
	private DatabaseHelper helper;

	public GameDatabase(Context context) {
		this.helper = new DatabaseHelper(context);
		this.db = helper.getWritableDatabase();
	}

	// Closes the helper too and releases memory
	void close() {
		try {
			this.db.close();
			this.helper.close();
			this.db = null;
			this.helper = null;
			db.releaseMemory();
		} catch (Exception existingE) {
		}
	}

	/**
	 * Returns defValue when no row matches name, and otherwise parses codeValue by codeDataType,
	 * ignoring case and surrounding spaces. For example, the seeded row level1 with "0" and type
	 * "int" yields Integer 0. An empty value gives 0L, 0, null or false for long, int, date and
	 * boolean, and an unknown type returns the raw string.
	 */
	Object getValue(String name, Object defValue) {
		String val = "";
		String dataType = "";
		boolean found = false;

		Cursor cdrs3 = this.db.rawQuery(
				"SELECT * FROM code WHERE codeName = ?", new String[] { String.valueOf(name) });
		boolean recs3 = cdrs3.moveToFirst();
		if (recs3) {
			val = cdrs3.getString(cdrs3.getColumnIndex("codeValue"));
			dataType = cdrs3.getString(cdrs3.getColumnIndex("codeDataType"));
			found = true;
		}
		cdrs3.close();

		if (!found) {
			return defValue;
		} else if (dataType.toLowerCase().trim().equals("long")) {
			if (val.equals("")) {
				return 0L;
			}
			return Long.parseLong(val);
		} else if (dataType.toLowerCase().trim().equals("int")) {
			if (val.equals("")) {
				return 0;
			}
			return Integer.parseInt(val);
		} else if (dataType.toLowerCase().trim().equals("date")) {
			if (val.equals("")) {
				return null;
			}
			return new Date(Long.parseLong(val));
		} else if (dataType.toLowerCase().trim().equals("boolean")) {
			if (val.equals("")) {
				return false;
			} else if (Boolean.parseBoolean(val)) {
				return true;
			}
			return false;
		} else {
			return val;
		}

	}

	/**
	 * Returns at most 100 entries, highest score first; an empty table gives an empty list.
	 */
	ArrayList<ScoreBoard.ScoreEntry> getTopScores() {
		ArrayList<ScoreBoard.ScoreEntry> scores = new ArrayList<ScoreBoard.ScoreEntry>();
		Cursor cdrs = this.db.rawQuery("SELECT * FROM " + 
			"scores " +
			"ORDER BY score DESC " + 
			"LIMIT 100" 
			, null);
		boolean recs = cdrs.moveToFirst();
		if(recs){
			for(int i = 0; i < cdrs.getCount(); i++){
				ScoreBoard.ScoreEntry scoreEntry = new ScoreBoard.ScoreEntry();
				scoreEntry.nick = cdrs.getString(cdrs.getColumnIndex("nick"));
				scoreEntry.score = cdrs.getInt(cdrs.getColumnIndex("score"));
				scoreEntry.date = cdrs.getString(cdrs.getColumnIndex("date"));
				scoreEntry.version = cdrs.getString(cdrs.getColumnIndex("version"));
				scores.add(scoreEntry);
				// Advances one row per pass, and the loop stops at the cursor's row count.
				cdrs.move(1);
			}
		}	
		cdrs.close();
		return scores;
	}
	
	void saveScore(String nick, Integer score, String date, String version) {	
		String values = " VALUES(?,?,?,?)";
		try {
			this.db.execSQL("INSERT INTO scores (nick, score, date, version)"+values,
					new Object[] { nick, score, date, version });
		} catch (Exception existingE) {
		}
	}
	
	/**
	 * A date is stored as epoch milliseconds, so value must be a Date for that type; every other
	 * type stores String.valueOf(value). The cursor serves only to test whether the name already
	 * exists.
	 */
	void setValue(String name, Object value, String dataType) {
		String newValue = "";
		Cursor cdrs2 = this.db.rawQuery("SELECT * FROM code WHERE codeName = ?", new String[] { String.valueOf(name) });
		if (dataType.toLowerCase().trim().equals("long") || dataType.toLowerCase().trim().equals("int")) {
			newValue = String.valueOf(value);
		} else if (dataType.toLowerCase().trim().equals("date")) {
			newValue = String.valueOf(((Date) value).getTime());
		} else if (dataType.toLowerCase().trim().equals("boolean")) {
			newValue = String.valueOf(value);
		} else {
			newValue = String.valueOf(value);
		}

		// An existing row gets a new value but keeps its stored type. Update errors are dropped,
		// while insert errors propagate.
		if (cdrs2.getCount() > 0) {
			try {
				this.db.execSQL("update code set codeValue = ? where codeName = ?",
						new Object[] { newValue, String.valueOf(name) });
			} catch (Exception existingE) {
			}
		} else {
				this.db.execSQL("INSERT INTO code (codeName, codeValue, codeDataType)" +
						" VALUES(?,?,?)", new Object[] { String.valueOf(name), newValue, dataType });
		}
		cdrs2.close();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Raising the version runs onUpgrade on an existing file, and a new name opens a
			// separate file.
			super(context, "gameDataXX13.db", null, 5);			
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS code(id INTEGER PRIMARY KEY, codeName TEXT, codeValue INTEGER, codeDataType TEXT)");			
			String levelColumn = "level1";			
			db.execSQL("INSERT INTO code (codeName, codeValue, codeDataType) VALUES('" + levelColumn + "','0'," + "'int" + "')");						
			db.execSQL("CREATE TABLE IF NOT EXISTS scores(id INTEGER PRIMARY KEY, nick TEXT, score INTEGER, date text, version text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {			
			// An upgrade only adds the scores table if it is missing, and leaves the code table
			// and its rows as they are.
			db.execSQL("CREATE TABLE IF NOT EXISTS scores(id INTEGER PRIMARY KEY, nick TEXT, score INTEGER, date text, version text)");
		}
	}
}
