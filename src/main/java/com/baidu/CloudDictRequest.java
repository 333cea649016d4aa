/*
 * Uploads or deletes the user's cloud word lists as a multipart POST, and provides static helpers
 * that verify a sync reply and unpack it into the local word files. The constructor picks the
 * action from requestType: type 22 packs both word files into a sync body, and type 21 sends only
 * the ukey for deletion. Both types add a pcver value taken from the feature flags to the URL.
 * decodeEntry relies on the header array that parseHeader fills, using its entries as offsets and
 * lengths for the cn and en blocks. handleResponse only stores the raw reply under checkKey and
 * reports whether that write succeeded.
 */
package com.baidu;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.zip.Inflater;

import org.json.JSONObject;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.util.NetworkUtils;

/**
 * Cloud dictionary request: syncs or deletes the local word files as a multipart upload.
 */
public final class CloudDictRequest extends NetworkRequest {
    private byte[] payload;
    String ukey;
    private String checkKey;

    public CloudDictRequest(final UiCallback uiCallback, String ukey, final byte requestType, String key) {
        super(uiCallback);
        this.ukey = ukey;
        this.multipart = true;
        this.requestType = requestType;
        StringBuilder builder = new StringBuilder();
        builder.append(ResourceStrings2.uriTable[30]);
        // Only types 22 and 21 set payload and an action name. For any other type payload stays
        // null and the URL carries only the base entry and pcver.
        switch (this.requestType) {
            case 22:
                builder.append("syn");
                // outer is 1 when ImeSettings.cikuPcImport is set and 0 otherwise.
                builder.append('&').append("outer").append('=').append(ImeSettings.cikuPcImport ? 1 : 0);
                payload = buildSyncBody();
                break;
            case 21:
                builder.append("delete");
                payload = buildDeleteBody();
                break;

        }
        // The flag value is divided by 1000 before use, so a stored 1500000 is sent as pcver=1500.
        long serverTime = ImeGlobals.featureFlags.readLong((short) 2421);
        builder.append('&').append("pcver").append('=').append(serverTime / 1000);
        requestUrl = builder.toString();
        // checkKey is the file path that handleResponse later writes the raw reply to.
        this.checkKey = key;
    }

    /**
     * Decrypts the cn or en word block of a sync response and writes it to the local word file.
     * Returns 0 on success, -1 on bad data, -2 if too large, -4 if the block is empty.
     */
    public static final int decodeEntry(byte[] data, int[] header, boolean cn) {
        // The JSON header sits after the 32-character digest and the 4-byte length, hence 36 plus
        // header[1]. The cn block follows it, and the en block comes after header[7] cn bytes. For
        // example, header[1]=100 and header[7]=500 put cn at 136 and en at 636.
        int offset = 36 + header[1];
        int len;
        String outFile;
        if (cn) {
            len = header[7];
            outFile = ImeGlobals.dataDir + ResourceStrings2.fileNames[2];
        } else {
            offset += header[7];
            len = header[8];
            outFile = ImeGlobals.dataDir + ResourceStrings2.fileNames[3];
        }
        // A zero or negative block length means the block is absent. This returns -4 before any
        // bounds check runs.
        if (len <= 0) {
            return -4;
        }
        // Rejects lengths of two or less and any offset or length outside data. len is compared
        // with data.length - offset so the sum cannot overflow.
        if (len <= 2 || header[1] < 0 || header[7] < 0 || offset < 0 || offset > data.length
                || len > data.length - offset) {
            return -1;
        }
        byte[] raw = new byte[len];
        System.arraycopy(data, offset, raw, 0, len);
        byte[] decrypted = ImeGlobals.cipher.AESDecrypt(raw);
        // offset is reused here as the size cap: 2 MiB when screenDensity is at least 1.5,
        // otherwise 1 MiB.
        offset = ImeGlobals.screenDensity >= 1.5f ? 2097152 : 1048576;
        if (decrypted.length > offset) {
            return -2;
        }

        if (decrypted.length <= 0) {
            return -1;
        }

        // Returns writeDecodedFile's result, which is 0, -1 or -2.
        return writeDecodedFile(decrypted, cn, outFile);
    }

