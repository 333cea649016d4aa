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
	private String input;
	private boolean pending;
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

    private int checksum(byte[] data) {
        int i = data.length;
        byte a;
        byte b;
        byte c;
        byte d;
        a = 0;
        b = 0;
        c = 0;
        d = 0;
        int ret;

        // XOR the data column-wise in groups of four bytes
        for (int i1 = 0; i1 < i; i1+=4) {
            a ^= data[i1];
            if (i1 + 1 == i)
                break;
            b ^= data[i1 + 1];
            if (i1 + 2 == i)
                break;
            c ^= data[i1 + 2];
            if (i1 + 3 == i)
                break;
            d ^= data[i1 + 3];
        }
        ret = ((a & 0xff) << 24) + ((b & 0xff) << 16) + ((c & 0xff) << 8)
                + (d & 0xff);
        return ret;
    }

    private void xorDecode(byte[] data)
    {
    	int i;
    	for(i = 0; i < data.length; i++)
        	data[i] ^= 0xad;
    }


    private byte[] extractPayload(byte[] data)
    {
        int i;
        int j;
        int k;
        int l;
        byte abyte0[];
        j = data.length;
        l = 0;
        for(k = 0; k < j; k++)
        {
        	if(data[k] != 34)
                continue;
            l++;
            if(l == 3)
            {
                int i1 = k + 1;
                if(i1 >= j || data[i1] != 84)
                    break;
            } else
            if(l == 14)
            {
                i = j - k - 2;
                if(i <= 0)
                    break;
                abyte0 = new byte[i];
                System.arraycopy(data, k + 2, abyte0, 0, i);
                return abyte0;
            }
        }

        abyte0 = null;
    	return abyte0;
    }
    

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
    protected final void handleResponse(byte abyte0[]) {
        String s;
        int i;
        int j;
        int k;
        int l;
        int i1;
        byte abyte1[];
        abyte1 = extractPayload(abyte0);
        if(listener == null)
            return;
        if(abyte1 == null)
        {
            listener.toUI(requestType, null);
            return;
        }
        j = abyte1.length;
        k = 0;
        l = 0;
        while(k < j) 
        {
            if(abyte1[k] != 34)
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
        if(k >= j)
            k = 0;

        if(input.indexOf(',') <= 0)
        {
            i = 0;
            for(i1 = k + 2; i1 < j && abyte1[i1] >= 48 && abyte1[i1] <= 57; i1++)
            {
                if(i != 0)
                    i *= 10;
                i += abyte1[i1] - 48;
            }

            if(i != countInputSegments(input))
            {
                listener.toUI(requestType, null);
                return;
            }
        }
        
        if(k != 0)
        {
            s = new String(abyte1, l + 1, k - l - 1);
            if(!useUdp)
                s = unescapeUnicode(s);
            if(ImeSettings.big5)
            {
                char []temp = s.toCharArray();
                int m = 0;
                m = temp.length;
                if (m > 0) {
                	StringBuilder stringbuilder = new StringBuilder();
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

	@Override
	protected DatagramPacket buildPacket(byte[] data) {
        DatagramPacket datagrampacket;
        datagrampacket = null;
        if(data == null)
            return datagrampacket;
        try
        {
            InetAddress inetaddress = InetAddress.getByName(ResourceStrings2.uriTable[12]);
            datagrampacket = new DatagramPacket(data, data.length, inetaddress, 4040);
        }
        catch(Exception exception)
        {
            datagrampacket = null;
        }
        return datagrampacket;
   }

    @Override
    protected void handlePacket(byte abyte0[]) {
        int i;
        byte abyte1[];
        if(listener == null)
            return;
        if(abyte0 == null || abyte0.length < 12)
            return;
        i = ((abyte0[10] & 0xff) << 8) + (abyte0[11] & 0xff);
        if(i > abyte0.length - 12)
            return;
        abyte1 = new byte[i];
        System.arraycopy(abyte0, 12, abyte1, 0, i);
        xorDecode(abyte1);
        try
        {
            handleResponse(abyte1);
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return;
   }

	@Override
	protected byte[] getPacketData() {
        int tempTag;
        String as;
        byte ach[];
        as = buildQuery();
        ach = null;
        int g;
        if(as == null)
            return ach;
        byte[] querytemp = null;
        try
        {
            querytemp = as.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException unsupportedencodingexception)
        {
            querytemp = null;
        }
        if(querytemp == null)
        {
            return ach;
        }
        else
        {
        	xorEncode(querytemp);
        	tempTag = checksum(querytemp);
        	g = querytemp.length;
        	int l = (1 + (1 + (4 + (4 + (2 + g)))));
        	if(l < 1024)
        	{
        		ach = new byte[l];
        		ach[0] = 1;
        		ach[1] = 1;
        		char ch1 = ((char)((seed >> 24) & 255));
        		ach[2] = (byte)ch1;
        		ch1 = ((char)((seed >> 16) & 255));
        		ach[3] = (byte)ch1;
        		ch1 = ((char)((seed >> 8) & 255));
        		ach[4] = (byte)ch1;
        		ch1 = ((char)(seed & 255));
        		ach[5] = (byte)ch1;
        		ch1 = ((char)((tempTag >> 24) & 255));
        		ach[6] = (byte)ch1;
        		ch1 = ((char)((tempTag >> 16) & 255));
        		ach[7] = (byte)ch1;
        		ch1 = ((char)((tempTag >> 8) & 255));
        		ach[8] = (byte)ch1;
        		ch1 = ((char)(tempTag & 255));
        		ach[9] = (byte)ch1;
        		ch1 = ((char)((g >> 8) & 255));
        		ach[10] = (byte)ch1;
        		ch1 = ((char)(g & 255));
        		ach[11] = (byte)ch1;
        		System.arraycopy(querytemp, 0, ach, 12, g);
        	}
        	return ach;
        }
   }

    public final boolean isPending()
    {
        return pending;
    }

    public final void clearPending()
    {
        pending = false;
    }
}
