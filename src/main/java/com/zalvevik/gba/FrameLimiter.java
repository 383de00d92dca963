/*
 * Paces frames to a target rate against the wall clock. It sleeps when ahead and reports frames to
 * skip when behind, with at most maxSkip skips in a row; call reset before each run.
 */
package com.zalvevik.gba;

// 帧率控制
public final class FrameLimiter {

    private int targetFps = 60;
    private int maxSkip = 2;
    private long frameIndex, startTime;
    private int skipCount;

    public void reset() {
        frameIndex = 0;
        skipCount = 0;
        startTime = System.currentTimeMillis();
    }

    public void setMaxSkip(int maxSkip) {
        this.maxSkip = maxSkip;
    }

    public void setTargetFps(int targetFps) {
        this.targetFps = targetFps;
    }

    /**
     * Example at 60 fps: 500 ms after reset curIndex is 30. With frameIndex at 40 it sleeps (41 -
     * 30) * 1000 / 60 = 183 ms. Waits under 20 ms are not slept, and once the skips run out
     * frameIndex jumps to curIndex.
     */
    public boolean shouldSkip() {
        long curIndex = (System.currentTimeMillis() - startTime) * targetFps / 1000;
        frameIndex++;
        if (curIndex < frameIndex) {
            long sleepTime = (frameIndex - curIndex) * 1000 / targetFps;
            if (sleepTime >= 20) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {}
            }
        } else if (curIndex > frameIndex && skipCount < maxSkip) {
            ++skipCount;
        } else {
            frameIndex = curIndex;
            skipCount = 0;
        }
        return skipCount > 0;
    }
}
