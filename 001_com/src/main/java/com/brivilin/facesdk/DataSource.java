/*
 * Wraps a users table of _id, person_id and name in the database opened through MySQLiteHelper,
 * and maps its rows to User objects. Every public method calls open, which takes a ReentrantLock
 * and fetches a writable database, and then close, which closes the helper and releases the lock.
 * As a result, calls from different threads run one at a time. Rows are read by column position in
 * _id, person_id, name order.
 */
package com.brivilin.facesdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DataSource {

	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private String[] columns = { "_id", "person_id", "name" };
	/**
	 * Held from open to close, so the two calls must be paired on the same thread; unlocking a
	 * ReentrantLock that the thread does not hold throws IllegalMonitorStateException.
	 */
	private Lock lock = new ReentrantLock();

	public DataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() {
		lock.lock();
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
		lock.unlock();
	}

	public long insert(User newUser) {
		open();
		
		ContentValues values = new ContentValues();
		values.put("_id", newUser.getUser_id());
		values.put("person_id", newUser.getPersonId());
		values.put("name", newUser.getName());
		// SQLiteDatabase.insert returns the new row ID, or -1 if the insert fails.
		long insertId = database.insert("users", null, values);
		
		close();
		return insertId;
	}

	public List<User> getAllUser() {
		open();
		
		List<User> userList = new ArrayList<User>();
		
	    Cursor cursor = database.query("users",
	    		columns, null, null, null, null, null,null);
	    
	    // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
	    // skipped and an empty list is returned.
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {

	        User user = new User();
	        user.setUser_id(cursor.getString(0));
	        user.setPersonId(cursor.getString(1));
	        user.setName(cursor.getString(2));
	        
	        userList.add(user);
	        cursor.moveToNext();
	      }
	    
	    cursor.close();
	    close();
	    
	    return userList;
	}
	
	public User getUserByPersonId(String person_id) {
		open();
		
		User user = new User();
		
	    // Passing null for columns selects every column, so positions 0 to 2 depend on the table's
	    // own column order.
	    Cursor cursor = database.query( "users",
	    		null, "person_id = ?", new String[] {person_id}, null, null, null);
		
	    // Both zero matches and more than one match yield null.
	    if(cursor.getCount()==1){
	    	cursor.moveToFirst();
	        user.setUser_id(cursor.getString(0));
	        user.setPersonId(cursor.getString(1));
	        user.setName(cursor.getString(2));
	    }else{
	    	user = null;
	    }
		
	    cursor.close();
	    close();
	    
	    return user;
	}
	
	public User getUserByUserId(String user_id) {
		open();
		
		User user = new User();
		
	    Cursor cursor = database.query( "users",
	    		null, "_id = ?", new String[] {user_id}, null, null, null);
		
	    if(cursor.getCount()==1){
	    	cursor.moveToFirst();
	        user.setUser_id(cursor.getString(0));
	        user.setPersonId(cursor.getString(1));
	        user.setName(cursor.getString(2));
	    }else{
	    	user = null;
	    }
		
	    cursor.close();
	    close();
	    
	    return user;
	}
	
	public int getUserIdByPersonId(int person_id) {
		open();
		
		Cursor cursor = database.query( "users",
	    		null, "person_id = ?", new String[] {String.valueOf(person_id)}, null, null, null);
		
	    if(cursor.getCount()==1){
	    	cursor.moveToFirst();
	    	// The _id text must parse as an int or parseInt throws NumberFormatException; when not
	    	// exactly one row matches, the method returns -1.
	    	int userId = Integer.parseInt(cursor.getString(0));
	    	cursor.close();
	    	close();
	    	return userId;
	    }
		
	    cursor.close();
	    close();
	    
	    return -1;
	}
	
	public int deleteByUserId(String user_id) {
		open();
		
		int count = database.delete(
				"users",
				"_id=?",
				new String[] {user_id});
		
		
		close();
		
		return count;
		
	}

	public void clearTable() {
		open();
		// Removes only rows whose person_id compares greater than the bound argument "-1", and
		// leaves the sqlite_sequence counter untouched.
		database.delete(
				"users",
				"person_id>?",
				new String[]{"-1"});
		close();
		
	}

	public boolean deleteAllUser() {
		boolean success = true;
		
		try{
			open();
			database.execSQL("delete from users");
		    // Resetting the users entry in sqlite_sequence makes AUTOINCREMENT keys start again
		    // from 1; an SQLException from either statement makes the result false, but close
		    // still runs.
		    database.execSQL("update sqlite_sequence set seq = 0 where name =  'users'");
		}catch(SQLException e){
			success = false;
		}
		
		close();
		return success;
	}

}
