package com.zendatro.LongConn;

import com.zendatro.requestParam.UploadParam;

/**
 * Bodies of the upload packets: begin (what UploadParam names), a part (the bytes), end (the
 * begin packet's sequence number).
 */
public class FileTrasmitPackBuilder {

	public static String buildFileBeginCmd(int seqNo,UploadParam uploadParam,ParsePackKits kits){
		return kits.body(CmdsConstant.CMDSTR.file_ul_begin,seqNo,kits.encode(uploadParam.getFileName()),
				uploadParam.getFileSize(),kits.encode(uploadParam.getFileType()),kits.encode(uploadParam.getDeviceId()));
	}

	public static String buildFileParts(int seqNo,byte[] file,ParsePackKits kits){
		return kits.body(CmdsConstant.CMDSTR.file_ul,seqNo,kits.encode(file));
	}

	public static String buildFileEndCmd(int seqNo,int beginSeqNo,ParsePackKits kits){
		return kits.body(CmdsConstant.CMDSTR.file_ul_end,seqNo,beginSeqNo);
	}
}
