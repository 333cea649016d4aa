/*
 * Loads skin settings, either as a single background bitmap from app-private files or from a
 * section-based data file. The sections and values parsed from that file fill the fields below and
 * set presence bits in flags. load resets everything through clean and, for the file case, hands
 * the bytes to the inherited load2 parser. The onSection and onValue overrides turn section codes
 * and value offsets into those bits and fields. Images are then decoded only for parts whose bits
 * are set, and a part's bit is cleared when its image is absent and no fallback is given. Derived
 * colors are filled in last, with an optional scaling pass.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.pub.ImeGlobals;

import java.io.FileInputStream;
import java.io.InputStream;

public final class ImageSkin extends SectionParser {
	public int fallbackMode;
	public byte layoutType;
	public int paddingLeft, paddingTop, paddingRight, paddingBottom;
	public Bitmap mainBitmap;
	public int outlineX, outlineY;
	public int shadowAlpha, shadowBlur;
	public int textColor;
	public int baseColor;
	public int bodyOffsetX, bodyOffsetY;
	public int bodyScaleX, bodyScaleY;
	public byte[] pixelData;
	
	public byte stretchMode;
	public int[] frameWidths;
	public Rect clipRect;
	public int anchorMode;
	public Bitmap overlayBitmap;
	public int pivotAlign;
	public Bitmap layerBitmap;
	public byte frameCount;
	public int[] frameSizes;
	public int gapX, gapY;
	
	public int[] metrics;
	public int marginX, marginY;
	
	public boolean enabled;
	public int duration;
	public int offsetX, offsetY;
	public int angle;
	public int skew;
	public float scale;
	private Rect drawRect;

	/**
	 * Returns the negative of the smaller of metrics[1] and metrics[3]. When includeScale is set
	 * and the view is narrower than SkinTheme.settings.metrics[4], it adds that settings'
	 * metrics[5]. Example: 4 and 6 give -4, and with an extra 10 the result is 6. It returns 0
	 * when metrics is null, as after loading id 0 or 1.
	 */
	public final int computeOffset(boolean includeScale) {
		if (metrics == null) {
			return 0;
		}
		
		int result = 0;
		result -= metrics[3] < metrics[1] ? metrics[3] : metrics[1];
		
		if (includeScale && ImeGlobals.viewWidth < SkinTheme.settings.metrics[4]) {
			result += SkinTheme.settings.metrics[5]; 
		}
		
		return result;		
	}

	/**
	 * Resets every parsed value before a load so that nothing from an earlier skin leaks into the
	 * next one; scale goes back to 1 rather than 0.
	 */
	public final void clean() {
		flags = 0;
		enabled = false;
		scale = 1f;
		
		paddingLeft = paddingTop = paddingRight = paddingBottom = 0;
		
		gapX = gapY = 0;
			
		marginX = marginY = 0;
		
		duration = 0;
		offsetX = offsetY = 0;
		angle = 0;
		skew = 0;
		drawRect = null;
		layoutType = 0;
		fallbackMode = 0;
		outlineX = 0;
		outlineY = 0;
		shadowAlpha = 0;
		shadowBlur = 0;
		baseColor = 0;
		bodyOffsetX = 0;
		bodyOffsetY = 0;
		bodyScaleX = 0;
		bodyScaleY = 0;
		anchorMode = 0;
		clipRect = null;
		frameWidths = null;
		pivotAlign = 0;
		frameSizes = null;
		layerBitmap = null;
		mainBitmap = null;
		pixelData = null;
		overlayBitmap = null;
		metrics = null;
	}
	
	// bit set marking which sections and values were read from the skin data
	private int flags = 0;
	
	/**
	 * True if any of the given bits is set. With flags 0b0110 and a mask of 0b0011 this gives
	 * true, while hasAllFlags gives false.
	 */
	public final boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public final boolean hasAllFlags(int flag) {
		return (flags & flag) == flag;
	}

	public final void setFlag(int flag, boolean on) {
		flags = on ? (flags | flag) : flags & ~flag;
	}	
	
	/**
	 * Id 0 leaves the skin cleared, id 1 loads the single private background image, and any other
	 * id reads and parses the skin file under libDir.
	 */
	public final void load(int id) {
		clean();
		if (id == 0) {
			return;
		}
		try {
			StringBuilder builder = new StringBuilder();
			if (id == 1) {
				// a single background image kept in the app's private files
				setFlag(32, true);
				InputStream stream = appContext.
						openFileInput(ResourceStrings2.fileNames[29]);
				mainBitmap = BitmapFactory.decodeStream(stream);
				if (mainBitmap != null) {
					if (DeviceEnv.isSmallDimension(mainBitmap.getWidth(),
							mainBitmap.getHeight())) {
						// The reported size of the decoded bitmap picks between layout 3 and
						// layout 4.
						layoutType = 3;
					} else {
						layoutType = 4;
					}
				}
			} else {
				builder.append(ImeGlobals.libDir);
				builder.append(ResourceStrings2.fileNames[31]);
				sourceBytes = FileHelper.readFile(builder.toString()
						+ ResourceStrings2.fileNames[33], false);
				// Parsing fills the bits tested below; for example, bit 32 marks the main section
				// and bit 16 marks that a layout type was given in it.
				load2(sourceBytes, true);
				if (hasFlag(32)) {
					if (hasFlag(16)) {
						FileInputStream input = new FileInputStream(
								builder.toString() + ResourceStrings2.fileNames[16]);
						if (input == null) {
							setFlag(16, false);
						} else {
							mainBitmap = BitmapFactory.decodeStream(input);
						}
						// Layout 9 needs patch data built from drawRect and the bitmap size, so
						// drawRect must have been read from the same section.
						if (layoutType == 9) {
							NinePatchImage.buildPatchData(drawRect.left, drawRect.right,
									drawRect.top, drawRect.bottom, mainBitmap.getWidth(),
									mainBitmap.getHeight());
							pixelData = NinePatchImage.patchData;
						}
					}
					// No main image: without a fallback mode the whole main part is disabled, and
					// with one, layout 10 is used instead.
					if (!hasFlag(16)) {
						if (fallbackMode == 0) {
							setFlag(32, false);
						} else {
							layoutType = 10;
						}
					}
				}
				if (hasFlag(2)) {
					if (hasFlag(4)) {
						FileInputStream input = new FileInputStream(
								builder.toString() + ResourceStrings2.fileNames[17]);
						if (input == null) {
							setFlag(4, false);
						} else {
							overlayBitmap = BitmapFactory.decodeStream(input);
							// Without an explicit clip, anchor mode 3 clips to the whole overlay
							// bitmap and any other mode is forced to 1.
							if (clipRect == null) {
								if (anchorMode == 3) {
									clipRect = new Rect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
								} else {
									anchorMode = 1;
								}
							}
						}
					}
					if (!hasFlag(4)) {
						if (pivotAlign == 0) {
							setFlag(2, false);
						} else {
							anchorMode = 10;
						}
					}
				}
				if (hasFlag(8)) {
					// A layer image is loaded only when a positive frame count was parsed;
					// otherwise the layer part is disabled.
					if (frameCount > 0) {
						FileInputStream input = new FileInputStream(
								builder.toString() + ResourceStrings2.fileNames[18]);
						if (input != null) {
							layerBitmap = BitmapFactory.decodeStream(input);
						} else {
							setFlag(8, false);
						}
					} else {
						setFlag(8, false);	
					}
				}
				// Only the parsed-file case allocates metrics, all zeros, so computeOffset returns
				// 0 for it until the values are set elsewhere.
				metrics = new int[6];
			}
			// Text becomes opaque black (0xFF000000) when shadowAlpha is bright, and opaque white
			// (0xFFFFFFFF) otherwise.
			if (SkinTheme.brightness(shadowAlpha) > 127) {
				textColor = -16777216;
			} else {
				textColor = -1;
			}
			// With no base color parsed, it falls back to the paddingRight value.
			if (baseColor == 0) {
				baseColor = paddingRight;
			}
			if (ImeSettings.hasFlag32) {
				scaleValues();
			}
		} catch (Exception e) {
			setFlag(32, false);
			setFlag(2, false);
			mainBitmap = null;
		}
	}

	@Override
	protected final void onSection(int section) {
		switch(section) {
		case 4342098:
			setFlag(2, true);
			frameWidths = new int[4];
			break;
		case 4407630:
			setFlag(1, true);
			break;
		case 4801359:
			setFlag(8, true);
			frameSizes = new int[2];
			break;
		case 4804176:
			setFlag(256, true);
			break;			
		case 4999502:
			setFlag(64, true);
			break;			
		case 4999507:
			setFlag(131072, true);
			break;			
		case 5259598:
			setFlag(32, true);
			break;
		default:
		}
	}

	@Override
	protected final void onValue(int parentSection, int offset, int data) {
		switch(parentSection) {
		case 4407630:
			switch(offset) { 
			case 47:
				paddingLeft = parseHex(data);
				break;
			case 48:
				paddingTop = parseHex(data);
				break;
			case 49:
				paddingRight = parseHex(data);
				break;
			case 50:
				paddingBottom = parseHex(data);
				break;
			case 63:
				baseColor = parseHex(data);
				break;
			default:
			}
			break;
		case 5259598:
			switch(offset) {
			case 47:
				fallbackMode = parseHex(data);
				break;
			case 27:
				setFlag(16, true);
				layoutType = (byte)parseDecimal(data);
				break;
			case 25:
				// Four numbers give x, y, width and height, stored as edges: 10, 20, 30, 40
				// becomes left 10, top 20, right 40, bottom 60.
				int[] items = parseIntList(data, 4);
				drawRect = new Rect();
				drawRect.left = items[0];
				drawRect.top = items[1];
				drawRect.right = items[0] + items[2];
				drawRect.bottom = items[1] + items[3];
				break;
			default:
			}
			break;
		case 4342098:
			switch(offset) {
			case 25:
				int[] values = parseIntList(data, 4);
				clipRect = new Rect();
				clipRect.left = values[0];
				clipRect.top = values[1];
				clipRect.right = values[0] + values[2];
				clipRect.bottom = values[1] + values[3];
				break;
			case 27:
				anchorMode = (byte)parseDecimal(data);
				setFlag(4, true);
				break;
			case 42:
				frameWidths = parseIntList(data, 4);
				break;
			case 91:
				pivotAlign = parseHex(data);
				break;
			default:
			}
			break;
		case 4932953:
			switch(offset) { 
			case 47: 
				outlineX = parseHex(data);
				setFlag(1048576, true);
				break;
			case 48:
				outlineY = parseHex(data);
				setFlag(1048576, true);
				break;
			case 49:
				shadowAlpha = parseHex(data);
				setFlag(2097152, true);
				break;
			case 50:
				shadowBlur = parseHex(data);
				setFlag(2097152, true);
				break;
			default:
			}
			break;
		case 5066578:
			switch(offset) {
			case 47:
				bodyOffsetX = parseHex(data);
				setFlag(16777216, true);
				break;
			case 48:
				bodyOffsetY = parseHex(data);
				setFlag(16777216, true);
				break;
			case 49:
				bodyScaleX = parseHex(data);
				setFlag(33554432, true);
				break;
			case 50:
				bodyScaleY = parseHex(data);
				setFlag(33554432, true);
				break;
			default:
			}
			break;
		case 4801359:
			switch(offset) {
			case 11: 
				frameSizes = parseIntList(data, 2);
				break;
			case 61:
				frameCount = (byte)parseDecimal(data);
				break;
			default:
			}
			break;
		case 4999507:
			switch(offset) {
			case 47:
				gapX = parseHex(data);
				break;
			case 48:
				gapY = parseHex(data);
				break;
			case 49:
				marginX = parseHex(data);
				break;
			case 50:
				marginY = parseHex(data);
				break;
			case 60:
				duration = parseHex(data);
				setFlag(65536, true);
				break;
			default:
			}
			break;
		case 4804176:
			switch(offset) {
			case 47:
				offsetX = parseHex(data);
				break;
			case 49:
				offsetY = parseHex(data);
				break;
			case 60:
				angle = parseHex(data);
				break;
			default:
			}
			break;
		case 4999502:
			switch(offset) {
			case 49:
				skew = parseHex(data);
				break;
			default:
			}
			break;
		case 4672591:
			switch(offset) {
			case 47:
				enabled = parseDecimal(data) == 1;
				break;
			default:
			}
			break;
		case 5461833:
			// Any offset in this section sets stretchMode.
			stretchMode = (byte)parseDecimal(data);
			break;
		default:
		}
	}
	
	/**
	 * Runs during load only when ImeSettings.hasFlag32 is set. Each listed value is passed through
	 * CharStyle.dimColor and stored back; padding, gaps, margins and offsets are left unchanged.
	 */
	public final void scaleValues() {
		duration = CharStyle.dimColor(duration);
		outlineX = CharStyle.dimColor(outlineX);
		outlineY = CharStyle.dimColor(outlineY);
		shadowAlpha = CharStyle.dimColor(shadowAlpha);
		shadowBlur = CharStyle.dimColor(shadowBlur);
		bodyOffsetX = CharStyle.dimColor(bodyOffsetX);
		bodyOffsetY = CharStyle.dimColor(bodyOffsetY);
		bodyScaleX = CharStyle.dimColor(bodyScaleX);
		bodyScaleY = CharStyle.dimColor(bodyScaleY);
		textColor = CharStyle.dimColor(textColor);
		pivotAlign = CharStyle.dimColor(pivotAlign);
	}

}
