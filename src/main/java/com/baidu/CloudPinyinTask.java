/*
 * Sends the current pinyin input to a cloud conversion service and turns the reply into a
 * candidate for the UI. request() picks the transport: HTTP with a URL-encoded query from
 * buildQuery(), or UDP. On UDP, getPacketData() wraps the same query, XOR-encoded, in a 12-byte
 * header, and handlePacket() strips and decodes the reply. Both paths end in handleResponse(),
 * which pulls the quoted result out of the payload and checks the echoed segment count. It then
 * reports ["T", input, result] or null through listener.toUI with requestType 36.
 */
package com.baidu;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.URLEncoder;

public final class CloudPinyinTask extends NetworkRequest
{    
	/**
	 * Raw input of the latest request; buildQuery, countInputSegments and handleResponse all read
	 * it, so request() must set it before anything else runs.
	 */
	private String input;
	private boolean pending;
    /**
     * Its four bytes go big-endian into positions 2-5 of every UDP header.
     */
    private static int seed;

    /**
     * 构造函数.
     *
     * @param uiCallback UI接口
     */
    public CloudPinyinTask(UiCallback uiCallback)
    {
        super(uiCallback);
        requestType = 36;
        useLongTimeout = false;
        pending = false;
    }

    public static String unescapeUnicode(String s)
    {
        StringBuilder stringbuilder;
        int end;
        int i;
        stringbuilder = new StringBuilder();
        end = s.length();
        i = 0;
        
        char c;
        while(i < end)
        {
            c = s.charAt(i);
            if(c == '\\')
            {
                int j;
                int u;
                j = i + 1;
                // 117 is the char code of 'u'.
                u = 117;
                if(j != end && s.charAt(j) == u)
                {
                    int k = i + 2;
                    int start = k + 4;            
                    char c2 = (char) Integer.parseInt(s.substring(k, start), 16);
                    stringbuilder.append(c2);
                    i = start;
                    continue;
                }
            }
            stringbuilder.append(c);
            i++;
        }
        
        return stringbuilder.toString();
    }

    /**
     * Counts what the server should echo. When '|' or ',' appears past the first character, the
     * result is the number of comma-separated pieces; otherwise it is the character count. So
     * "a,b,c" gives 3 and "nihao" gives 5.
     */
    private final int countInputSegments(String s) {
        String split[] = null;
        int iRet;
        iRet = s.indexOf('|');
        if(iRet > 0)
        {
            split = s.split("\\,");
            iRet = split.length;
        } else
        {
            iRet = s.indexOf(',');
            if(iRet > 0)
            {
                split = s.split("\\,");
                iRet = split.length;
            } else
            {
                iRet = s.length();
            }
        }
        return iRet;
    }

    /**
     * XORs every byte with 0xAD in place; xorDecode undoes it, because XOR with the same value is
     * its own inverse.
     */
    private void xorEncode(byte[] data) {
        int i = data.length;
        if(i == 0)
            return;
        for (int k = 0; k < i; k++) {            
            int op_b = 0;
            op_b ^= 0xAD;
            data[k] ^= op_b;           
        }
    }

    /**
     * Folds the data into 32 bits by XORing the bytes at offsets 0, 1, 2 and 3 mod 4 into the top,
     * second, third and low byte. For bytes 1,2,3,4,5: a = 1^5 = 4, b = 2, c = 3, d = 4, giving
     * 0x04020304; empty data gives 0.
     */
    private int checksum(byte[] data) {
        int length = data.length;
        byte a;
        byte b;
        byte c;
        byte d;
        a = 0;
        b = 0;
        c = 0;
        d = 0;

        // XOR the data column-wise in groups of four bytes
        for (int offset = 0; offset < length; offset+=4) {
            a ^= data[offset];
            // Stops as soon as the data ends inside a group, so no index past the end is read.
            if (offset + 1 == length)
                break;
            b ^= data[offset + 1];
            if (offset + 2 == length)
                break;
            c ^= data[offset + 2];
            if (offset + 3 == length)
                break;
            d ^= data[offset + 3];
        }
        return ((a & 0xff) << 24) + ((b & 0xff) << 16) + ((c & 0xff) << 8)
                + (d & 0xff);
    }

    private void xorDecode(byte[] data)
    {
    	int i;
    	for(i = 0; i < data.length; i++)
        	data[i] ^= 0xad;
    }


    /**
     * Scans for double-quote bytes (34). The third must be followed by 'T' (84) or the reply is
     * rejected. At the fourteenth, everything from two bytes after it is returned. Null means the
     * reply was rejected, had too few quotes or had nothing after the fourteenth.
     */
    private byte[] extractPayload(byte[] data)
    {
        int size;
        int length;
        int k;
        int quotes;
        byte payload[];
        length = data.length;
        quotes = 0;
        for(k = 0; k < length; k++)
        {
        	if(data[k] != 34)
                continue;
            quotes++;
            if(quotes == 3)
            {
                int next = k + 1;
                if(next >= length || data[next] != 84)
                    break;
            } else
            if(quotes == 14)
            {
                // Skips the quote and the one byte after it.
                size = length - k - 2;
                if(size <= 0)
                    break;
                payload = new byte[size];
                System.arraycopy(data, k + 2, payload, 0, size);
                return payload;
            }
        }

        return null;
    }
    

