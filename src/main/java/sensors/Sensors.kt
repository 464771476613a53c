/*
 * Groups one stream handler per motion sensor. Each handler holds the device's default sensor of
 * its type, a sampling period and the listener registered for it.
 */
package sensors

import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class StreamHandler(val sensorManager: SensorManager, sensorType: Int) {
    /**
     * Null when the device has no sensor of this type.
     */
    val sensor: Sensor? = sensorManager.getDefaultSensor(sensorType)
    /**
     * Starts at the SENSOR_DELAY_NORMAL code until it is changed.
     */
    var samplingPeriod = SensorManager.SENSOR_DELAY_NORMAL

    // the listener registered for the sensor's events, set by its caller
    var sensorEventListener: SensorEventListener? = null
}

class SensorsPlugin(sensorManager: SensorManager) {
    val accelerometerStreamHandler = StreamHandler(sensorManager, Sensor.TYPE_ACCELEROMETER)
    val magnetometerStreamHandler = StreamHandler(sensorManager, Sensor.TYPE_MAGNETIC_FIELD)
    val userAccelStreamHandler = StreamHandler(sensorManager, Sensor.TYPE_LINEAR_ACCELERATION)
    val gyroscopeStreamHandler = StreamHandler(sensorManager, Sensor.TYPE_GYROSCOPE)
}
