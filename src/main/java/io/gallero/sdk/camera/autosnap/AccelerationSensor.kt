/*
 * Turns accelerometer readings into a smoothed motion score and calls the registered listener's
 * onMotion whenever that score exceeds the listener's threshold. startListening registers the
 * sensor at UI rate for one listener, and stopListening drops it and unregisters. Readings then
 * arrive through onSensorChanged.
 */
package io.gallero.sdk.camera.autosnap

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

internal class AccelerationSensor (context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    private var motionScore = 0f
    /**
     * Starting at gravity means a device at rest gives a first delta near zero instead of a jump
     * of about 9.8.
     */
    private var magnitude = SensorManager.GRAVITY_EARTH
    private var previousMagnitude = SensorManager.GRAVITY_EARTH

    private var listener: MotionListener? = null

    private fun registerSensor () {
        accelerometer?.also { sensor ->
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        }
    }

    private fun unregisterSensor () {
        sensorManager.unregisterListener(this)
    }

    fun startListening (listener: MotionListener?) {
        // Passing the same listener again does nothing, so the sensor is not registered twice for
        // it.
        if (listener != null && this.listener != listener) {
            this.listener = listener
            registerSensor()
        }
    }

    fun stopListening (listener: MotionListener?) {
        this.listener = null
        unregisterSensor()
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            val (x, y, z) = event.values.copyOf()
            previousMagnitude = magnitude
            magnitude = sqrt((x * x + y * y).toDouble() + z * z).toFloat()
            // The score keeps 90% of its old value and adds each signed change. For example, score
            // 1.0 and delta 0.2 give 1.1, and a falling magnitude lowers it.
            val delta = magnitude - previousMagnitude

            // Low-pass filter to smooth out noise
            motionScore = motionScore * 0.9f + delta

            listener?.takeIf { motionScore > it.threshold }?.onMotion()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
