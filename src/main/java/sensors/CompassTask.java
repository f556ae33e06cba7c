/*
 * Computes one compass heading on demand. The constructor looks up both default sensors and fails
 * early when either is missing. call blocks in SensorReadings.readOnce for one sample from each
 * sensor, then turns the pair into a rotation matrix and orientation angles.
 */
package sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.concurrent.Callable;

/**
 * Reads the accelerometer and the magnetic-field sensor once each and computes the azimuth.
 */
public class CompassTask implements Callable<Float> {

    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Sensor magnetometer;

    /**
     * @throws UnsupportedOperationException when the device lacks one of the two sensors
     */
    public CompassTask(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer == null || magnetometer == null)
            throw new UnsupportedOperationException("Accelerometer or magnetic field sensor missing");
    }

    /**
     * Waits (until interrupted) for one reading of each sensor. Returns the azimuth in radians, or
     * null when the readings give no rotation matrix (e.g. free fall).
     */
    @Override
    public Float call() throws InterruptedException {
        // The first array is used as the gravity vector and the second as the geomagnetic one, so
        // readOnce must return them in the order the sensors are passed.
        final float[][] readings = SensorReadings.readOnce(sensorManager, accelerometer, magnetometer);

        // Nine floats hold the 3x3 rotation matrix; the inclination matrix is not needed, so null
        // is passed for it.
        final float[] rotation = new float[9];
        if (!SensorManager.getRotationMatrix(rotation, null, readings[0], readings[1]))
            return null;
        final float[] orientation = new float[3];
        SensorManager.getOrientation(rotation, orientation);
        // Element 0 is the azimuth about the z axis, from -π to π; the pitch and roll in elements
        // 1 and 2 are discarded.
        return orientation[0];
    }
}
