package com.enterprise.alcosystems.openAndroid.dataprocessing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.enterprise.alcosystems.openAndroid.FHR_Database.DatabaseHelper;
import com.enterprise.alcosystems.openAndroid.FHR_Database.DeviceEntry;
import com.enterprise.alcosystems.openAndroid.IBACDataListener;
import com.enterprise.alcosystems.utility.ALSharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Turns one breath test into a result, one hex sample at a time. All state is per test, so each
 * test needs a new instance.
 */
public class DataProcessorDupdatedComputation {

	private static final String TAG = DataProcessorDupdatedComputation.class
			.getSimpleName();
	
	private long mPressureOffset = 0;
	private long mCellOffset;
	private long mPrevioustime;
	private double mPreviousSpan;
	private double mSumArea;
	private double mCellArea;
	private double mCheckResult;
	private int mMeasureCnt = 0;
	private int mAreaCnt = 0;
	private long mFlowCalibrationValue = 0;
	private long mStoredIntegratedAlcoholValue = 0;

	private boolean mFinishedMeasurement = false;
	private boolean mErrorOccured = false;
	private boolean mMinSampleProvided = false;
	private boolean mFlowStarted = false;

	private static final double HUMAN_BREATHE_INDEX = 1.55;
	private static final double MAXIMAL_SAMPLE = 200000;
	private static final long MINIMAL_SAMPLE = 120000;

	private IBACDataListener mListener;
	private IBACOperations mOperations;
	private String mDeviceMAC;

    // FHR Temperature Compensation
    private long mTemperatureOffset;
    private boolean mCompTemperature = true;
    long startTime;
    long endTime;
    double lastCheckResult; //Last checked result output
	
	private List<DeviceEntry> mDeviceList = new ArrayList<DeviceEntry>();
	private DatabaseHelper mDb;
	private long mTslt; //Time since last device usage

    private int mRecoveryCount;
    private double mPeakFlowRate = 0.0;

	public boolean mBlowStopped;

	// Mouth alcohol detection
	private long mMouthAlcoholTimeout;
	private boolean isMouthAlcoholSet = false;
	
	// Gradient Compensation
	private boolean mCompGradient = true;
	private double GradientCompFactor;

	// Volume Compensation
	private boolean mCompVolume = true;
	private double volCompFactor;

	// Flow Compensation
	private boolean mCompFlow = true;
	private double flowCompFactor;

	// Linear Regression Compensation
	private boolean mCompLinear = true;
		// Uses a poly fit equation

	// Circular Buffer
	private static final int MAX_CIRC_BUFFER_COUNT = 4;
	private int circBufferFull = 0;
	private int circBufferCount = 0;
	private long circBuffer[] = new long[MAX_CIRC_BUFFER_COUNT];

	boolean mUsingCircBuffer = true;
	private SharedPreferences sharedpreferences;

	// Repeat test
    boolean mCompRepeatTest = true;
	private int repeatTestCounter;

	private double mCellPeakSpan;
	private double mCellPreviousSpan;
	private boolean mPeakHoldRoutine = false;

	private LinkedList<Double> pressureQueue = new LinkedList<Double>();

	private Context mContext;
	
	/**
	 * Looks up this device's stored entry to get mTslt, the milliseconds since it was last used,
	 * then deletes that entry. If no entry is found, mTslt stays 0, which later resets the
	 * circular buffer and puts the repeat test on its under-10-minute path.
	 */
	public DataProcessorDupdatedComputation(IBACOperations operations, IBACDataListener listener, String device, Context context) {
		mOperations = operations;
		mListener = listener;
		mDeviceMAC = device;
		mContext = context;
		// create new database for device FHR
		mDb = new DatabaseHelper(mContext);

		// Get list of devices in database
		mDeviceList.addAll(mDb.getAllDevices());

		// Check if current device matches any device in database
		boolean deviceFound = false;

		// Search through list of devices that have used the android device, to
		// find current device
		for (int i = 0, len = mDb.getDevicesCount(); i < len; i++) {
			DeviceEntry device2 = mDeviceList.get(i);

			if (device2.getDevice().equals(mDeviceMAC)) {
				Log.d(TAG, "DeviceFound: " + device2.getDevice() + " "
						+ device2.getTimestamp());
				// Find time(in milliseconds) since last device use
				mTslt = new Date().getTime() - device2.getTimestamp();
								
				Log.d(TAG, "DeviceTSLT: " + String.valueOf(mTslt));

				// delete entry, time since last is needed for FHR, but no
				// longer needed after it has been found
				mDb.deleteDevice(device2);
				deviceFound = true;
			}
		}

		// Current device not found in database
		if(!deviceFound){
			Log.d(TAG, "DeviceNotFound: Using -10% FHR as default.");
		}

	}

