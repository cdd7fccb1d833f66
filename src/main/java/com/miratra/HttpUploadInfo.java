/*
 * Holds a file path and splits it at the last '/' into a directory that keeps the trailing slash
 * and a bare file name; with null input or no slash, both parts stay null.
 */
package com.miratra;

public class HttpUploadInfo {
	
	private String m_fileFullPathAndName = null;
	private String m_filePath = null;
	private String m_fileName = null;
	
	public HttpUploadInfo(String fileFullPathAndName){	
		m_fileFullPathAndName = fileFullPathAndName;
		
		if(m_fileFullPathAndName != null){
			int idx = m_fileFullPathAndName.lastIndexOf("/");
			if(idx != -1){
				m_filePath = m_fileFullPathAndName.substring(0,idx+1);
				m_fileName = m_fileFullPathAndName.substring(idx+1);
			}
		}
	}
	
	public String getFileFullPathAndName(){
		return m_fileFullPathAndName;
	}
	
	public String getFilePath(){
		return m_filePath;
	}
	public String getFileName(){
		return m_fileName;
	}

}
