/*
 * Computes a compass azimuth from low-pass-filtered accelerometer and magnetometer readings,
 * remapped for the current display rotation, and switches the sensors off at speed. getAzimuth is
 * polled with the current speed. After more than five consecutive calls above 10 km/h it posts
 * message 46 to stop listening; on a slow call after such a streak, with the sensors off, it posts
 * 45 to start again. Sensor events update azimuthDegrees, and -10000 marks no usable reading until
 * both sensors have delivered. The listening flag makes repeated start or stop calls do nothing.
 */
package hr.zalritro.arthur.common.gps;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.Surface;
import android.view.WindowManager;

import hr.zalritro.arthur.common.Logger;

public class OrientationSensor implements SensorEventListener
{
    private final Handler handler;
    private final Sensor magneticSensor, accelSensor;
    private final SensorManager sensorManager;
    private final Context context;

    /**
     * Filtered sensor vectors; null until the first event after start, so that event seeds the
     * filter with its raw values.
     */
    private float[] accelValues = null;
    private float[] magneticValues = null;

    /**
     * Buffers reused on every event, sized for the 3x3 matrices and three orientation angles that
     * SensorManager fills.
     */
    private float[] rotationMatrix = new float[9];
    private float[] remappedMatrix = new float[9];
    private float[] inclinationMatrix = new float[9];
    private float[] orientationAngles = new float[3];

    /**
     * Degrees in [0, 360), or -10000 when there is no reading; DisplayController treats -10000 as
     * no heading.
     */
    private double azimuthDegrees = -10000;
    /**
     * Counts consecutive getAzimuth calls above the speed threshold; any slow call resets it.
     */
    private int fastCount = 0;
    private boolean listening = false;

    public OrientationSensor(Context context, Handler handler)
    {
        this.context = context;
        this.handler = handler;

        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        this.accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    private float[] lowPass(float[] input, float[] output)
    {
        // Each call moves the output 40% of the way toward the new sample; for example, previous
        // 10 and new 20 gives 14.
        final float ALPHA = 0.40f;    // smoothing factor
        // On the first sample the input array itself becomes the stored state.
        if (output == null) return input;

        float diff;

        for (int i = 0; i < input.length; i++)
        {
            diff = input[i] - output[i];
            output[i] += ALPHA * diff;
        }
        return output;
    }

    public double getAzimuth(float speed) 
    {
        // 10 / 3.6 converts 10 km/h to about 2.78 m/s, the unit of Location speed.
        if (speed > 10.0f / 3.6f) 
        {
            fastCount++;

            // From the sixth fast call on, while still listening, the reading is cleared and a
            // stop is posted; the stop may be posted again on later fast calls until the handler
            // has stopped the sensors.
            if (listening && fastCount > 5) 
            {
                azimuthDegrees = -10000;
                handler.sendEmptyMessage(46);
            }
        } 
        else 
        {
            // A restart is posted only when the sensors are off after a fast streak, so a compass
            // stopped for another reason is not restarted here unless such a streak came before.
            if (!listening && fastCount > 5) 
            {
                azimuthDegrees = -10000;
                handler.sendEmptyMessage(45);
            }
            fastCount = 0;
        }
        return azimuthDegrees;
    }

    //
    // Listener of compass
    //

    public void start()
    {
        if (listening) return;
        Logger.debug("Sensor receiver onResume()");

        // Old readings are dropped so the filter restarts from fresh samples.
        accelValues = magneticValues = null;
        // listening is set only when both sensors exist and both registrations succeed; the
        // conditions short-circuit, so a failed magnetic registration skips the accelerometer.
        if (magneticSensor != null 
                && sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_UI)
                && accelSensor != null 
                && sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_UI)) 
        {
            listening = true;
        } 
        else 
        {
            azimuthDegrees = -10000;
        }
    }

    public void stop()
    {
        if (!listening) return;

        Logger.debug("Sensor receiver onPause()");
        listening = false;
        accelValues = magneticValues = null;
        azimuthDegrees = -10000;
        if (magneticSensor != null)
            sensorManager.unregisterListener(this, magneticSensor);
        if (accelSensor != null)
            sensorManager.unregisterListener(this, accelSensor);
    }

    public boolean isListening() 
    {
        return listening;
    }

    // SensorEventListener
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        switch (event.sensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER:
            // values is cloned because lowPass keeps the first array it receives as its state.
            accelValues = lowPass(event.values.clone(), accelValues);
            break;
        case Sensor.TYPE_MAGNETIC_FIELD:
            magneticValues = lowPass(event.values.clone(), magneticValues);
            break;
        default:
            break;
        }

        if ((accelValues != null) && (magneticValues != null)) {
            // When getRotationMatrix returns false, the previous azimuth is kept.
            if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues, magneticValues)) {
                int worldAxisForDeviceAxisX;
                int worldAxisForDeviceAxisY;

                // In the two landscape rotations the axes are remapped so the azimuth follows the
                // screen's top instead of the device's natural top; ROTATION_0 and ROTATION_180
                // use the matrix as it is.
                switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    worldAxisForDeviceAxisX = SensorManager.AXIS_Y;
                    worldAxisForDeviceAxisY = SensorManager.AXIS_MINUS_X;
                    SensorManager.remapCoordinateSystem(rotationMatrix, worldAxisForDeviceAxisX, worldAxisForDeviceAxisY, remappedMatrix);
                    System.arraycopy(remappedMatrix, 0, rotationMatrix, 0, 9); // copy remapped to original
                    break;
                case Surface.ROTATION_270:
                    worldAxisForDeviceAxisX = SensorManager.AXIS_MINUS_Y;
                    worldAxisForDeviceAxisY = SensorManager.AXIS_X;
                    SensorManager.remapCoordinateSystem(rotationMatrix, worldAxisForDeviceAxisX, worldAxisForDeviceAxisY, remappedMatrix);
                    System.arraycopy(remappedMatrix, 0, rotationMatrix, 0, 9); // copy remapped to original
                    break;
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                default:
                    break;
                }
                SensorManager.getOrientation(rotationMatrix, orientationAngles);
                // getOrientation gives the azimuth in radians between -pi and pi; for example, -90
                // degrees becomes 270.
                azimuthDegrees = Math.toDegrees(orientationAngles[0]);
                if (azimuthDegrees < 0.0d) {
                    azimuthDegrees += 360.0d;
                }
            }
        } else {
            // Reached only while one of the two sensors has not delivered yet.
            azimuthDegrees = -10000;
        }
    }
}
