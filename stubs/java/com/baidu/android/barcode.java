/*
 * Stand-in for the native barcode decoder (com.baidu.android.barcode) that the QR scanner's
 * FrameDecoder calls. It decodes a QR code in the pixels with ZXing and writes the text's bytes as
 * FrameDecoder reads them: the bytes of the code's byte segments as they were encoded when the
 * text goes beyond ASCII (else the text itself), then a 0 byte; decode returns that length with the 0.
 */
package com.baidu.android;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class barcode {
    private final QRCodeReader reader = new QRCodeReader();

    /** Returns the bytes written including the final 0, or 0 when no QR code is found. */
    public int decode(int[] argb, byte[] out, int width, int height) {
        if (argb == null || out == null || out.length == 0 || width <= 0 || height <= 0
                || argb.length < width * height)
            return 0;
        int[] pixels = argb.length == width * height ? argb : java.util.Arrays.copyOf(argb, width * height);
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            return 0;
        } finally {
            reader.reset();
        }
        byte[] text = textBytes(result);
        int n = Math.min(text.length, out.length - 1);
        System.arraycopy(text, 0, out, 0, n);
        out[n] = 0;
        return n + 1;
    }

    /**
     * Text beyond ASCII comes in byte segments, whose charset ZXing can only guess: their bytes are
     * handed over as encoded, for FrameDecoder to choose between GB2312 and UTF-8. ASCII text (which
     * may mix numeric and alphanumeric segments with byte ones) is taken whole from the result.
     */
    @SuppressWarnings("unchecked")
    private static byte[] textBytes(Result result) {
        String text = result.getText();
        Map<ResultMetadataType, Object> metadata = result.getResultMetadata();
        Object segments = metadata == null ? null : metadata.get(ResultMetadataType.BYTE_SEGMENTS);
        if (text != null && !isAscii(text) && segments instanceof List && !((List<?>) segments).isEmpty()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (byte[] segment : (List<byte[]>) segments)
                bytes.write(segment, 0, segment.length);
            return bytes.toByteArray();
        }
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    private static boolean isAscii(String text) {
        for (int i = 0; i < text.length(); i++)
            if (text.charAt(i) >= 128)
                return false;
        return true;
    }
}
