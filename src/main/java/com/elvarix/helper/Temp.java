/*
 * Debug helpers around the local database: one logs each Medicine row's type and name, the other
 * copies a file from the app's database directory to external storage.
 */
package com.elvarix.helper;

import android.content.Context;
import android.os.Environment;

import com.j256.ormlite.dao.Dao;
import com.elvarix.model.db.Medicine;
import com.elvarix.orm.DatabaseOpenHelperZion;
import com.elvarix.utils.FileUtil;
import com.elvarix.utils.Lg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public class Temp {

/**
 * Loads the whole medicine table with queryForAll before logging; a SQLException is only printed.
 */
public static void readMedicineDb(DatabaseOpenHelperZion dbHelper){
		
		Dao<Medicine, Integer> medcineDao;
		try {
			medcineDao=	dbHelper.getMedicineDao();
			List<Medicine> medList=medcineDao.queryForAll();
	    	for (Medicine obj:medList)
	    		Lg.d("/"+obj.type+"/"+obj.name);
		} catch (SQLException e) {
			e.printStackTrace();
		}    	
		
	}

public static void readDbToSd(Context context){
	// The source is ZionYSF.txt in the database directory and the target is ZionYSF.db at the
	// external storage root; FileOutputStream overwrites any existing copy.
	File dbFile = context.getDatabasePath("ZionYSF.txt");
	File export=new File(Environment.getExternalStorageDirectory(), "ZionYSF.db");
	
	BufferedInputStream i=null;
	BufferedOutputStream o=null;
	try {
		i=new BufferedInputStream(new FileInputStream(dbFile));
		o=new BufferedOutputStream(new FileOutputStream(export));
		
		byte[] buffer = new byte[4096];
        int count;
        // read returns -1 at end of file, which ends the loop.
        while ((count = i.read(buffer)) > 0) {
            o.write(buffer, 0, count);
        }
        i.close();
        o.close();
    	Lg.d("readDbToSd/true");
	} catch (FileNotFoundException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	} finally {
		// These run even if copying fails midway, releasing whichever stream was opened.
		FileUtil.closeQuietly(i);
		FileUtil.closeQuietly(o);
	}
	
	
}
}
