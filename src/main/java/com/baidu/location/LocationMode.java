/*
 * Selects polling through a Handler or an immediate engine request in LocationClient.
 */
package com.baidu.location;

public enum LocationMode {
	Background, Immediat
}
