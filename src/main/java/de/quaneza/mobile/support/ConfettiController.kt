/*
 * Plays confetti over a container view with the confetti library and can let device motion drive
 * it. show() reads every value from a ConfettiConfig, builds a ConfettiManager that emits bitmap
 * confetti inside the container's bounds, and starts the animation. startSensors() registers a
 * shake listener that calls show(), a tilt listener that steers the current manager's horizontal
 * velocity, and a layout listener that rebuilds the show when the container's right edge moves;
 * stopSensors() removes all three. release() stops the sensors, ends the show and drops the
 * container, after which show() does nothing.
 */
package de.quaneza.mobile.support

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.View
import android.view.ViewGroup
import com.github.jinatonic.confetti.ConfettiManager
import com.github.jinatonic.confetti.ConfettiSource
import com.github.jinatonic.confetti.ConfettiView
import com.github.jinatonic.confetti.ConfettoGenerator
import com.github.jinatonic.confetti.confetto.BitmapConfetto
import com.github.jinatonic.confetti.Utils
import de.quaneza.mobile.main.SnowfallConfig
import java.lang.ref.WeakReference
import kotlin.math.sqrt

/**
 * Controller for showing confetti inside a container view.
 */
class ConfettiController(
        private val configProvider: ConfettiConfig,
        rootContainer: ViewGroup,
        activity: Activity? = null
) : View.OnLayoutChangeListener {
    /**
     * Uses SnowfallConfig as the configuration.
     */
    constructor(rootContainer: ViewGroup, activity: Activity?) :
            this(SnowfallConfig(), rootContainer, activity)

    /**
     * Interface for applying custom configuration to a confetti show
     */
    interface ConfettiConfig {

        // show() passes each value to one manager setter: scale to setEmissionRate, lifespan to
        // setEmissionDuration, startDelay to setTTL, speed to both setRotationalVelocity
        // arguments, minSpeed and maxSpeed to setVelocityX, and minRotation and maxRotation to
        // setVelocityY.
        val scale: Float
            get() = DEFAULT_SPREAD

        val lifespan: Long
            get() = DEFAULT_TIMEOUT_NONE

        // Null makes show() emit along the container's top edge instead of around a point.
        val origin: Origin?
            get() = null

        val speed: Float
            get() = DEFAULT_SPEED

        val minSpeed: Float
            get() = DEFAULT_MIN_ANGLE

        val maxSpeed: Float
            get() = DEFAULT_MAX_ANGLE

        val maxRotation: Float
            get() = DEFAULT_EMIT_HEIGHT

        val minRotation: Float
            get() = DEFAULT_EMIT_WIDTH

        // When non-null, show() passes rotation to setAccelerationY and initialRotation to
        // setTargetVelocityY.
        val rotation: Float?
            get() = null

        val initialRotation: Float?
            get() = null

        val startDelay: Long
            get() = DEFAULT_DURATION_MS

        // Called every time the generator built by createEmitter runs, so it must return a
        // non-empty list; an empty one makes random.nextInt throw.
        fun getBitmaps(context: Context): List<Bitmap>

        /**
         * Creates confetti from a randomly picked bitmap of [getBitmaps]
         */
        fun createEmitter(context: Context): ConfettoGenerator = ConfettoGenerator { random ->
            val bitmaps = getBitmaps(context)
            val i = random.nextInt(bitmaps.size)
            val bitmap = bitmaps[i]
            BitmapConfetto(bitmap)
        }
    }

    /**
     * Emission centre with horizontal and vertical half-spreads: point (100, 50) with deviations
     * 20 and 10 gives the source rectangle 80,40 to 120,60.
     */
    class Origin(val point: Point, val deviationX: Int, val deviationY: Int)

    /**
     * Manager of the latest show; it stays null until the first show(), and the tilt and layout
     * listeners do nothing while it is null.
     */
    private var confetti: ConfettiManager? = null
    /**
     * Held weakly so the controller does not keep the view alive; show() returns early once the
     * reference is cleared or collected.
     */
    private val containerRef: WeakReference<ViewGroup> = WeakReference(rootContainer)
    private var lastShakeTime = 0.toLong()
    /**
     * Decaying sum of changes in acceleration magnitude, compared against SHAKE_THRESHOLD.
     */
    private var shakeFactor = 0f
    private var acceleration = 0f
    private var lastAcceleration = 0f

    /**
     * Runtime class of the config at the last show(); it starts null, so the first show() records
     * it.
     */
    private var configClass: Class<ConfettiConfig>? = null

    /**
     * Null when no activity was given; the sensor calls then do nothing, but the layout listener
     * is still attached and detached.
     */
    private val sensorManagerLazy: SensorManager? by lazy {
        activity?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    }

    private val accelerometerListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]

            lastAcceleration = acceleration
            // Magnitude of the acceleration vector, which includes gravity, so a device at rest
            // reads about 9.8 and adds almost no delta.
            acceleration = sqrt((x * x + y * y + z * z).toDouble()).toFloat()
            val delta = acceleration - lastAcceleration
            // Example: the first reading jumps from 0 to about 9.8, giving 9.8, which stays below
            // 12; a jolt from 9.8 to 25 adds 15.2 and triggers. Each event multiplies the earlier
            // sum by 0.9, so small changes fade away.
            shakeFactor = shakeFactor * SHAKE_DAMPING + delta
            val now = System.currentTimeMillis()
            // The 200 ms debounce stops one long shake from restarting the show on every sensor
            // event.
            if (shakeFactor > SHAKE_THRESHOLD && now - lastShakeTime > SHAKE_DEBOUNCE_MS) {
                lastShakeTime = System.currentTimeMillis()
                show()
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            // ignored
        }
    }

    private val rotationListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Tilt only adjusts a manager that already exists and never starts a show.
            val emitter = confetti ?: return
            val rotationMatrix = FloatArray(16)
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)

            val remapedR = FloatArray(16)
            // The rotation matrix is remapped for a device held upright before the orientation is
            // read.
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapedR)

            val orientations = FloatArray(3)
            // getOrientation fills azimuth, pitch and roll in radians; only roll, at index 2, is
            // used after conversion to degrees.
            SensorManager.getOrientation(remapedR, orientations)
            for (i in orientations.indices) {
                orientations[i] = Math.toDegrees(orientations[i].toDouble()).toFloat()
            }
            // A roll of 10 degrees gives setVelocityX(21, 105), and tilting the other way makes
            // both arguments negative.
            emitter.setVelocityX(orientations[2] * TILT_SENSITIVITY_X, orientations[2] * TILT_SENSITIVITY_Y)
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            // ignored
        }
    }

    private fun attachLayoutListener() {
        containerRef.get()?.addOnLayoutChangeListener(this)
    }

    private fun getSensorManager(): SensorManager? {
        return sensorManagerLazy
    }

    private fun detachLayoutListener() {
        containerRef.get()?.removeOnLayoutChangeListener(this)
    }

    /**
     * Stops the sensors before clearing the reference, because detaching the layout listener needs
     * the container.
     */
    fun release() {
        stopSensors()
        confetti?.terminate()
        containerRef.clear()
    }

    fun show() {
        val container = containerRef.get() ?: return
        val context = container.context
        val scale = configProvider.scale
        val lifespan = configProvider.lifespan
        val minSpeed = configProvider.minSpeed
        val minRotation = configProvider.minRotation
        val speed = configProvider.speed

        // configProvider is fixed at construction, so only the first show() enters this branch,
        // where configClass and confetti are both still null.
        if (configClass != configProvider.javaClass) {
            confetti?.terminate()
            configClass = configProvider.javaClass
        }

        // Generator that picks a random config bitmap for each confetto.
        val originGetter = configProvider.createEmitter(context)

        val minX: Int
        val minY: Int
        val maxX: Int
        val maxY: Int
        val origin = configProvider.origin
        if (origin != null) {
            minX = origin.point.x - origin.deviationX
            minY = origin.point.y - origin.deviationY
            maxX = origin.point.x + origin.deviationX
            maxY = origin.point.y + origin.deviationY
        } else {
            // Without an origin, the source is a zero-height line along the top edge, running from
            // x 0 to the current width.
            minX = 0
            minY = 0
            maxX = container.width
            maxY = 0
        }
        val emitterRect = ConfettiSource(minX, minY, maxX, maxY)
        // Confetti stay inside the container's full area.
        val emitterContainer = Rect(0, 0, container.width, container.height)

        val parentViewGroup = ConfettiView.newInstance(context)
        confetti = ConfettiManager(
                originGetter,
                emitterRect,
                container,
                parentViewGroup
        ).setTTL(configProvider.startDelay)
                .setEmissionDuration(lifespan)
                .setEmissionRate(scale)
                .setBound(emitterContainer)
                .enableFadeOut(Utils.getDefaultAlphaInterpolator())
                .setVelocityX(minSpeed, configProvider.maxSpeed)
                .setVelocityY(minRotation, configProvider.maxRotation)
                .setRotationalVelocity(speed, speed)

        // The two optional values are applied only when set; null leaves those manager settings
        // untouched.
        val maybeInitialRotation = configProvider.initialRotation
        if (maybeInitialRotation != null) {
            confetti?.setTargetVelocityY(maybeInitialRotation)
        }

        val maybeRotation = configProvider.rotation
        if (maybeRotation != null) {
            confetti?.setAccelerationY(maybeRotation)
        }

        confetti?.animate()
    }

    /**
     * Leaves a running show going; only release() terminates it.
     */
    fun stopSensors() {
        getSensorManager()?.apply {
            unregisterListener(accelerometerListener)
            unregisterListener(rotationListener)
        }
        detachLayoutListener()
    }

    private companion object {
        /**
         * These scale the roll, in degrees, into the two setVelocityX arguments.
         */
        const val TILT_SENSITIVITY_X = 2.1f
        const val TILT_SENSITIVITY_Y = 10.5f
        const val SHAKE_DAMPING = 0.9f
        const val SHAKE_THRESHOLD = 12
        const val SHAKE_DEBOUNCE_MS = 200L

        const val DEFAULT_PARTICLE_COUNT = 16

        // sensor delay passed to SensorManager.registerListener, 3 = SENSOR_DELAY_NORMAL
        const val SENSOR_DELAY_UI = 3

        const val DEFAULT_DURATION_MS = 4000L

        const val DEFAULT_TIMEOUT_NONE = -1L

        const val DEFAULT_LIFETIME_MS = 4000L

        const val DEFAULT_SPREAD = 20f

        const val DEFAULT_EMIT_WIDTH = 100f

        const val DEFAULT_EMIT_HEIGHT = 80f

        const val DEFAULT_SPEED = 25f

        const val DEFAULT_MIN_ANGLE = 180f

        const val DEFAULT_MAX_ANGLE = 240f
    }

    override fun onLayoutChange(
            v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // Only a change of the right edge, as on a width change, rebuilds the show so that the
        // top-edge source matches the new width; if nothing has been shown yet, nothing starts.
        if (right != oldRight) {
            if (confetti != null) {
                show()
            }
        }
    }

    /**
     * Starts monitoring the accelerometer and device rotation sensors
     * so that confetti falls can be triggered by shaking the device,
     * and the direction of confetti fall can be controlled by rotating
     * the device.
     */
    fun startSensors() {
        // Both sensors use the same delay constant; with a null sensor manager nothing registers,
        // but the layout listener is still attached.
        getSensorManager()?.apply {
            registerListener(accelerometerListener, getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SENSOR_DELAY_UI)
            registerListener(rotationListener, getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SENSOR_DELAY_UI)
        }
        attachLayoutListener()
    }
}