    /**
     * Checks the 32-char MD5 prefix of a sync response and reads its JSON header into header
     * (status nibbles, version, counts, data lengths). Returns the checkout example or null.
     */
    public static final String parseHeader(byte[] data, int[] header) {
        // An array shorter than 12 slots cannot hold every field, so null is returned and the
        // array is left untouched.
        if ((header != null) && (header.length >= 12)) {
            String[] lines = null;
            // More than 36 bytes are needed: 32 digest characters, the 4-byte length and at least
            // one more byte.
            if ((data != null) && (data.length > 36)) {
                // The first 32 bytes are the hex MD5 of everything after them. The two are
                // compared ignoring case, and a mismatch returns null.
                String md5 = new String(data, 0, 32);
                byte[] body = new byte[data.length - 32];
                System.arraycopy(data, 32, body, 0, body.length);
                String newMd5 = new String(DeviceEnv.md5Hex(body));
                if (!md5.equalsIgnoreCase(newMd5)) {
                    return null;
                }
                // header[6] starts at -1 and stays -1 if the JSON length is out of range.
                header[6] = -1;
                // The JSON length is a little-endian int, so bytes 01 02 00 00 give 513.
                header[1] = ((body[0] & 0xFF) | ((body[1] & 0xFF) << 8)
                        | ((body[2] & 0xFF) << 16) | ((body[3] & 0xFF) << 24));

                if ((header[1] > 0) && (header[1] + 4 <= body.length)) {
                    try {
                        String jsonRet = new String(body, 4, header[1]);
                        JSONObject json = new JSONObject(jsonRet);
                        if (json != null) {
                            // status packs five 4-bit fields. Bits 0 to 3 go to header[6] and the
                            // next four nibbles go to header[2] through header[5]. For example,
                            // status 0x21 gives header[6]=1 and header[2]=2.
                            int status = json.optInt("status");
                            header[6] = (status & 0xF);
                            header[2] = ((status >> 4) & 0xF);
                            header[3] = ((status >> 8) & 0xF);
                            header[4] = ((status >> 12) & 0xF);
                            header[5] = ((status >> 16) & 0xF);
                            header[9] = json.optInt("version");
                            header[10] = json.optInt("checkout_num");
                            header[11] = json.optInt("checkin_num");
                            // Without data_len, header[7] and header[8] keep whatever values the
                            // caller put there.
                            JSONObject lenJson = json.optJSONObject("data_len");
                            if (lenJson != null) {
                                header[7] = lenJson.optInt("cn");
                                header[8] = lenJson.optInt("en");
                            }
                            lines = new String[1];
                            lines[0] = json.optString("checkout_example");
                            // header[0]=1 marks that the JSON header was parsed.
                            header[0] = 1;
                        }
                    } catch (Exception ex) {
                        return null;
                    }
                }
            }

            // null means a size, digest, length or parse step did not pass.
            return (lines != null && lines.length > 0) ? lines[0] : null;
        }

        return null;
    }

