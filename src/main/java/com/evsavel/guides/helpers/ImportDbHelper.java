package com.evsavel.guides.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evsavel.guides.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Used only to create and name a per-language database file so the bundled copy can overwrite it.
 * onCreate and onUpgrade do nothing.
 */
public class ImportDbHelper extends SQLiteOpenHelper{

    //The Android's default system path of your application database.
    private String DB_PATH = "/data/data/YOUR_PACKAGE/databases/";
 
    private static String DB_NAME = "mguides";
    private static String ASSETS_NAME = "output_LANG_.db";
 
    private SQLiteDatabase myDataBase; 
 
    private final Context myContext;
 
    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     */
    public ImportDbHelper(Context context, String locale) {

    	// The file name is per locale: "es" gives "mguides_es" at version 3, the same name and
    	// version SQLHelper uses.
    	super(context, DB_NAME+"_"+locale, null, 3);
        // The databases directory is the one the helper creates its file in.
        this.DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
    	this.myContext = context;
    }	

    /**
     * Copies the bundled database for the given language from the assets into the databases directory
     * */
    public Boolean moveDataBase(String language) 
            throws IOException{
    	
    	//By calling this method and empty database will be created into the default system path
        //of your application so we are gonna be able to overwrite that database with our database.
    	this.getReadableDatabase();
    	 
            	//Open your local db as the input stream
    			InputStream myInput = myContext.getAssets().open(ASSETS_NAME.replace("_LANG_", "_"+language));
	
    			// Path to the just created empty db
    			String outFileName = DB_PATH + DB_NAME+"_"+language;
	
    			//Open the empty db as the output stream
    			OutputStream myOutput = new FileOutputStream(outFileName);

    			//transfer bytes from the inputfile to the outputfile
    			byte[] buffer = new byte[1024];
    			int length;
    			// read returns -1 at end of stream, which ends the loop after the last partial
    			// buffer is written.
    			while ((length = myInput.read(buffer))>0){
    				myOutput.write(buffer, 0, length);
    			}

    			//Close the streams
    			myOutput.flush();
    			myOutput.close();
    			myInput.close();
            	// Any IOException propagates out of the method, so whenever it returns, it returns
            	// true.
    	return true;
 
    	}
 
	public void openDataBase() {
        //Open the database
        String myPath = DB_PATH + DB_NAME+"_" + myContext.getString(R.string.LANG_ISO);

        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
	}
	 
    @Override
	public void close() { 	    
    	// Closes both the helper's own database and the one opened by openDataBase.
    	super.close();
    	if(myDataBase != null)
	    myDataBase.close();
	}
 
    @Override
	public void onCreate(SQLiteDatabase db) {}
 
    @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

}
