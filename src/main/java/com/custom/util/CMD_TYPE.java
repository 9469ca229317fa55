package com.custom.util;

/** The command the map screen last sent to the watch. */
public enum CMD_TYPE {
	IDLE, NORMAL_LOC, RECORD, EMERGENCY_LOC
}
