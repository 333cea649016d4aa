/*
 * Keeps four short setting values in memory, starting from fixed defaults, and persists them as
 * record 1 through FileHelper. getValue maps seven display positions onto those values and fixed
 * constants, and it notes the position whose value is 3844.
 */
package com.baidu.input.pub;

public final class ShortSettings
{
	public static final byte[] keyCodes = { 0, 0, 0, 2, 3, 26, 25, 27 };
	public int selectedIndex;
	private short[] values = new short[4];

	public ShortSettings()
	{
		this.values[0] = 3843;
		this.values[1] = 3845;
		this.values[2] = 3844;
		this.values[3] = 3846;
	}

	public final void setValues(short[] newValues)
	{
		if (newValues != null)
		{
			// Arrays that are null or shorter than 4 are ignored. Longer arrays have their first
			// four entries copied and then saved.
			if (newValues.length < 4)
				return;
            for (int i = 0;; i++) {
                if (i >= 4) {
                    save();
                    return;
                }
                this.values[i] = newValues[i];
            }
		}
	}

	public final short getValue(int index)
	{
		short s = 0;
		// Positions 0, 3, 4 and 5 read values[0] to values[3]. Positions 1, 2 and 6 return
		// constants, and any other index returns 0.
		switch (index) {
		case 0:
			s = this.values[0];
			break;
		case 1:
			s = 3841;
			break;
		case 2:
			s = 3842;
			break;
		case 3:
			s = this.values[1];
			break;
		case 4:
		    s = this.values[(index - 2)];
		    break;
        case 5:
            s = this.values[(index - 2)];
            break;
        case 6:
            s = 3847;
		    break;
		default:
		    break;
		}
		// With the defaults, getValue(4) reads values[2] = 3844, so selectedIndex becomes 4.
		if (s == 3844) {
            this.selectedIndex = index;
        }

		return s;
	}

	public final void load() {
        byte[] data = FileHelper.findRecord((byte)1);
        if (data != null) {
            for (int i = 0; i < data.length / 2; i++) {
                if (i >= this.values.length) {
                    break;
                }
                // Reads big-endian pairs, so bytes 0x0F, 0x03 give 3843. A trailing odd byte is
                // ignored, and at most four values are read.
                this.values[i] = (short)(data[(i << 1)] << 8 | data[(i << 1 | 0x1)] & 0xFF);
            }
        }
    }

	public final void save()
	{
		// Writes each value high byte first (8 bytes in all), the same layout that load reads
		// back.
		byte[] data = new byte[values.length * 2];
		for (int i = 0; i < values.length; i++) {
			data[(i << 1)] = (byte)(values[i] >> 8);
			data[(i << 1 | 0x1)] = (byte)values[i];
		}
		FileHelper.writeRecord((byte)1, data);
	}

	/**
	 * Returns the live array, so a caller's edits change the settings without calling save.
	 */
	public final short[] getValues()
	{
		return this.values;
	}
}
