/*
 * Gives one rounded z-axis value from the default accelerometer: the constructor looks up the
 * sensor and fails early when there is none, and call blocks in SensorReadings.readOnce until one
 * reading arrives, so it belongs on a worker thread or executor.
 */
package sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.concurrent.Callable;

/**
 * Reads the accelerometer once and gives the rounded z axis: about 10 when the device lies face
 * up, about -10 face down.
 */
public class OrientationTask implements Callable<Integer> {

    private final SensorManager sensorManager;
    private final Sensor accelerometer;

    /**
     * @throws UnsupportedOperationException when the device has no accelerometer
     */
    public OrientationTask(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null)
            throw new UnsupportedOperationException("Accelerometer missing");
    }

    /**
     * Waits (until interrupted) for one accelerometer reading.
     */
    @Override
    public Integer call() throws InterruptedException {
        // Index 0 is the only sensor passed and index 2 its z axis; Math.round turns e.g. 9.81
        // into 10 and -9.6 into -10.
        return Math.round(SensorReadings.readOnce(sensorManager, accelerometer)[0][2]);
    }
}
