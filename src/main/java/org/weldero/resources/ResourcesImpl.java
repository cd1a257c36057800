/*
 * Loads settings from weldero.ini in the working directory once, at construction, and answers
 * lookups by key.
 */
package org.weldero.resources;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ResourcesImpl implements IResources {

	private final String FILE_ini = "weldero.ini";
	private Properties params = new Properties();

	public ResourcesImpl(){
		// A missing or unreadable file is ignored, which leaves params empty so every lookup
		// returns null.
		try(InputStream in = new FileInputStream(FILE_ini)){
			params.load(in);
		}catch(IOException e){
			
		}
	}

	@Override
	public String getIniParam(String name){
		return params.getProperty(name);
	}
}
