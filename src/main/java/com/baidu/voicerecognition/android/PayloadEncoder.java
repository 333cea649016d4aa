package com.baidu.voicerecognition.android;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Compresses the JSON part of an upload with zlib. The caller overwrites the two-byte zlib header
 * with its own marker.
 */
final class PayloadEncoder {

	static byte[] compress(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
		byte[] chunk = new byte[1024];
		while (!deflater.finished()) {
			int n = deflater.deflate(chunk);
			out.write(chunk, 0, n);
		}
		deflater.end();
		return out.toByteArray();
	}

	private PayloadEncoder() {
	}
}
