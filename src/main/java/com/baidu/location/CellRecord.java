package com.baidu.location;

public class CellRecord {
	int type;
	int rowCount;
	int cellCount;
	int signalLevel;
	long timestamp;
}
