/*
 * Registers one listener for all given sensors on a private HandlerThread, fills one value slot
 * per sensor from the first matching event and counts a latch down per slot; the caller blocks on
 * the latch, and the listener and thread are torn down in every case, including interruption.
 */
package sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.CountDownLatch;

/**
 * Takes one reading of each of some sensors.
 */
final class SensorReadings {

    private SensorReadings() {
    }

    /**
     * Waits (until interrupted) for one reading of each sensor and returns their values, in the
     * order of the sensors.
     */
    static float[][] readOnce(SensorManager sensorManager, final Sensor... sensors) throws InterruptedException {
        final float[][] values = new float[sensors.length][];
        // One count per sensor; with no sensors the latch starts at zero, await returns at once
        // and an empty array is returned.
        final CountDownLatch read = new CountDownLatch(sensors.length);

        final SensorEventListener listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                synchronized (values) {
                    for (int i = 0; i < sensors.length; i++) {
                        // Slots are matched by sensor type, not identity, and filled only once, so
                        // later events of that type cannot count the latch down a second time.
                        if (values[i] == null && sensors[i].getType() == event.sensor.getType()) {
                            // Events are reused by the system, so the values are copied.
                            values[i] = event.values.clone();
                            read.countDown();
                        }
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        // The caller's thread has no looper, so the readings arrive on a thread of their own.
        final HandlerThread thread = new HandlerThread("SensorReadings");
        thread.start();
        try {
            final Handler handler = new Handler(thread.getLooper());
            for (Sensor sensor : sensors)
                sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL, handler);
            read.await();
        } finally {
            sensorManager.unregisterListener(listener);
            thread.quit();
        }

        // The array is read under the same lock the listener writes it with.
        synchronized (values) {
            return values;
        }
    }
}
