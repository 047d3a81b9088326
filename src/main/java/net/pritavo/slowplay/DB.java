/*
 * Keeps per-movie playback settings in a SQLite table named movie and caches one movie's row in
 * the fields of a single shared instance. getInstance and releaseInstance count references and
 * close the database when the count falls to zero. The database file comes from Assets under the
 * package name plus .sql3 and must already hold the schema. read(path) loads a row into the
 * fields, inserting a row first if there is none, and stamps its Date. Callers then change the
 * fields through the setters and save them with write(). getRecent returns up to ten of the most
 * recently dated paths and deletes rows whose file is gone.
 */
package net.pritavo.slowplay;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.ArrayList;

import net.pritavo.libs.Assets;
import net.pritavo.libs.ErrorReport;

public class DB {

    private static final String Tag = "<< DB >>";

    // 自身のインスタンス
    private static DB   instance_   = null;

    /**
     * This field is static and set only by the constructor, and it stays null when opening fails,
     * in which case execSQL and rawQuery throw NullPointerException.
     */
    private static SQLiteDatabase
                        db_         = null;

    /**
     * Incremented by each getInstance and decremented by each releaseInstance.
     */
    private static int  reference_  = 0;

    // 動画情報
    private String  date_       = "";
    private String  path_       = "";
    private int     speed_      = 100;
    private int     frame_      = 100;
    private boolean repeat_     = false;
    private int     from_       = 0;
    private int     to_         = 0;
    private int     duration_   = 0;

    /**
     * The database is opened without localized collators, and an open failure is only logged.
     */
    private DB( final Context context) {
        
        Assets assets = new Assets( context);
        // 設定データベース (スキーマ作成済)
        String database = assets.get( context.getPackageName() + ".sql3");
        ErrorReport.d( Tag, "database = " + database);

        try {
            db_ = SQLiteDatabase.openDatabase(
            	database, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS
			);
        }
        catch( SQLiteException ex) {
            error( ex);
        }
    }

    /*-----------------------------------------------------------------------*/
    // アクセッサー
    /*-----------------------------------------------------------------------*/

    public String  date()     { return date_; }
    public String  path()     { return path_; }
    public int     speed()    { return speed_; }
    public int     frame()    { return frame_; }
    public boolean repeat()   { return repeat_; }
    public int     from()     { return from_; }
    public int     to()       { return to_; }
    public int     duration() { return duration_; }

    public void date( final String value) {
    	
    	date_ = value;
    }
    public void path( final String value) {
    	
    	// A null path is stored as an empty string.
    	path_ = (value == null) ? "" : value;
    }
    public void speed( final int value) {
    	
        // from_, to_ and duration_ are kept scaled inversely to speed, so they must be rescaled by
        // old/new before speed_ is overwritten. For example, at speed 100 a marker of 5000 becomes
        // 5000*100/50 = 10000 when the speed is set to 50.
        from_ = (int)((float)from_ * speed_ / value);
        to_   = (int)((float)to_ * speed_ / value);
        duration_ = (int)((float)duration_ * speed_ / value);
        
    	speed_ = value;
    }
    public void frame( final int value) {
    	
    	frame_ = value;
    }
    public void repeat( final boolean value) {
    	
    	repeat_ = value;
    }
    public void from( final int value) {
    	
    	from_ = value;
    }
    public void to( final int value) {
    	
    	to_ = value;
    }
    public void duration( final int value) {
    	
    	duration_ = value;
    }

    /*-----------------------------------------------------------------------*/
    // 自身のインスタンスを生成します。
    /*-----------------------------------------------------------------------*/
    public static DB getInstance( final Context context) {

        // The instance is created lazily, so the context is used only by the call that creates it.
        if ( instance_ == null) {
            instance_ = new DB( context);
        }
        
        ++reference_;
        
        return instance_;
    }
    public static void releaseInstance() {

        // When the count reaches zero, the database is closed and the instance is dropped, and the
        // next getInstance reopens the database through the constructor.
        if ( --reference_ <= 0) {
            if ( instance_ != null) {

                if ( db_ != null) {
                    db_.close();
                }
                
                instance_ = null;
            }
        }
    }

    /*-----------------------------------------------------------------------*/
    // 汎用関数群
    /*-----------------------------------------------------------------------*/

    private void error( final SQLiteException error) {

        error.printStackTrace();
        ErrorReport.e( Tag, error.getLocalizedMessage());
    }

    // SQL 文字列リテラル用にシングルクォートをエスケープ
    private static String escape( final String value) {

        // Doubles single quotes so that a path such as It's.mp4 becomes It''s.mp4 inside the '%s'
        // literals. A null value passes through, and String.format then renders it as the text
        // null.
        return value == null ? null : value.replace( "'", "''");
    }

