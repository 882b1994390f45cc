package com.daltavex.bitblockly;

/**
 * 按固定时间步长计算运动的变化量。
 * 每前进一步：累计时间增加一个时间步长，速度 = 基础速度 + 加速度 * 累计时间，变化量 = 速度 * 时间步长。
 * 另外支持反方向减速直到停止。
 */
public class MotionDamper {
    // 累计时间
    private double elapsed;
    // 基础速度
    private double velocity;
    // 加速度
    private double target;
    // 最近一次计算出的速度
    private double lastVelocity;
    private double timeStep;
    private boolean settled = false;
    private double savedVelocity = 0;

    /**
     *
     * @param v 初始速度
     * @param a 加速度
     * @param t 每动画帧间的时间间隔
     */
    public MotionDamper(double v, double a, double t) {
        this.velocity = v;
        this.lastVelocity = v;

        this.target = a;

        // A non-positive time step falls back to 0.1.
        if (t <= 0) timeStep = 0.100;
        else this.timeStep = t;
    }

    /**
     * 反方向减速
     * @param rate 减速比例，0到1
     * @return 减速后的变化量
     */
    public double decelerate(double rate) {
        // 已经停止过了，则不再继续有变化量
        if (settled) return 0;

        settled = false;

        // rate is clamped to 0..1.
        if (rate < 0) rate = 0;
        else if (rate > 1) rate = 1;

        elapsed = 0;

        // Reverses the last velocity and keeps (1 - rate) of it, e.g. last 30 at rate 0.2 gives
        // -24.
        velocity = -lastVelocity * (1 - rate);
        if (Math.abs(target) == 0) {
            // 记忆变换量供后面减速用
            lastVelocity = velocity;

            // 开始减速
            double delta = velocity * timeStep;
            // With no acceleration, motion stops once a step would move less than 0.05, e.g.
            // velocity 0.4 with step 0.1 moves 0.04 and stops.
            if (Math.abs(delta) < 0.05) {
                lastVelocity = 0.0;

                velocity = 0;
                settled = true;

                return 0; // 将没有变化量了
            }

            return delta;
        }

        if (rate > 0
            && ((target > 0 && velocity < 0)
                || (target < 0 && velocity > 0))
        ) {
            // If the acceleration opposes the reversed velocity and is at least as large, motion
            // stops. The acceleration is kept in savedVelocity for the direction check in
            // setAccelerationAndAdvance.
            if (Math.abs(target) >= Math.abs(velocity)) {
                // 目标加速度已经超越当前速度的反向，则不在加速了
                // 终止当前运动并记忆加速度
                if (!settled) {
                    savedVelocity = target;
                }

                lastVelocity = 0;
                velocity = 0;
                target = 0;
                settled = true;

                return 0; // 将没有变化量了
            }
        }

        // 继续减速，基于上一次计算出的速度
        double delta = lastVelocity * timeStep;
        // Each step is at least 1 in size, then doubled and negated: lastVelocity 3 with step 0.1
        // gives 0.3, raised to 1, returning -2.
        if (delta < 1 && delta >= 0) delta = 1;
        else if (delta > -1 && delta < 0) delta = -1;

        // 记忆变换量供后面减速用
        lastVelocity = velocity;

        return -delta * 2;
    }

    /**
     * 当前运动状态持续前进一步
     * @return 变化量
     */
    public double advance() {
        // 速度 = 基础速度 + 加速度 * 累计时间；变化量 = 速度 * 时间间隔
        this.elapsed += timeStep;
        // 记忆变换量供后面减速用
        lastVelocity = velocity + target * this.elapsed;

        // e.g. velocity 10, acceleration 5, step 0.1: the first call gives elapsed 0.1, speed 10.5
        // and a change of 1.05.
        return lastVelocity * timeStep;
    }

    /**
     * 用给定的加速度开始一个新的运动
     * @param acc 加速度
     * @return 变化量
     */
    public double setAccelerationAndAdvance(double acc) {
        // After a stop, zero or the same direction as savedVelocity returns 0 and changes nothing.
        // Only an opposite direction restarts at ±20.
        if (settled) {
            if (acc == 0)
                return 0;

            if (savedVelocity > 0 && acc > 0
                    || savedVelocity < 0 && acc < 0)
                // 与当前方向不变，无需重新开始
                return 0;

            // 只有方向改变了，才重新开始运动
            if (acc > 0) velocity = 20.0;
            else velocity = -20.0;
            settled = false;
        }

        // 重新开始运动
        target = acc;

        // 速度 = 基础速度 + 加速度 * 累计时间；变化量 = 速度 * 时间间隔
        this.elapsed += timeStep;
        // 记忆变换量供后面减速用
        lastVelocity = velocity + target * this.elapsed;

        return lastVelocity * timeStep;
    }

    /**
     * 设置速度并继续前进
     * @param v 要设置的速度
     * @return 变化量
     */
    public double setVelocityAndAdvance(double v) {
        // elapsed is not reset, so the accumulated acceleration term carries over into the new
        // speed.
        this.velocity = v;

        this.elapsed += timeStep;

        // 记忆变换量供后面减速用
        lastVelocity = velocity + target * this.elapsed;

        return lastVelocity * timeStep;
    }
}
