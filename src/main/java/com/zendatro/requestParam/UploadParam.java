package com.zendatro.requestParam;

/**
 * What an upload's begin packet names: the file's name, its size in bytes, its type (e.g. "amr",
 * "jpg") and the watch it is for.
 */
public class UploadParam {
	private final String fileName;
	private final long fileSize;
	private final String fileType;
	private final String deviceId;

	public UploadParam(String fileName,long fileSize,String fileType,String deviceId){
		this.fileName=fileName;
		this.fileSize=fileSize;
		this.fileType=fileType;
		this.deviceId=deviceId;
	}

	public String getFileName() { return fileName; }
	public long getFileSize() { return fileSize; }
	public String getFileType() { return fileType; }
	public String getDeviceId() { return deviceId; }
}
