package com.ralvelor.id.jcopx;

/**
 * Java Card YAC-P3: Event driven execution time measurement call.
 */
public final class PerformanceMeasurement {

	public static final short START_PROFILING = 0x000B;

	public static final short STOP_PROFILING = 0x000C;

	// Native timer command.
	public static final native short system_Timer(short cmd, byte[] irrelevantData, short flag);

	/**
	 * Java Card YAC-P3: Profiler Calibration.
	 */
	public final static void profilerCalibration() {
		// Start and stop profiling for flags 4 and 5, then issue timer command 0x0028
		system_Timer(START_PROFILING, null, (short) 4);
		system_Timer(START_PROFILING, null, (short) 5);
		// Stops run in reverse start order, so the flag 5 interval nests fully inside the flag 4
		// interval.
		system_Timer(STOP_PROFILING, null, (short) 5);
		system_Timer(STOP_PROFILING, null, (short) 4);
		system_Timer((short)0x0028, null , (short) 0);

	}

	/**
	 * Private constructor, so this static-only class cannot be instantiated.
	 */
	private PerformanceMeasurement() {}
}
