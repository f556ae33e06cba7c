package sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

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
        accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer == null || magnetometer == null)
            throw new UnsupportedOperationException("Accelerometer or magnetic field sensor missing");
    }

    /**
     * Waits (until interrupted) for one reading of each sensor. Returns the azimuth in radians, or
     * null when the readings give no rotation matrix (e.g. free fall).
     */
    @Override
    public Float call() throws InterruptedException {
        final float[] gravity = new float[3];
        final float[] geomagnetic = new float[3];
        final CountDownLatch gravityRead = new CountDownLatch(1);
        final CountDownLatch geomagneticRead = new CountDownLatch(1);

        final SensorEventListener listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Events are reused by the system, so the values are copied.
                synchronized (gravity) {
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && gravityRead.getCount() > 0) {
                        System.arraycopy(event.values, 0, gravity, 0, 3);
                        gravityRead.countDown();
                    } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && geomagneticRead.getCount() > 0) {
                        System.arraycopy(event.values, 0, geomagnetic, 0, 3);
                        geomagneticRead.countDown();
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        // The caller's thread has no looper, so the readings arrive on a thread of their own.
        final HandlerThread thread = new HandlerThread("CompassTask");
        thread.start();
        try {
            final Handler handler = new Handler(thread.getLooper());
            sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL, handler);
            sensorManager.registerListener(listener, magnetometer, SensorManager.SENSOR_DELAY_NORMAL, handler);
            gravityRead.await();
            geomagneticRead.await();
        } finally {
            sensorManager.unregisterListener(listener);
            thread.quit();
        }

        final float[] rotation = new float[9];
        synchronized (gravity) {
            if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic))
                return null;
        }
        final float[] orientation = new float[3];
        SensorManager.getOrientation(rotation, orientation);
        return orientation[0];
    }
}