	public boolean isErrorOccured() {
		return mErrorOccured;
	}

	public void setErrorOccured() {
		mErrorOccured = true;
	}

	public boolean isFinishedMeasurement() {
		return mFinishedMeasurement;
	}

	/**
	 * The caller drives this counter. The pressure offset is only captured when it equals exactly
	 * 100, and flow can only start once it is above 100.
	 */
	public void setMeasureCnt(int mMeasureCnt) {
		this.mMeasureCnt = mMeasureCnt;
	}

	public int getMeasureCnt() {
		return mMeasureCnt;
	}

	/**
	 * Every result is divided by this value, so it must be set to a non-zero value before the blow
	 * ends.
	 */
	public void setStoredIntegratedAlcoholValue(
			long mStoredIntegratedAlcoholValue) {
		this.mStoredIntegratedAlcoholValue = mStoredIntegratedAlcoholValue;
	}

	public void setFlowCalibrationValue(long mFlowCalibrationValue) {
		this.mFlowCalibrationValue = mFlowCalibrationValue;
	}
	
	/**
	 * Stamps a new entry for the device so the next test can measure its time since last use from
	 * this one.
	 */
	private void createFHRentry(String device){
		// Insert new entry into database
		
		long result = mDb.insertDevice(device);
		
		// Get new created entry
		DeviceEntry entry = mDb.getDevice(result);
		
		if(entry != null){
			mDeviceList.add(0, entry);
		}
	}


