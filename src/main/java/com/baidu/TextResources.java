/*
 * Keeps one shared set of string tables loaded from asset files: three string arrays, a
 * translation array paired with the second one, and a string-to-index map. count(type) loads the
 * matching array on first use from the ResourceStrings2.fileNames entry, decoding it with
 * loadStringArray. fillStrings only reads arrays already loaded, so count must run first.
 * translate swaps second-table strings for their translations on low-density screens, and reset
 * drops all tables so the next count reloads them.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.InputStream;
import java.util.HashMap;

public final class TextResources{

	private Context mContext;
	
	private static TextResources instance=null;
	
    private String[] secondaryStrings ;
    private String[] primaryStrings;
    private String[] translations;
    private String[] tertiaryStrings;
    
    private HashMap<String, Integer> indexMap;
    
    private TextResources(Context context) {
    	mContext = context;
    	reset();
	}
    
    public final static TextResources getInstance(Context context) {
    	if (instance == null) {
    		synchronized (TextResources.class) {
				if(instance == null) {
					// Only the context passed on the first call is kept; contexts from later calls
					// are ignored.
					instance = new TextResources(context);
				}
			}
    	}
    	return instance;
    }
    
    public final int fillStrings(byte type, CoreString[] dstStrings, int offset){
        int i, k, u, len = 0;
        String[] strings = null;
        switch(type){
            case 1:
                strings = primaryStrings;
                u = -22;
                break;
            case 2:
                strings = secondaryStrings;
                u = -21;
                break;
            case 3:
            	strings = tertiaryStrings;
            	u = -25;
            	break;
            default:
                strings = null;
                u = 0;
                break;
        }
        if(strings!=null){
            // Copies from offset into dstStrings, tagging each with the type's index; slots past
            // the end get null. With 10 strings, offset 8 and 5 slots, slots 0 and 1 get strings 8
            // and 9, and slots 2 to 4 get null.
            k = strings.length - offset; // 至多可用字串数
            len = (null!=dstStrings)?dstStrings.length:0; // 期望的字串数
            for(i=0;i<len;++i){
                if(i<k){ // 若仍有字串
                    dstStrings[i]=new CoreString();
                    dstStrings[i].value = strings[offset+i]; // 填充之
                    dstStrings[i].index = u;
                }else
                    dstStrings[i]=null; // 字串不存在
            }
        }
        if(null!=strings)
        	len=strings.length;
        // Returns the whole array length rather than the number copied, or 0 for an unknown type
        // or an unloaded array.
        return len; // 可用字串数
    }

	public final String translate(String src){
        // At density 1.5 and above, translations are not loaded and the input is returned
        // unchanged.
        if(ImeGlobals.screenDensity >= 1.5)
            return src;
        final String []r=secondaryStrings;
        final String []d=translations;
        // Translating needs both arrays and equal lengths, since entry i of one pairs with entry i
        // of the other.
        if(null==r || null==d || r.length!=d.length)
            return src;
        for(int i=0;i<r.length;++i){
            if(r[i].equals(src))
                return d[i];
        }
        return src;
    }

    public int indexOf(String source){
    	int index = -1 ;
    	// -1 means the string was never put or the map was reset.
    	if (indexMap!=null&&indexMap.containsKey(source)) {
    		index = indexMap.get(source).intValue();
		}
    	return index;
    }

	public final static String[] loadStringArray(Context context, String path) {
		byte [] dataBuffer = null ;
		int dataLength = 0 ;
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open(path);
			dataLength = inputStream.available();
			dataBuffer = new byte[dataLength];
			// The file is read with one read call sized by available(), and the returned length
			// bounds the parse.
			dataLength = inputStream.read(dataBuffer);
		} catch (Exception e) {
			e.printStackTrace();
			dataBuffer = null ;
			dataLength = 0;
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		// The file starts with a 4-byte little-endian count, and each entry is a 4-byte
		// little-endian byte length followed by that many bytes of UTF-16LE text.
		if (dataLength <= 4 || dataBuffer == null)
			return null;
		String [] strings = null;
		//以小端方式读取字串数
		int count = (dataBuffer[0]&0xff)
		| ((dataBuffer[1]&0xff)<<8
		| (dataBuffer[2]&0xff)<<16
		| (dataBuffer[3]&0xff)<<24);
		// A count of zero or less returns null, and so does a failed read or a file of 4 bytes or
		// fewer.
		if (count <= 0) return strings;
		strings = new String[count];
		// Each pass moves past the 4-byte length and then the text. Entries stay null if the data
		// ends before the count is reached or if decoding fails.
		for (int i = 4,j = 0, len = 0; i < dataLength && j < count ; i+= len,j++) {

			len = (dataBuffer[i+0]&0xff);

			//对于小端则左右颠倒
			len |= (dataBuffer[i+1]&0xff)<<8;
			len |= (dataBuffer[i+2]&0xff)<<16;
			len |= (dataBuffer[i+3]&0xff)<<24;

			i+=4;

			try {
				strings[j] = new String(dataBuffer, i, len, "UTF-16LE");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return strings;
    }

	public final int count(byte type) {
		if (mContext == null)
			return 0;

		switch(type){
		case 1:
			if (primaryStrings == null) {
				primaryStrings = loadStringArray(mContext, ResourceStrings2.fileNames[59]);
			}
			return primaryStrings == null ? 0 : primaryStrings.length;
		case 2:
			if(secondaryStrings==null) {
				secondaryStrings = loadStringArray(mContext, ResourceStrings2.fileNames[57]);
			}
			// Translations load only on screens below density 1.5, which matches the check in
			// translate.
			if (translations==null) {
				if (ImeGlobals.screenDensity < 1.5) {
					translations = loadStringArray(mContext, ResourceStrings2.fileNames[58]);
				}
			}
			return secondaryStrings==null?0:secondaryStrings.length;
		case 3:
			if (tertiaryStrings == null) {
				tertiaryStrings = loadStringArray(mContext, ResourceStrings2.fileNames[67]);
			}
			return tertiaryStrings == null ? 0 : tertiaryStrings.length;
		default:
			return 0;
		}
	}

    public void put(String str, int index) {
    	if(indexMap==null)
			indexMap = new HashMap<String, Integer>();
    	// An existing key is overwritten with the new index.
    	indexMap.put(str, index);
    }

	public final void reset(){
		secondaryStrings=null;
		primaryStrings=null;
		translations=null;
		tertiaryStrings=null;
		// The map is dropped as well as cleared, so indexOf returns -1 until put runs again.
		if (indexMap!=null){
			indexMap.clear();
			indexMap = null;
		}
	}
}