    /**
     * Inflates data (4-byte little-endian length prefix) into outFile, skipping a UTF-8 BOM.
     * cn files are converted to UTF-16LE, written in chunks ending at a newline.
     */
    public static final byte writeDecodedFile(final byte[] data, final boolean cnCode, final String outFile) {
        if ((data != null) && (data.length >= 5)) {
            try {
                // total is the inflated size, read from the little-endian prefix, and it sizes the
                // output buffer. It is capped like decodeEntry's limit, returning -2 above 2 MiB
                // or 1 MiB. A negative prefix makes the allocation throw, which the catch turns
                // into -1.
                int total = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8) + ((data[2] & 0xFF) << 16)
                        + ((data[3] & 0xFF) << 24);
                int max = ImeGlobals.screenDensity >= 1.5f ? 2097152 : 1048576;
                if (total > max) {
                    return -2;
                }


                byte[] buffer = new byte[total];
                Inflater decompresser = new Inflater();
                decompresser.setInput(data, 4, data.length - 4);
                // inflate's returned count is not used, so total alone decides how many bytes are
                // written.
                decompresser.inflate(buffer);
                decompresser.end();


                FileOutputStream fos = new FileOutputStream(outFile);
                int index = 0;
                int pos = 0;
                // Reading the byte order mark needs at least 3 bytes in buffer. With fewer, the
                // check throws and the method returns -1.
                if (cnCode) {
                    if ((buffer[0] & 0xFF) == 0xEF && (buffer[1] & 0xFF) == 0xBB
                            && (buffer[2] & 0xFF) == 0xBF) {
                        index = 3;
                    }
                    // cn output starts with the UTF-16LE byte order mark FF FE.
                    fos.write(0xFF);
                    fos.write(0xFE);
                    pos = index;
                    for (; index < total; index++) {
                        // Text is converted in chunks, each ending just after a newline and at
                        // least six bytes long including it. Shorter lines merge into the next
                        // chunk. Since a chunk always ends on a newline byte, no UTF-8 sequence is
                        // split.
                        if (buffer[index] == '\n' && pos + 5 <= index) {
                            index++;
                            String line = new String(buffer, pos, index - pos, "UTF-8");
                            fos.write(line.getBytes("UTF-16LE"));
                            pos = index;
                        }
                    }
                    // The tail after the last chunk is written only if it spans at least five
                    // bytes.
                    if (pos + 5 <= index) {
                        String line = new String(buffer, pos, index - pos, "UTF-8");
                        fos.write(line.getBytes("UTF-16LE"));
                    }
                } else {
                    if ((buffer[0] & 0xFF) == 0xEF && (buffer[1] & 0xFF) == 0xBB
                            && (buffer[2] & 0xFF) == 0xBF) {
                        index = 3;
                    }
                    // en data is written as-is, after skipping any byte order mark.
                    fos.write(buffer, index, total - index);
                }
                System.gc();


                fos.close();
            } catch (Exception ignored) {
                return -1;
            }

            return 0;
        }