    /**
     * Builds the key=value query used by both transports. For HTTP the fields are joined with '&'
     * and URL-encoded; for UDP they are joined with tabs and left raw. A '|' past the first char
     * gives inputtype sp, a ',' gives t9py, anything else py. HTTP asks for unicode result coding
     * and UDP for UTF-8, which is why handleResponse unescapes only on HTTP.
     */
    private final String buildQuery()
    {
        StringBuilder stringBuilder;
        char ch;
        String inputType;
        
        ch    = (!useUdp) ? '&' : '\t';
        if(input.indexOf('|') > 0)
            inputType = "sp";
        else if(input.indexOf(',') > 0)
            inputType = "t9py";
        else
            inputType = "py";

        stringBuilder = new StringBuilder();
        stringBuilder.append("input=");
        stringBuilder.append((!useUdp) ? URLEncoder.encode(input) : input);
        stringBuilder.append(ch);
        stringBuilder.append("inputtype=");
        stringBuilder.append(inputType);
        stringBuilder.append(ch);
        stringBuilder.append("inputcoding=ascii");
        stringBuilder.append(ch);
        stringBuilder.append("bg=0");
        stringBuilder.append(ch);
        stringBuilder.append("ed=1");
        stringBuilder.append(ch);
        stringBuilder.append("result=hanzi");
        stringBuilder.append(ch);
        stringBuilder.append(useUdp ? "resultcoding=utf-8" : "resultcoding=unicode");
        stringBuilder.append(ch);
        stringBuilder.append("version=1");
        stringBuilder.append(ch);
        stringBuilder.append("clientinfo=androidphone");
        if(!useUdp)
            stringBuilder.append(URLEncoder.encode("|"));
        else
            stringBuilder.append('|');
        stringBuilder.append(ImeGlobals.cloudUrl);
        stringBuilder.append(ch);
        stringBuilder.append("ch_en=1");
        stringBuilder.append(ch);
        stringBuilder.append("appid=");
        stringBuilder.append((!useUdp) ? URLEncoder.encode(ImeGlobals.hintText) : ImeGlobals.hintText);
        return stringBuilder.toString();
    }

	/**
	 * UDP is used unless upgradeStatus is not 3 and the dictionary is loaded. Only HTTP needs
	 * requestUrl, built from uriTable[11] plus the query. input and useUdp are set before
	 * connect() because buildQuery reads both.
	 */
	public final void request(String s)
    {
        input = s;
        boolean flag;
        if(ImeGlobals.upgradeStatus != 3 && ImeGlobals.isDictLoaded)
            flag = false;
        else
            flag = true;
        useUdp = flag;       
        if(!useUdp)
            requestUrl = (new StringBuilder()).append(ResourceStrings2.uriTable[11]).append(buildQuery()).toString();
        pending = true;
        connect();
    }

    @Override
    protected final void handleResponse(byte response[]) {
        String s;
        int segmentCount;
        int length;
        int k;
        int l;
        int pos;
        byte payload[];
        // Extraction happens first, but with no listener nothing is reported at all.
        payload = extractPayload(response);
        if(listener == null)
            return;
        if(payload == null)
        {
            listener.toUI(requestType, null);
            return;
        }
        length = payload.length;
        k = 0;
        l = 0;
        // Finds the first two quote bytes: l ends at the opening quote and k at the closing one.
        while(k < length) 
        {
            if(payload[k] != 34)
            {
                k++;
                continue;
            }
            if(l != 0)
                break;
            l = k;
            k++;
        }
        // fewer than two quotes found
        if(k >= length)
            k = 0;

        // Without commas, the reply carries the segment count as decimal digits starting two bytes
        // after the closing quote; digits "12" parse as 1, then 1*10+2 = 12. If this differs from
        // countInputSegments(input), the reply does not match the input and null is reported.
        if(input.indexOf(',') <= 0)
        {
            segmentCount = 0;
            for(pos = k + 2; pos < length && payload[pos] >= 48 && payload[pos] <= 57; pos++)
            {
                if(segmentCount != 0)
                    segmentCount *= 10;
                segmentCount += payload[pos] - 48;
            }

            if(segmentCount != countInputSegments(input))
            {
                listener.toUI(requestType, null);
                return;
            }
        }
        
        if(k != 0)
        {
            // Text strictly between the two quotes, decoded with the platform default charset.
            s = new String(payload, l + 1, k - l - 1);
            if(!useUdp)
                s = unescapeUnicode(s);
            // With big5 set, chars 1-127 pass through and every other char is replaced by the
            // core's PlFindFT lookup.
            if(ImeSettings.big5)
            {
                char []temp = s.toCharArray();
                int m = 0;
                m = temp.length;
                if (m > 0) {
                	StringBuilder stringbuilder = new StringBuilder();
                    // Reuses l as the loop index; its quote position is no longer needed.
                    for (l = 0; l < m; l++) {
                    	if (temp[l] > 0 && temp[l] < 128) {
                    		stringbuilder.append(temp[l]);
                    	} else {
                    		s = ImeGlobals.core.PlFindFT(String.valueOf(temp[l]));
                    		stringbuilder.append(s);
                    	}
                    }
                    s = stringbuilder.toString();
                }
            }
        } else
        {
            s = null;
        }
        if(s == null || s.trim().length() <= 0)
        {
            listener.toUI(requestType, null);
            return;
        } else
        {
        	// Result array: marker "T", the input as sent, and the converted text.
        	String tempStrings[] = new String[3];
            tempStrings[0] = "T";
            tempStrings[1] = input;
            tempStrings[2] = s;           
            if(ImeGlobals.cursorMode == -1)
                ImeGlobals.cursorMode = 1;
            listener.toUI(requestType, tempStrings);
            return;
        }
    }

