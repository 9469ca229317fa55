package com.zendatro.LongConn;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Builds the long connection's frames. A packet is one line of text ending in '\n':
 * "TYPE SEQNO FIELD...", single spaces between, TYPE a CmdsConstant.CMDSTR name. Fields that may
 * hold any text or bytes (token, file name, type, device id, file data) are Base64, so no field
 * holds a space or a line break.
 * The packets: "auth SEQ TOKEN", "mss SEQ REDUCECOUNT", "hb SEQ",
 * "file_ul_begin SEQ NAME SIZE TYPE DEVICEID", "file_ul SEQ DATA", "file_ul_end SEQ BEGINSEQ".
 * The server answers each with "TYPE SEQ ok" or "TYPE SEQ fail" (the packet's own type and
 * number), and may send the notice "iphost 0 IP HOST".
 */
public class ParsePackKits {

	/** Ends a packet body with the line break that closes the frame. */
	public static String buildPack(String body){
		return body+"\n";
	}

	public static byte[] charToByteArray(char[] chars){
		return new String(chars).getBytes(StandardCharsets.UTF_8);
	}

	/** A packet body: type, sequence number, then the fields. */
	String body(CmdsConstant.CMDSTR type,int seqNo,Object... fields){
		StringBuilder body=new StringBuilder(type.name()).append(' ').append(seqNo);
		for(Object field:fields)
			body.append(' ').append(field);
		return body.toString();
	}

	/** A text field: Base64 of its UTF-8 bytes. */
	String encode(String text){
		return encode(text.getBytes(StandardCharsets.UTF_8));
	}

	String encode(byte[] data){
		return Base64.getEncoder().encodeToString(data);
	}
}
