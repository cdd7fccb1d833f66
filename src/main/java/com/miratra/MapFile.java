/*
 * Keeps a string key-value map as a JSONObject backed by one file, stored DES-encrypted as hex
 * through Des. Each constructor sets the directory and name, then init loads and decrypts the
 * file; any read, decrypt or parse failure leaves an empty map. insertValue changes only memory
 * and marks the map dirty. save writes the encrypted JSON to a .tmp file and renames it over the
 * target, clearing the dirty flag only on success.
 */
package com.miratra;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class MapFile {

	private String m_filePath = null;
	private String m_fileName = null;
	private JSONObject m_json = null;
	/**
	 * Set by insertValue and cleared only after a successful rename in save; save returns at once
	 * while it is false.
	 */
	private boolean m_isInsert = false;
	/**
	 * Stays true when the file exists but fails to decrypt or parse.
	 */
	private boolean m_isEmpty = true;
	
	
	public MapFile(String fileFullPathAndName){
		// "dir/a.map" gives m_filePath "dir/" and m_fileName "a.map"; with no slash the path is ""
		// and the name is resolved against the working directory.
		int idx = fileFullPathAndName.lastIndexOf("/");
		if(idx != -1){
			m_filePath = fileFullPathAndName.substring(0,idx+1);
			m_fileName = fileFullPathAndName.substring(idx+1);
		}else{
			m_filePath = "";
			m_fileName = fileFullPathAndName;
		}
		init();
	}
	
	public MapFile(String filePath, String fileName){
		// filePath is joined to fileName directly, so it must end with a separator.
		m_filePath =  filePath;
		m_fileName = fileName;
		init();
	}
	
	private void init(){
		File mapfile = new File(m_filePath + m_fileName);
		boolean isLoadDate = false;
		if(mapfile.exists()){
			// The file holds only hex digits, so its byte length equals its character count.
			int len = (int)mapfile.length();
			FileReader fr;
			try {
				fr = new FileReader(mapfile);
				BufferedReader br = new BufferedReader(fr);
				char[] cs = new char[len];
				br.read(cs);
				br.close();

				
				String utf8Str = new String(cs);
				
				// Must use the same key as enCrypto in save, or loading falls through to an empty
				// map.
				utf8Str = Des.deCrypto(utf8Str, "KEY_PLACEHOLDER");
				
				m_json = new JSONObject(utf8Str);
		
				isLoadDate = true;
 
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}

		if(isLoadDate == false){
			m_json = new JSONObject();
		}else{
			m_isEmpty = false;
		}
	}
	
	
	public boolean isEmptyFile(){
		return m_isEmpty;
	}
	
	// " key | value "
	public synchronized boolean containKey(String key) {
		return m_json.has(key);
	}

	public synchronized void insertValue(String key, String value) {
		

		try {
			
			m_json.put(key, value);
			m_isInsert = true;
			m_isEmpty = false;
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	

	public synchronized void insertValueAndSave(String key, String value) {
		insertValue(key, value);
		save();
	}

	public synchronized String getValue(String key) {
		try {
		
			// A missing key makes getString throw JSONException, which is returned as null.
			return m_json.getString(key);
			
		} catch (JSONException e) {

			return null;
		}
		
	}

	public synchronized void save() {
		if(m_isInsert == false){
			return;
		}
		
		File mapfile = new File(m_filePath + m_fileName);
		// The data goes to a temporary file first, so a failed save leaves the old file whole.
		File tempfile = new File(m_filePath + m_fileName + ".tmp");
		BufferedWriter bw = null;
		try {
			tempfile.createNewFile();
			FileWriter fw = new FileWriter(tempfile);
			bw = new BufferedWriter(fw);
			
			String jsonBufStr = m_json.toString();
			jsonBufStr =  Des.enCrypto(jsonBufStr, "KEY_PLACEHOLDER");
			
			char[] jsonBuf = new char[jsonBufStr.length()];
			jsonBufStr.getChars(0, jsonBufStr.length(), jsonBuf, 0);
			bw.write(jsonBuf);
			bw.close();
			// If the rename fails, the method returns early, so m_isInsert stays true and the next
			// save tries again.
			if(!tempfile.renameTo(mapfile)){
				return;
			}

		} catch (IOException e) {
			e.printStackTrace();
			return;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return;
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			return;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return;
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			return;
		} catch (BadPaddingException e) {
			e.printStackTrace();
			return;
		} finally {
			if(bw != null){
				try {
					// bw may already be closed after the write; closing a BufferedWriter again
					// does nothing.
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		m_isInsert = false;

	

	}
	
	/**
	 * Only the file on disk is removed; the in-memory map and flags remain, so a later save with
	 * unsaved inserts writes the file again.
	 */
	public void deleteTheFile(){
		File mapfile = new File(m_filePath + m_fileName);
		if(mapfile.exists()){
			mapfile.delete();
		}
	}

	
}
