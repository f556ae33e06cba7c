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
        accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null)
            throw new UnsupportedOperationException("Accelerometer missing");
    }

    /**
     * Waits (until interrupted) for one accelerometer reading.
     */
    @Override
    public Integer call() throws InterruptedException {
        final float[] z = new float[1];
        final CountDownLatch read = new CountDownLatch(1);

        final SensorEventListener listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                synchronized (z) {
                    if (read.getCount() > 0) {
                        z[0] = event.values[2];
                        read.countDown();
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        // The caller's thread has no looper, so the reading arrives on a thread of its own.
        final HandlerThread thread = new HandlerThread("OrientationTask");
        thread.start();
        try {
            sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL,
                    new Handler(thread.getLooper()));
            read.await();
        } finally {
            sensorManager.unregisterListener(listener);
            thread.quit();
        }

        synchronized (z) {
            return Math.round(z[0]);
        }
    }
}