	/**
	 * Addresses the packet to host uriTable[12] on UDP port 4040; a null payload or a failed
	 * lookup yields null.
	 */
	@Override
	protected DatagramPacket buildPacket(byte[] data) {
        DatagramPacket packet;
        packet = null;
        if(data == null)
            return packet;
        try
        {
            InetAddress address = InetAddress.getByName(ResourceStrings2.uriTable[12]);
            packet = new DatagramPacket(data, data.length, address, 4040);
        }
        catch(Exception exception)
        {
            packet = null;
        }
        return packet;
   }

    /**
     * The reply starts with a 12-byte header whose bytes 10-11 hold the payload length big-endian,
     * so 0x01,0x2C gives 300. Packets shorter than the header, or claiming more bytes than they
     * carry, are dropped without reporting. The payload is XOR-decoded, and any exception from
     * handleResponse is printed and swallowed.
     */
    @Override
    protected void handlePacket(byte packet[]) {
        int length;
        byte payload[];
        if(listener == null)
            return;
        if(packet == null || packet.length < 12)
            return;
        length = ((packet[10] & 0xff) << 8) + (packet[11] & 0xff);
        if(length > packet.length - 12)
            return;
        payload = new byte[length];
        System.arraycopy(packet, 12, payload, 0, length);
        xorDecode(payload);
        try
        {
            handleResponse(payload);
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return;
   }

	/**
	 * Packet layout: bytes 0-1 are both 1, 2-5 hold seed, 6-9 the checksum, 10-11 the query
	 * length, then the XOR-encoded UTF-8 query; multi-byte fields are big-endian. The total is 12
	 * plus the query length and must stay under 1024. A query over 1011 bytes therefore returns
	 * null, as does an encoding failure.
	 */
	@Override
	protected byte[] getPacketData() {
        int tempTag;
        String query;
        byte packet[];
        query = buildQuery();
        packet = null;
        int queryLength;
        if(query == null)
            return packet;
        byte[] querytemp = null;
        try
        {
            querytemp = query.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException unsupportedencodingexception)
        {
            querytemp = null;
        }
        if(querytemp == null)
        {
            return packet;
        }
        else
        {
        	xorEncode(querytemp);
        	// The checksum covers the encoded bytes, exactly as sent.
        	tempTag = checksum(querytemp);
        	queryLength = querytemp.length;
        	int packetLength = (1 + (1 + (4 + (4 + (2 + queryLength)))));
        	if(packetLength < 1024)
        	{
        		packet = new byte[packetLength];
        		packet[0] = 1;
        		packet[1] = 1;
        		char ch1 = ((char)((seed >> 24) & 255));
        		packet[2] = (byte)ch1;
        		ch1 = ((char)((seed >> 16) & 255));
        		packet[3] = (byte)ch1;
        		ch1 = ((char)((seed >> 8) & 255));
        		packet[4] = (byte)ch1;
        		ch1 = ((char)(seed & 255));
        		packet[5] = (byte)ch1;
        		ch1 = ((char)((tempTag >> 24) & 255));
        		packet[6] = (byte)ch1;
        		ch1 = ((char)((tempTag >> 16) & 255));
        		packet[7] = (byte)ch1;
        		ch1 = ((char)((tempTag >> 8) & 255));
        		packet[8] = (byte)ch1;
        		ch1 = ((char)(tempTag & 255));
        		packet[9] = (byte)ch1;
        		ch1 = ((char)((queryLength >> 8) & 255));
        		packet[10] = (byte)ch1;
        		ch1 = ((char)(queryLength & 255));
        		packet[11] = (byte)ch1;
        		System.arraycopy(querytemp, 0, packet, 12, queryLength);
        	}
        	return packet;
        }
   }

    /**
     * True from request() until the caller calls clearPending().
     */
    public final boolean isPending()
    {
        return pending;
    }

    public final void clearPending()
    {
        pending = false;
    }
}