        return -1;
    }

    /**
     * Prepares one word file for upload. cn data drops its first two bytes and is re-encoded from
     * UTF-16LE to UTF-8, then any data is compressed and AES-encrypted. Null or empty input is
     * returned unchanged, and any exception yields null.
     */
    private byte[] encodeBody(byte[] body, final boolean cn) {
        try {
            if ((body != null) && (body.length > 0) && cn) {
                body = new String(body, 2, body.length - 2, "UTF-16LE").getBytes("UTF-8");
            }
            if ((body != null) && (body.length > 0)) {
                body = NetworkUtils.compress(body);
                if ((body != null) && (body.length > 0)) {
                    body = ImeGlobals.cipher.AESEncrypt(body);
                }
            }
            return body;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Builds a one-part multipart body holding the UTF-8 ukey, closed by the final boundary. Any
     * failure, including a null ukey, returns null.
     */
    private byte[] buildDeleteBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            StringBuilder builder = new StringBuilder();
            String boundStr = "--" + "6261696475696D65" + "\r\n";
            bos.write(builder.append(boundStr).append("Content-Disposition: form-data;")
                    .append("name=\"").append("ukey").append("\";").append("filename=\"")
                    .append("ukey").append("\"").append("\r\n")
                    .append("Content-Type: application/octet-stream").append("\r\n")
                    .append("\r\n").toString().getBytes());
            bos.write(ukey.getBytes("UTF-8"));
            bos.write(new StringBuilder()
                    .append("\r\n").append("--").append("6261696475696D65").append("--").append("\r\n")
                    .toString().getBytes());
            byte[] ret = bos.toByteArray();
            bos.close();
            System.gc();
            return ret;
        } catch (Exception ignored) {
            return null;
        }
    }

    private byte[] buildSyncBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        String boundStr;
        StringBuilder builder = new StringBuilder();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Each word file is read and passed through encodeBody. A file that yields null counts
            // as length 0 and is left out of the payload.
            byte[] byteCn = FileHelper.readFile(ImeGlobals.dataDir + ResourceStrings2.fileNames[2], true);
            byteCn = encodeBody(byteCn, true);
            byte[] byteEn = FileHelper.readFile(ImeGlobals.dataDir + ResourceStrings2.fileNames[3], true);
            byteEn = encodeBody(byteEn, false);
            int cnLen = (byteCn != null) ? byteCn.length : 0;
            int enLen = (byteEn != null) ? byteEn.length : 0;
            boundStr = "--" + "6261696475696D65" + "\r\n";
            bos.write(builder.append(boundStr).append("Content-Disposition: form-data;")
                    .append("name=\"").append("words").append("\";").append("filename=\"")
                    .append("words").append("\"").append("\r\n")
                    .append("Content-Type: application/octet-stream").append("\r\n")
                    .append("\r\n").toString().getBytes());
            JSONObject json = new JSONObject();
            JSONObject lenJson = new JSONObject();
            lenJson.put("cn", cnLen);
            lenJson.put("en", enLen);
            json.put("data_len", lenJson);
            // The words payload is a 4-byte little-endian length of this JSON header, then the
            // header with the cn and en lengths, then the cn and en blocks. This matches the
            // layout parseHeader and decodeEntry read from a reply.
            byte[] header = json.toString().getBytes("UTF-8");
            int len = header.length;
            byte[] buffer = new byte[4];
            buffer[0] = (byte) (len & 0xFF);
            buffer[1] = (byte) ((len >> 8) & 0xFF);
            buffer[2] = (byte) ((len >> 16) & 0xFF);
            buffer[3] = (byte) ((len >> 24) & 0xFF);
            baos.write(buffer);
            baos.write(header);
            if (cnLen > 0) {
                baos.write(byteCn);
            }

            if (enLen > 0) {
                baos.write(byteEn);
            }

            byteCn = baos.toByteArray();
            baos.close();
            // The lowercase hex MD5 of the payload precedes it, matching the 32-character digest
            // that parseHeader checks.
            bos.write(new String(DeviceEnv.md5Hex(byteCn)).toLowerCase().toString().getBytes());
            bos.write(byteCn);
            bos.write(new StringBuilder()
                    .append("\r\n")
                    .toString().getBytes());
            bos.write(new StringBuilder().append("--").append("6261696475696D65").append("\r\n")
                    .append("Content-Disposition: form-data;").append("name=\"").append("ukey").append("\";")
                    .append("filename=\"").append("ukey").append("\"").append("\r\n")
                    .append("Content-Type: application/octet-stream").append("\r\n")
                    .append("\r\n").toString().getBytes());
            // A null or empty ukey leaves the ukey part empty instead of failing the whole body.
            if (ukey != null) {
                byte[] buf = ukey.getBytes("UTF-8");
                if (buf != null && buf.length > 0) {
                    bos.write(buf);
                }
            }

            bos.write(new StringBuilder()
                    .append("\r\n").append("--").append("6261696475696D65").append("--").append("\r\n")
                    .toString().getBytes());
            byte[] ret = bos.toByteArray();
            bos.close();
            System.gc();
            return ret;
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    protected final void handleResponse(final byte[] rawData) {
        String[] data;
        boolean done = FileHelper.writeFile(checkKey, rawData);
        data = new String[1];
        if (!done) {
            data[0] = "false";
        } else {
            data[0] = "true";
        }

        listener.toUI(requestType, data);
    }

    @Override
    protected final byte[] getPostBody() {
        // Null for request types other than 21 and 22, or when building the body failed.
        return payload;
    }
}
