/*
 * Listens to the accelerometer and reports a shake as a burst of fast motion followed by near
 * stillness. The constructor registers the listener at once. Each accepted sensor update compares
 * the new reading with the previous one, arms on a high rate of change, and calls onShake when the
 * rate drops low while armed. A listener must be set before a shake completes, and stop
 * unregisters from the sensor.
 */
package solvavo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;

/**
 * 摇动检测
 */
public class ShakeDetector implements SensorEventListener {
    @SuppressWarnings("deprecation")
    private SensorManager sensorManager;
    @SuppressWarnings("deprecation")
    private Sensor sensor;
    private Vibrator vibrator;// 震动反馈对象
    private long lastUpdateTime;// 上次刷新时间
    private float lastX;// 上次x轴数值
    private float lastY;// 上次y轴数值
    private float lastZ;// 上次z轴数值
    private Context mContext;

    private OnShakeListener shakeListener;
    private boolean shakeArmed = false;

    public ShakeDetector(Context context) {
        mContext = context;
        start();
    }

    @Override
    @SuppressWarnings("deprecation")
    // 传感器更新时触发此函数
    public void onSensorChanged(SensorEvent sensorevent) {
        long curTime = System.currentTimeMillis();
        long duration = curTime - this.lastUpdateTime;
        // Readings less than 70 ms after the last accepted one are dropped and do not update the
        // stored values.
        if (duration < 70) return;
        this.lastUpdateTime = curTime;

        float x = sensorevent.values[SensorManager.DATA_X];
        float y = sensorevent.values[SensorManager.DATA_Y];
        float z = sensorevent.values[SensorManager.DATA_Z];

        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;
        lastX = x;
        lastY = y;
        lastZ = z;
        // The size of the change per millisecond, times 10000. For example, a change of magnitude
        // 21 over 70 ms gives 3000, which is exactly the arming threshold.
        double velocity = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / duration * 10000;
        // 先剧烈晃动再趋于静止时才算一次摇动
        if (velocity >= 3000)
            shakeArmed = true;
        // Disarming before the callback means each burst fires once, no matter how long the
        // stillness lasts.
        if (velocity <= 30 && shakeArmed) {
            shakeArmed = false;
            shakeListener.onShake();
        }
    }

    @Override
    @SuppressWarnings({"deprecation"})
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * 启动加速传感器监听
     */
    @SuppressWarnings("deprecation")
    public void start() {
        sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

        if (sensorManager != null) {
            sensor = sensorManager
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        // Without an accelerometer nothing is registered, so onSensorChanged is never called.
        if (sensor != null) {
            sensorManager.registerListener(this, sensor,
                    SensorManager.SENSOR_DELAY_GAME);
        }

    }

    /**
     * 停止加速传感器
     */
    @SuppressWarnings("deprecation")
    public void stop() {
        sensorManager.unregisterListener(this);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        shakeListener = listener;
    }

    /**
     * 摇晃监听接口
     */
    public interface OnShakeListener {
        void onShake();
    }

}