	public void processData(String value) {
		String str_cellValue = null;
		String str_pressureValue = null;
		String str_temperatureValue = null;
		long l_cellValue = 0;
		long l_pressureValue = 0;
		long l_temperatureValue = 0;
		double d_currentTemperatureValue = 0;

			// Needs at least 18 hex characters: cell, pressure and temperature, six each. A
			// shorter string throws from substring, and non-hex text throws from parseLong.
			str_cellValue = value.substring(0, 6);
			// parse string for getting gas cell value
			// First six characters are for gas cell data
			l_cellValue = Long.parseLong(str_cellValue, 16);

			str_pressureValue = value.substring(6, 12);
			// parse string for getting pressure value
			// next six characters are for pressure data
			l_pressureValue = Long.parseLong(str_pressureValue, 16);

			// last six characters are for temperature data (tenths of a degree)
			str_temperatureValue = value.substring(12, 18);
			l_temperatureValue = Long.parseLong(str_temperatureValue, 16);
			d_currentTemperatureValue = l_temperatureValue / 10.0;
			
			Log.v(TAG, "#####################################");
			Log.v(TAG, "Current temperature = " + d_currentTemperatureValue);

			// Until the count reaches 100, the pressure offset stays 0.
			if (mMeasureCnt == 100) {
				mPressureOffset = l_pressureValue;
			}

			// The cell baseline follows every sample until flow starts, so cellSpan counts from
			// the cell level at blow start.
			if (mFlowStarted == false) {
				mCellOffset = l_cellValue;
				Log.v(TAG, "Pressure offset = " + mPressureOffset);
				Log.v(TAG, "Cell offset = " + mCellOffset);
				Log.v(TAG, "Temperature = " + d_currentTemperatureValue);
			}

			double pressureSpan = l_pressureValue - mPressureOffset;
			
			Log.d(TAG, "PressureSpan QUEUE size = " + pressureQueue.size());
			//Store a maximum of seven elements in queue (remove older entries)
			if(pressureQueue.size() > 6){
				pressureQueue.poll();
				
				Log.d(TAG, "PressureSpan QUEUE size = " + Arrays.toString(pressureQueue.toArray()));
			}
			pressureQueue.add(pressureSpan);
			
			double cellSpan = (l_cellValue - mCellOffset);

			Log.d(TAG, "PressureSpan = " + pressureSpan);

			// The start sample returns early and adds no area. Timing for integration begins from
			// this sample.
			if (mMeasureCnt > 100
					&& l_pressureValue >= (mPressureOffset + 20)
					&& mFlowStarted == false) {

				// LED 1
				mOperations
						.writeCharacteristic(IbacRequestV1_5.REQUEST_LED_AMBER.getCode()
								.getBytes());
				
				// Photo capture
				mListener.capturePhoto();

				mPreviousSpan = pressureSpan;
				mPrevioustime = SystemClock.elapsedRealtime();
				startTime = mPrevioustime;
				mFlowStarted = true;
				mPeakHoldRoutine = true;
				return;
			}

			if (mFlowStarted == true) {
				mAreaCnt++;

				if(mBlowStopped){
				    mRecoveryCount++;
				}

				long currenttime = SystemClock.elapsedRealtime();

				// Log-shaped pressure-to-flow fit. For example, a span of 100 gives 5.55 × 4.605 −
				// 19.3 ≈ 6.26. Math.log returns -Infinity for 0 and NaN for a negative span, so such a
				// sample adds no area.
				double linearFlowRate = (5.55 * Math.log(pressureSpan)) - 19.3;

                Log.d(TAG, "LinearFlowRate: " + linearFlowRate);

				// The reset runs on each of the first 49 flow samples, so the peak is the maximum
				// from the 49th sample onward.
				if (mAreaCnt < 50 ) {
					mPeakFlowRate = 0;
				}

				if(mPeakFlowRate < linearFlowRate) {
					mPeakFlowRate = linearFlowRate;
				}

                Log.d(TAG, "AverageSpan = " + (mPreviousSpan + pressureSpan) / 2.0);

                Log.d(TAG, "ActualFlowRate = " + pressureSpan);

                Log.d(TAG, "ElapsedTime: " + (currenttime - mPrevioustime));
				
				// Updated Integration Algorithm
				double rectangleArea = (currenttime - mPrevioustime)
							  * linearFlowRate * 2.0;

                Log.d(TAG, "RectangleArea = " + rectangleArea);

                Log.d(TAG, "ActualFlowRate = " + pressureSpan);

				if ((currenttime - mPrevioustime) > 0) {
					if (!mBlowStopped && pressureSpan > 0){
						mSumArea += rectangleArea;
					}
				}

                Log.d(TAG, "SumArea = " + mSumArea);

				if (mMinSampleProvided == false)
				{
					// The flag makes the LED change and the stop-blowing alert fire only once.
					if (mSumArea >= MINIMAL_SAMPLE)
					{
						mMinSampleProvided = true;
						// Change LED to the configured random color
						mOperations.writeCharacteristic(mOperations.mapColorToRequest(ALSharedPreferences.getsInstance().getRandomColorForLed()).getCode()
								.getBytes());
						
						// stop blow alert
						mListener.stopBlowing();
					}
				}

				Log.d(TAG, "-------------------------------------");
				Log.d(TAG, "Current cell = " + l_cellValue);
				Log.d(TAG, "CellSpan = " + cellSpan);

				// check for peak cell detector value
				if( cellSpan > mCellPeakSpan)
				{
					mCellPeakSpan = cellSpan;
				}

				Log.d(TAG, "CellPeakSpan = " + mCellPeakSpan);
				
				// Checked 20 s after the blow stopped. If the cell is still at 70% of its peak or
				// more (with a peak of 10 or more), alert 12 is raised and the device is shut
				// down. Processing does not return here.
				if(mBlowStopped && mMinSampleProvided && mPeakHoldRoutine) {
					Log.v(TAG, "mMouthAlcoholTimeout: " + mMouthAlcoholTimeout + ", Current time: " + SystemClock.elapsedRealtime());
					if(mMouthAlcoholTimeout + 20000 <= SystemClock.elapsedRealtime()) {
						Log.v(TAG, "Mouth alcohol timeout -> check for output drop");
						if((cellSpan < (long)(mCellPeakSpan * 0.7)) || (mCellPeakSpan < 10)) {
							Log.v(TAG, "Output is dropping -> no mouth alcohol");
						} else {
							Log.v(TAG, "Output is not dropping -> possible mouth alcohol");
							mListener.alert(12);
							mOperations
									.writeCharacteristic(IbacRequestV1_5.REQUEST_STOP
											.getCode().getBytes());
							mOperations.disconnectAndTurnOffDevice();
						}
					}
				}

				// Final computation, once the cell falls below 30% of its peak after the blow
				// stopped. Clearing mPeakHoldRoutine makes it run only once.
				if(mMinSampleProvided && mPeakHoldRoutine && ((cellSpan < (long)(mCellPeakSpan*0.3)) || (mCellPeakSpan<10))){
				if(mBlowStopped){
					Log.d(TAG, "Output dropped to 30%");
					mPeakHoldRoutine = false;
					mCellArea = (long)(mCellArea/350);
					mCheckResult = mCellArea;

					// Gradient Compensation
					if(mCompGradient){
						// Example: 1000 recovery samples give 2000 / (4722 − 398) ≈ 0.46.
						GradientCompFactor = 2000/(mRecoveryCount*(-0.398) + 4.722*1000);
						mCheckResult = (long) (mCheckResult * GradientCompFactor);
					}

					// Volume Compensation
					if(mCompVolume){
						// Example: a sum area of 150000 gives volume 1500, value 1500 × 1.29 + 494
						// = 2429, factor ≈ 0.82.
						long volume = (long) mSumArea/100;
						Log.e(TAG, "Volume: " + volume);
						double volCompValue = volume * 1.29 + 494;
						Log.e(TAG, "VolCompValue: " + volCompValue);
						volCompFactor = 2000/volCompValue;
						mCheckResult = (long) (mCheckResult * volCompFactor);

						Log.e(TAG, "VolCompArea: " + mCheckResult);
					}

					// Flow compensation
					if(mCompFlow){
						// Example: a peak of 8 gives 2000 / (3958 − 1344) ≈ 0.77. At 12 or above,
						// the factor is 1.
						if (mPeakFlowRate < 12) {
							Log.e(TAG, "FlowTime: " + (endTime - startTime));
							flowCompFactor = 2000 / (mPeakFlowRate * -168 + 3958);
							mCheckResult = (long) (mCheckResult * flowCompFactor);

							Log.e(TAG, "FlowCompArea: " + mCheckResult);
						}else{
							flowCompFactor = 1;
							mCheckResult = (long) (mCheckResult * flowCompFactor);
							Log.e(TAG, "FlowCompArea: " + mCheckResult);
						}
				    }

					// FHR Temperature Compensation
					if(mCompTemperature){
						// Formula to Compensate for FHR temperature
						double tempCompValue = (d_currentTemperatureValue * (-0.00173) * d_currentTemperatureValue) + (d_currentTemperatureValue * (-0.288)) + 2188;
						Log.e(TAG, "TempCompValue: " + tempCompValue);
						double tempCompFactor = 2000 / tempCompValue;
						mCheckResult = (long) (mCheckResult * tempCompFactor);
						Log.e(TAG, "TempCompArea: " + mCheckResult);
					}

					Log.e(TAG, "CheckResult: " + mCheckResult);
					// Scale result
					mCheckResult = 400 * mCheckResult;
					// Divide by calibration value
					mCheckResult = mCheckResult / mStoredIntegratedAlcoholValue;

					// Substitute low results with zero
					if (mCheckResult <= 25 ) {
						mCheckResult = 0;
					}

					// Initial linear compensation achieved through
					// poly fit equation:
					if(mCompLinear){
						double linearReading = 0;
						// Example above the split: 500 gives −48.75 + 730 − 150 = 531.25.
						if(mCheckResult <= 440){
							linearReading = (0.985 * mCheckResult) + 7.53;
						}else{
							double temp = mCheckResult;
							linearReading = -0.000195 * temp * temp + 1.46	* temp - 150;
						}

						// If reading is below 0, substitute with 0
						if(linearReading < 0)
							linearReading = 0;

						mCheckResult = linearReading;
                        Log.e(TAG, "LinearReading: " + linearReading);
					}

					// Circular Buffer Implementation
					if(mUsingCircBuffer && mCheckResult > 30){
						// Find time since last test
						long timeSinceLast = mTslt;
						// Whole minutes. Example: 754000 ms is 754 s, so 34 s and 12 min.
						long seconds = (timeSinceLast / 1000) % 60;
						long minutes = ((timeSinceLast / 1000) - seconds) / 60;
						long l_result = Math.round(mCheckResult);

						sharedpreferences = mContext.getSharedPreferences("Circular_Buffer", Context.MODE_PRIVATE);
						// 5 never occurs as a stored count (1 to 4), so it marks an empty store.
						circBufferCount = sharedpreferences.getInt("circular_buffer_counter", 5);

						// First attribution of circular buffer values
						if(circBufferCount != 5){
							for(int i = 0, len = circBufferCount; i < len; i++){
								circBuffer[i] = sharedpreferences.getLong("circ_buff_data_" + i, 0);
							}

							// The newest stored reading. The repeat test compares against it.
							lastCheckResult = circBuffer[circBufferCount - 1];
						}else{
							circBufferCount = 0;
							circBuffer[0] = 0;
							circBuffer[1] = 0;
							circBuffer[2] = 0;
						}

						// Keep the buffer only if the last test was less than 10 minutes ago
						// and the reading is within +- 10% of the last reading
						if(circBufferCount > 0){
							// Starts over if there is no previous use, 10 minutes or more have
							// passed, or the reading is outside ±10% of the newest stored one.
							if((mTslt == 0) || (minutes >= 10)
									|| (l_result < circBuffer[circBufferCount - 1] * 0.9) || (l_result > circBuffer[circBufferCount - 1] * 1.1)){
								// Reset Circular Buffer
								circBufferCount = 0;
								circBufferFull = 0;
								for(int i = 0, len = MAX_CIRC_BUFFER_COUNT; i < len; i++){
									circBuffer[i] = 0;
								}
							}
						}

						// circBufferFull is not stored, so the shift only happens when the count
						// was already 4 on entry. The oldest reading is then dropped and the
						// newest goes into slot 3.
						if(circBufferCount < MAX_CIRC_BUFFER_COUNT){
							circBufferCount++;
						}else{
							circBufferFull = 1;
						}

						if(circBufferCount == MAX_CIRC_BUFFER_COUNT){
							if(circBufferFull == 1){
								for(int i = 0; i < circBufferCount - 1; i++){
									circBuffer[i] = circBuffer[i + 1];
                                }
							}
						}
						// Place latest reading here:
						circBuffer[circBufferCount - 1] = l_result;

						// Put values into shared preferences
						SharedPreferences.Editor editor = sharedpreferences.edit();
						editor.putInt("circular_buffer_counter", circBufferCount);

						for(int i = 0, len = circBufferCount; i < len; i++){
							editor.putLong("circ_buff_data_" + i, circBuffer[i]);
						}
								
						editor.commit();
						
						// Find Average of results
						long average = 0;
						for(int i = 0, len = circBufferCount; i < len; i++){
							average += circBuffer[i];
						}
						// The count is at least 1 here. The average is truncated, e.g. 100, 105,
						// 98 and 102 give 101.
						average = average / circBufferCount;

						// circ buff average to double
						mCheckResult = average;
						
					}

					// The stored counter stays within 0 to 9, the indexes of repeatTestAllow.
					// Close repeats within 10 minutes raise the factor step by step up to 1.23. A
					// gap over 60 minutes, or a reading outside ±10%, resets it to 1.0.
					if(mCompRepeatTest){
						// Find time since last test
						long timeSinceLast = mTslt;
						long seconds = (timeSinceLast / 1000) % 60;
						long minutes = ((timeSinceLast / 1000) - seconds) / 60;

						double[] repeatTestAllow = {1.0, 1.01, 1.05, 1.07, 1.12, 1.17, 1.20, 1.21, 1.22, 1.23};

						// Read from shared preferences
						sharedpreferences = mContext.getSharedPreferences("Repeat_Test_Counter", Context.MODE_PRIVATE);
						repeatTestCounter = sharedpreferences.getInt("repeat_test_data", 0);

						double compResult;

						// Check if it has been 10 min since last test
						if(minutes > 10){
							// Check if it has been longer than one hour since last reading
							if(minutes > 60){
								repeatTestCounter = 0;
								compResult = repeatTestAllow[repeatTestCounter];
								repeatTestCounter++;
							}else{
								// For each 10 minutes, lower the repeat test counter (down to a minimum of zero)
								for(int i = 1; i < 6; i++){
									if(minutes >= (i*10)){
										if(repeatTestCounter > 0){
											repeatTestCounter--; //Lower counter
										}
									}
								}
								// Set compensation factor depending on repeat result
								compResult = repeatTestAllow[repeatTestCounter];
							}
						}else{
							// Check if reading is within allowance
                            if((mCheckResult > lastCheckResult * 1.10) || (mCheckResult < lastCheckResult * 0.90)){
								// Reset repeat test counter
								repeatTestCounter = 0;
								compResult = repeatTestAllow[repeatTestCounter];
								repeatTestCounter++;
							}else{
								// Place counter onto result
								compResult = repeatTestAllow[repeatTestCounter];
								// Add one to counter
								if(repeatTestCounter < 9){
									repeatTestCounter++;
								}
							}
						}

						// Place repeat test factor into shared preferences
						SharedPreferences.Editor editor = sharedpreferences.edit();
						editor.putInt("repeat_test_data", repeatTestCounter);

						editor.commit();

						// Multiply adjusted factor onto check result
						mCheckResult *= compResult;
					}

					Log.d(TAG, "Temperature " + mTemperatureOffset);
					Log.d(TAG, ":FCOMP: " + flowCompFactor);

					mFinishedMeasurement = true;


					createFHRentry(mDeviceMAC);
					
					// Example: 200 is reported as 0.2 × 1.55 = 0.31.
					if ((mFlowStarted) && (!mErrorOccured)) {
						if (mCheckResult <= 30){
							mCheckResult = 0;
						}

						mListener
								.handleResult(mCheckResult / 1000.0 * HUMAN_BREATHE_INDEX);
					} else {
						mListener.alert(10);
					}

					mOperations.writeCharacteristic(IbacRequestV1_5.REQUEST_STOP
							.getCode().getBytes());

					mOperations.disconnectAndTurnOffDevice();

					return;
				}
			}

			// Peak hold routine
			if(mPeakHoldRoutine) {
				// Mean of the previous and current cell span × elapsed ms × 1.16, added from flow
				// start until the final computation.
				double averageCellSpan = (mCellPreviousSpan + cellSpan) / 2.0;
				Log.d(TAG, "AverageCellSpan = " + averageCellSpan);
				double cellRectangleArea = (currenttime - mPrevioustime) * averageCellSpan * 1.16;

				Log.d(TAG, "CellRectangleArea = " + cellRectangleArea);

				if ((currenttime - mPrevioustime) > 0) {
					mCellArea += cellRectangleArea;
				}
				Log.d(TAG, "CellSumArea = " + mCellArea);
			}

			// Running estimate on the same scale as the final result but without compensations. It
			// serves only the early mouth-alcohol check.
			double result = (400 * (mCellArea / 350.0)) / mStoredIntegratedAlcoholValue;

			Log.i(TAG, "Current result = " + result);

			// No return follows, so this sample keeps being processed.
			if(mSumArea >= MAXIMAL_SAMPLE && result >= 1500)
			{
				Log.i(TAG, "Possible mouth alcohol");
				Log.i(TAG, "Cell area = " + mCellArea);
				Log.i(TAG, "Cell peak span = " + mCellPeakSpan);
				mListener.alert(12);
				mOperations
						.writeCharacteristic(IbacRequestV1_5.REQUEST_STOP
								.getCode().getBytes());
				mOperations.disconnectAndTurnOffDevice();
			}
			// Blow stop: the newest span is below 85% of the oldest in the seven-sample window.
			// For example, 169 against 200 triggers it. The mouth-alcohol timer is stamped only
			// once.
			if(!mBlowStopped && pressureQueue.size() > 6 && pressureQueue.getLast() <  pressureQueue.getFirst() * 0.85){
				if(!isMouthAlcoholSet) {
					mMouthAlcoholTimeout = SystemClock.elapsedRealtime();
					isMouthAlcoholSet = true;
				}

				mBlowStopped = true;
				endTime = SystemClock.elapsedRealtime();
				Log.i(TAG, "linearFlowRate <= 0");

				// Stopped before 120000 area: the test fails with alert 11 after the red flashes.
				if (mSumArea < MINIMAL_SAMPLE) {
					mFinishedMeasurement = true;
					Log.i(TAG, "mSumArea < MINIMAL_SAMPLE");
					// blow more alert
					mErrorOccured = true;

					for (int i = 0; i < 5; i++) {
						//Red, Off
						mOperations
								.writeCharacteristic(IbacRequestV1_5.REQUEST_LED_RED
										.getCode().getBytes());
						mOperations
								.writeCharacteristic(IbacRequestV1_5.REQUEST_LED_OFF
										.getCode().getBytes());
						mOperations
								.writeCharacteristic(IbacRequestV1_5.REQUEST_LED_RED
										.getCode().getBytes());
						mOperations
								.writeCharacteristic(IbacRequestV1_5.REQUEST_LED_OFF
										.getCode().getBytes());
					}
					mListener.alert(11);
					mOperations
							.writeCharacteristic(IbacRequestV1_5.REQUEST_STOP
									.getCode().getBytes());
					mOperations.disconnectAndTurnOffDevice();
				}

			}
			// Previous values only advance when the clock moved, so a same-millisecond sample adds
			// no area.
			if ((currenttime - mPrevioustime) > 0) {
				mPreviousSpan = pressureSpan;
				mPrevioustime = currenttime;
				mCellPreviousSpan = cellSpan;
			}
		}
	}

}
