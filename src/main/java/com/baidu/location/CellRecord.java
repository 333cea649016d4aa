/*
 * Plain record of the fields mcc, mnc, lac, cid and a time value.
 */
package com.baidu.location;

public class CellRecord {
	int mcc;
	int mnc;
	int lac;
	int cid;
	long time;
}