    // SQL 実行
    public void execSQL( final String format, final Object... args) {

        // Arguments are spliced into the SQL text by String.format, so string arguments go through
        // escape() first and any literal percent sign must be written as %%.
        final String sql = String.format( format, args);
        ErrorReport.d( Tag, sql);

        db_.execSQL( sql);
    }
    // SQL 問い合わせ
    public Cursor rawQuery( final String format, final Object... args) {

        final String sql = String.format( format, args);
        ErrorReport.d( Tag, sql);

        // The caller owns the returned Cursor and must close it.
        return db_.rawQuery( sql, null);
    }
    
    private int getInt( final Cursor cursor, final String column_name) {
    	
    	// getColumnIndexOrThrow throws IllegalArgumentException when the column is absent from the
    	// result.
    	return cursor.getInt( cursor.getColumnIndexOrThrow( column_name));
    }
    private String getString( final Cursor cursor, final String column_name) {
    	
    	return cursor.getString( cursor.getColumnIndexOrThrow( column_name));
    }
    private byte[] getBlob( final Cursor cursor, final String column_name) {
    	
    	return cursor.getBlob( cursor.getColumnIndexOrThrow( column_name));
    }
    private float getFloat( final Cursor cursor, final String column_name) {
    	
    	return cursor.getFloat( cursor.getColumnIndexOrThrow( column_name));
    }

	public void read( final String path) {

        Cursor cur = null;

        try {

            // Normally runs at most twice. The first SELECT misses, the INSERT adds a row with
            // only Path set and other columns taking schema defaults, and the second SELECT finds
            // that row and breaks. An SQLiteException ends the loop through the catch.
            while ( true) {

                cur = rawQuery( "SELECT * FROM movie WHERE Path='%s';\n", escape( path));

                if ( cur.moveToFirst()) {

                    // Every field is overwritten from the stored row, including path_.
                    date_     =       getString( cur, "Date");
                    path_     =       getString( cur, "Path");
                    speed_    =        getInt( cur, "Speed");
                	frame_    =        getInt( cur, "Frame");
                	// Repeat is stored as an integer, and any non-zero value reads as true.
                	repeat_   =(0 != getInt ( cur, "Repeat"));
                	from_     =        getInt( cur, "StartMarker");
                	to_       =        getInt( cur, "EndMarker");
                	duration_ =        getInt( cur, "Duration");
                	
                	break;
                }
                else {

                    // 未登録なら登録して再読込
                    cur.close();
                    // The previous cursor is closed before the INSERT because cur is reassigned on
                    // the next pass, and finally closes only the last cursor.
                    execSQL( "INSERT INTO movie ( Path ) VALUES ( '%s' );\n", escape( path));
                }
            }
        }
        catch( SQLiteException ex) {
            error( ex);
        }
        finally {

            if ( cur != null) {
                cur.close();
            }
        }
        
        // The Date stamp runs in its own try, so it is attempted even after the lookup failed. It
        // uses path_ as read from the row rather than the argument.
        try {
            // SQLite datetime('now') yields UTC text in YYYY-MM-DD HH:MM:SS form, so ordering by
            // Date as text is chronological.
            execSQL( "UPDATE movie SET Date=datetime( 'now' ) WHERE Path='%s';", escape( path_));
        }
        catch( SQLiteException ex) {
            error( ex);
        }
	}
    
    public void write() {
        
        try {
            if ( path_ != null) {

                // repeat_ is written as 1 or 0, which matches the non-zero test in read.
                execSQL( 
                	"UPDATE movie SET\n"
                	+"    Date=datetime( 'now' ), Speed=%d, Frame=%d,\n"
                	+"    Repeat=%d, StartMarker=%d, EndMarker=%d, Duration=%d\n"
                	+"WHERE Path='%s';", 
                    speed_, frame_,
                    (repeat_ ? 1 : 0), from_, to_, duration_,
                    escape( path_) 
                );
            }
        }
        catch( SQLiteException ex) {
            error( ex);
        }
    }
    
    public String [] getRecent() {
    	
        Cursor cur = null;

        try {

			cur = rawQuery( "SELECT Path FROM movie ORDER BY Date DESC LIMIT 10;");
			
			ArrayList< String> dest = new ArrayList< String>();

			// On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
			// skipped and an empty array is returned.
			cur.moveToFirst();
			while ( !cur.isAfterLast()) {

				// ファイル存在を確認
				final File file = new File( getString( cur, "Path"));
				// Rows for missing files are deleted while the cursor is still open, so the result
				// can hold fewer than ten paths.
				if ( file.exists()) {
					dest.add( file.getPath());
				}
				else {
					// 存在しない場合 Data から抹消
					execSQL( "DELETE FROM movie WHERE Path='%s';", escape( file.getPath()));
				}
				cur.moveToNext();
			}
			
			return dest.toArray( new String [] {});
        }
        catch( SQLiteException ex) {
            error( ex);
        }
        finally {

            if ( cur != null) {
                cur.close();
            }
        }
        // Reached only after an SQLiteException, so callers must tell null apart from an empty
        // array.
        return null;
    }
}
