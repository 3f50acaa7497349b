/*
 * Installs the bundled per-language databases. Every root asset whose name contains output_ is
 * copied into the app's database directory by ImportDbHelper. It is then reopened through
 * DataHelper to add tables, indexes, columns and cached counts, and finally recorded in shared
 * preferences as database_<locale> set to true. For each file, copy, schema changes and flag
 * follow in that order.
 */
package com.evsavel.guides.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.evsavel.guides.util.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class InitialDataHelper {

    private Context mContext;


    public InitialDataHelper(Context context){
        this.mContext = context;
    }
    
    public void moveDatabases(){
		AssetManager assetManager = mContext.getAssets();
		
		try {
			SharedPreferences settings = mContext.getSharedPreferences(mContext.getPackageName() + ".preferences", Context.MODE_PRIVATE);
			// Only the asset root is listed; files in subfolders are not considered.
			String files[] = assetManager.list("");
			List<String> list = Arrays.asList(files);
			
			for(int i=0; i<list.size(); i++){
				
				if(list.get(i).contains("output_")){
					 
					// Derives the locale from the name: output_es.db gives es, the same suffix
					// ImportDbHelper appends to the database file name.
					String database_locale = list.get(i).replace("output_", "").replace(".db", "");
					
					Util.log("databases", "Copiando "+list.get(i));
	        		
	        		ImportDbHelper myDbHelper = new ImportDbHelper(mContext, database_locale);
					
		        	myDbHelper.moveDataBase(database_locale);
		        	// The helper is closed before createIndexes opens the same file through
		        	// DataHelper.
		        	myDbHelper.close();
				
		        	
		        	createIndexes(database_locale);
		        	
		        	SharedPreferences.Editor editor = settings.edit();
		        	// Set only after the copy and schema steps return, so a locale whose copy
		        	// throws stays unflagged.
		        	editor.putBoolean("database_" + database_locale, true);
	                editor.commit();
				}
			}
			
		} catch (IOException e) {
			// The try wraps the whole loop, so one failed copy also skips every asset listed after
			// it.
			e.printStackTrace();
		}

    }
    
    public void createIndexes(String language ){
    	
    	Util.log("database", "creando indices para "+language);
    	
		DataHelper SQL = new DataHelper(mContext, language);
    	SQL.open();
    	
        SQL.exec("CREATE TABLE IF NOT EXISTS favorites (poi_id VARCHAR UNIQUE);");
        
        // Same definition as in SQLHelper.onUpgrade; IF NOT EXISTS lets either one run first.
        String ads_table = "CREATE TABLE IF NOT EXISTS ads (date_start TEXT NOT NULL,date_end TEXT NOT NULL,drawable_mdpi TEXT NOT NULL,drawable_hdpi TEXT NOT NULL,drawable_xhdpi TEXT NOT NULL,close_mdpi TEXT NOT NULL,close_hdpi TEXT NOT NULL,close_xhdpi TEXT NOT NULL,background_color TEXT NOT NULL,action_url TEXT NOT NULL,views_url TEXT NOT NULL,offline_views INTEGER NOT NULL);";
        
        Util.log("BANNER", ads_table);
        
        SQL.exec(ads_table);
        

        

    	// These run right after a fresh copy, when the indexes and added columns don't exist yet;
    	// only the CREATE TABLE statements carry IF NOT EXISTS.
    	SQL.exec("CREATE INDEX idx_poi_id_pic ON poi_pictures (poi_id)");
    	SQL.exec("CREATE INDEX idx_poi_id_comment ON comments (poi_id)");
    	
    	SQL.exec("ALTER TABLE pois ADD COLUMN count_pictures TEXT NOT NULL DEFAULT '0'");
    	SQL.exec("ALTER TABLE pois ADD COLUMN count_comments TEXT NOT NULL DEFAULT '0'");
    	SQL.exec("ALTER TABLE guide_info ADD COLUMN download_status TEXT NOT NULL DEFAULT 'online'");
    	
    	SQL.exec("CREATE TABLE IF NOT EXISTS inapps (" +
    			"id INTEGER PRIMARY KEY UNIQUE," +
    			"title VARCHAR," +
    			"username VARCHAR," +
    			"user_bio VARCHAR," +
    			"numpois VARCHAR," +
    			"imgurl VARCHAR," +
    			"avatar VARCHAR," +
    			"description VARCHAR," +
    			"is_free VARCHAR," +
    			"pid VARCHAR," +
    			"poi_list VARCHAR," +
    			"status VARCHAR" +
    			");");
		
		// Caches each POI's comment count in its TEXT column, so a POI with 3 rows in comments
		// gets '3'; the next statement does the same for pictures.
		SQL.exec("UPDATE pois SET count_comments = (SELECT COUNT(*) FROM comments WHERE poi_id = pois.id)");
    	SQL.exec("UPDATE pois SET count_pictures = (SELECT COUNT(*) FROM poi_pictures WHERE poi_id = pois.id)");
    	
    	
    	SQL.close();
    }
}
