/*
 * Reads whole files, app assets and streams into strings, writes strings to files, and deletes
 * file trees. Each read method opens its own stream, drains it through convertStreamToString and
 * then closes it, and no state is kept between calls.
 */
package com.solrenor.fimtrial.Helpers;

import android.content.res.AssetManager;

import com.solrenor.fimtrial.MainActivity;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class FileHelper {
	
	/**
	 * Returns "" instead of throwing when nothing exists at filePath; read errors on an existing
	 * file still propagate as IOException.
	 */
	public static String readFileAsString(String filePath) throws java.io.IOException{
		
		String datas = "";
		
		File file = new File(filePath);
		
		if (file.exists()) {
			FileInputStream inputStream = new FileInputStream(filePath);
			
			datas = convertStreamToString(inputStream);
			inputStream.close();					
	    }	
		
	    return datas;
	}
	
	
	public static void saveStringAsFile(String theString, String filePath) throws java.io.IOException{
		// FileWriter truncates any existing file, so the string replaces the old content; closing
		// in finally flushes the buffered text even when write throws.
		FileWriter fileWriter = new FileWriter(filePath);
		BufferedWriter writer = new BufferedWriter( fileWriter );
        try {
            writer.write( theString );
        } finally {
            writer.close();
        }
	}
	
	/**
	 * Unlike the other methods this is an instance method, and it reads through the asset manager
	 * of the activity returned by MainActivity.getActivity().
	 */
	public String readAssetsFileAsString(String fileName) throws java.io.IOException{
		
		AssetManager assetManager = MainActivity.getActivity().getAssets();
		InputStream inputStream = assetManager.open(fileName);
		
		String datas = convertStreamToString(inputStream);
		
		inputStream.close();
			
	    return datas;
	}
	
	public static String readInternalFileAsString(String filename) throws java.io.IOException{
		// There is no existence check here, so a missing file surfaces as the
		// FileNotFoundException thrown by FileInputStream.
		FileInputStream inputStream = new FileInputStream(filename);
		
		String datas = convertStreamToString(inputStream);
		
		inputStream.close();
			
	    return datas;
	}
	
	/**
	 * A null stream yields ""; otherwise all bytes are copied into memory 1024 at a time until
	 * read returns -1.
	 */
	private static String convertStreamToString(InputStream stream) throws java.io.IOException{
		if (stream != null) {
		    ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
			
		    byte[] buffer = new byte[1024];
		    int n;
		    while ((n = stream.read(buffer)) != -1) {
		        // The bytes are decoded once at the end with the default charset, so a multi-byte
		        // character split across two reads stays whole.
		        fileContent.write(buffer, 0, n);
		    }
		    
		    return fileContent.toString();
		} 
	    return "";
	}
	
	public static void deleteRecursive(File fileOrDirectory) {
	    // Children are deleted first because a directory must be empty before File.delete can
	    // remove it.
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);

	    fileOrDirectory.delete();
	}
}
