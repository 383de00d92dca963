/*
 * Runs emulation on its own thread, driving core frames, keys, audio and an optional link
 * exchange, while the UI thread controls it through a small state machine. state is 0 when idle, 1
 * when running, 2 when a suspend is requested, 3 when a resume is requested and 4 when the thread
 * should exit. The UI side sets 2, 3 or 4 under the monitor and waits for the emulator thread to
 * acknowledge. resumeThread starts the loop only after resume has been called, a console exists
 * and updateRenderRect has produced a render handle; tasks from runOnEmulatorThread run while the
 * loop is suspended.
 */
package com.zalvevik.gba;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioTrack;

import com.zalvevik.gba.video.VideoRenderer;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 模拟器线程
 */
public final class EmulatorThread {

    /**
     * Scales the frame-skip limit by speed. Example: speed 2 with frames 2 gives 5 * 2 = 10, while
     * speed 0.5 with frames 2 gives 1.
     */
    private static int scaleFrames(float speed, int frames) {
        if (speed > 1.f && frames < 5) {
            // Raise the skip limit to at least 5 when running faster than normal.
            frames = 5;
        }
        return (int) (frames * speed);
    }

    /**
     * With remap false the upper bits are dropped and nothing is pressed. With remap true, 0x1000
     * adds 0x1, 0x2000 adds 0x2, 0x4000 adds 0x200 and 0x8000 adds 0x100, and then the upper bits
     * are cleared. Example: 0x1010 with remap true becomes 0x11.
     */
    private static int remapKeys(int keys, boolean remap) {
        // The upper bits are auto-fire variants of A, B, L and R, which are only
        // pressed while the toggle flag is set.
        int mask = 0xf000;
        if ((keys & mask) != 0) {
            if (remap) {
                mask = 0x1000;
                if ((keys & mask) != 0) {
                    keys |= 0x1;
                }
                mask = 0x2000;
                if ((keys & mask) != 0) {
                    keys |= 0x2;
                }
                mask = 0x4000;
                if ((keys & mask) != 0) {
                    keys |= 0x200;
                }
                mask = 0x8000;
                if ((keys & mask) != 0) {
                    keys |= 0x100;
                }
            }
            keys &= ~0xf000;
        }
        return keys;
    }

    // 核心对象
    private final Link core;

    // FPS限制器
    private final FrameLimiter frameLimiter = new FrameLimiter();

    // 屏幕缓冲区
    private final ByteBuffer screenBuffer = ByteBuffer.allocateDirect(240*160*2);

    // 音频缓冲区
    private final short[] audioBuffer = new short[8192];

    // 线程
    private final Thread thread;

    // 线程切换工作
    private Runnable pendingTask;

    /**
     * Null means frames run without sound.
     */
    private AudioTrack audioTrack;
    private KeyListener keyListener;
    private FrameListener frameListener;
    private StateListener stateListener;
    /**
     * Called after each frame that is not skipped; set by attachRender.
     */
    private ThrottleListener throttle;
    private float speed = 1.f;
    private VideoRenderer.RenderTarget renderSetting;
    /**
     * Null until updateRenderRect runs, and resumeThread will not start the loop while it is null.
     */
    private VideoRenderer.RenderHandle renderHandle;
    /**
     * True when resume has been called more recently than pause.
     */
    private boolean resumed;

    // 模拟器线程状态
    private volatile int state = 0;

    /**
     * Null for single play; otherwise keys are exchanged through it with the linked side.
     */
    private LinkManager input;
    /**
     * Frames left until the next key exchange; in link mode, keys are read and sent every 5
     * frames.
     */
    private int inputCountdown;
    /**
     * Set when processPackets was interrupted in the middle of an exchange.
     */
    private boolean needsResync;
    private final int minSpeed = 5;
    /**
     * Frame-skip limit at normal speed; scaleFrames adjusts it for the current speed each time the
     * loop starts.
     */
    private int frameSkip;

    // 玩家当前按键标志位
    private volatile int keys;

    // Remaining frames to hold the d-pad on each axis
    private int axisX, axisY;

    /**
     * The thread starts at once and stays idle in state 0 until resumeThread or a task wakes it.
     * It ends when waitUntilRunnable sees state 4.
     */
    public EmulatorThread(Link core) {
        this.core = core;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (waitUntilRunnable()) {
                    runLoop();
                }
            }
        });
        thread.start();
    }

    /**
     * Returns true to run the loop and false to exit. It holds the monitor while idle and runs
     * pending tasks here, so a task never overlaps emulation.
     */
    private synchronized boolean waitUntilRunnable() {
        if (state == 2) {
            // Leave paused state on entry
            state = 0;
            // Clears the interrupt that suspendThread raised, so it does not cut short the next
            // wait or processPackets call.
            Thread.interrupted();
            notify();
        }
        for (; ; ) {
            if (state == 0) {
                try {
                    // A task handed over before this thread first got here runs without waiting.
                    if (pendingTask == null) {
                        wait();
                    }
                } catch (InterruptedException e) {
                }
                if (pendingTask != null) {
                    // Runs on this thread while the caller of runOnEmulatorThread waits for
                    // pendingTask to become null.
                    pendingTask.run();
                    pendingTask = null;
                    notify();
                }
            } else if (state == 3) {
                // Proceed with emulation
                state = 1;
                notify();
                return true;
            } else if (state == 4) {
                // Exit thread
                return false;
            } else {
                // Proceed with emulation
                return true;
            }
        }
    }

    /**
     * Each held axis presses one d-pad bit per frame and moves its count one step toward zero.
     * Example: axisX = -3 presses 0x20 for three frames, and axisX = 3 presses 0x10 for three
     * frames.
     */
    private int pollAxisKeys() {
        // 这里模拟十字键移动
        int newKeys = 0;
        if(axisX != 0) {
            if(axisX < 0) {
                axisX++;
                newKeys |= 0x20;
            } else if(axisX > 0) {
                axisX--;
                newKeys |= 0x10;
            }
        }
        if(axisY != 0) {
            if(axisY < 0) {
                axisY++;
                newKeys |= 0x40;
            } else if(axisY > 0) {
                axisY--;
                newKeys |= 0x80;
            }
        }
        return newKeys;
    }

    /**
     * Runs frames until state leaves 1, pacing them with frameLimiter and pushing audio after each
     * frame.
     */
    private void runLoop() {
        // Finish the link exchange that was interrupted last time, then run the pending frame.
        LinkManager input = this.input;
        // The previous runLoop left in the middle of an exchange. Finishing it and running one
        // skipped frame before reading new input keeps the linked sides in step.
        if (needsResync) {
            try {
                input.processPackets();
            } catch (InterruptedException e) {
                return;
            }
            core.runFrame(true);
            needsResync = false;
        }
        Console console = core.currentConsole;
        FrameLimiter frameLimiter = this.frameLimiter;
        AudioTrack audioTrack = this.audioTrack;
        // The sample rate is divided by speed, e.g. 44100 at speed 2 passes 22050.
        int audioRate = audioTrack == null ? 0 : (int) (audioTrack.getSampleRate() / speed);
        FrameListener frameListener = this.frameListener;
        int newKeys;

        // D-pad hold counts left over from before a suspend are dropped.
        axisY = axisX = 0;

        console.setScreenBuffer(screenBuffer);
        // Example: speed 1.5 aims for 90 frames per second.
        frameLimiter.setTargetFps((int) (60.f * speed));
        frameLimiter.setMaxSkip(scaleFrames(speed, frameSkip));
        frameLimiter.reset();
        int frameCount = 0;
        if (audioTrack != null) {
            audioTrack.play();
        }
        while (state == 1) {
            newKeys = pollAxisKeys();
            if (input == null) {
                // (frameCount & 2) is set on two of every four key reads, so the remapped buttons
                // alternate between two reads pressed and two reads released.
                newKeys = remapKeys(this.keys | newKeys, (frameCount++ & 2) != 0);
                console.setKeys(newKeys);
            } else if (--inputCountdown <= 0) {
                inputCountdown = 5;
                newKeys = remapKeys(this.keys | newKeys, (frameCount++ & 2) != 0);
                console.setKeys(newKeys);
                try {
                    input.sendKeys(newKeys);
                } catch (IOException ex) {
                }
                try {
                    input.processPackets();
                } catch (InterruptedException ex) {
                    // Leaving with needsResync set makes the next runLoop finish the exchange
                    // before it reads keys again.
                    needsResync = true;
                    break;
                }
            }
            if (frameListener != null) {
                frameListener.onFrame();
            }
            boolean skip = frameLimiter.shouldSkip();
            core.runFrame(skip);
            if (!skip) {
                // Throttling applies only to frames that are drawn, so skipped frames run without
                // waiting.
                throttle.throttle();
            }
            if (audioTrack != null) {
                // Audio is collected after every frame, whether skipped or not.
                int length = console.getAudioSamples(audioBuffer, audioRate);
                audioTrack.write(audioBuffer, 0, length);
            }
        }
        if (audioTrack != null) {
            audioTrack.pause();
        }
    }

    public Console getConsole() {
        return core.currentConsole;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * The counts are reset when runLoop starts. Example: x = 0.5 holds the 0x10 bit for 30 frames,
     * and x = -1 holds 0x20 for 60 frames.
     */
    public void setAxes(float x, float y) {
        // Axis values become a number of frames to hold the d-pad
        axisX = (int) (x * 60);
        axisY = (int) (y * 60);
    }

    /**
     * The listener receives the new and old key sets before the field changes. The emulator thread
     * picks up the new value at its next key read.
     */
    public void setKeys(int keys) {
        if (keyListener != null) {
            keyListener.onKeysChanged(keys, this.keys);
        }
        this.keys = keys;
    }

    public void setAudioTrack(AudioTrack track) {
        audioTrack = track;
    }

    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    public void setKeyListener(KeyListener listener) {
        keyListener = listener;
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    /**
     * Stores the target and the throttle for later; the render handle itself is created by
     * updateRenderRect.
     */
    public void attachRender(VideoRenderer.RenderTarget renderTarget, ThrottleListener listener) {
        renderSetting = renderTarget;
        throttle = listener;
    }

    /**
     * Clearing renderHandle keeps resumeThread from starting the loop until updateRenderRect runs
     * again.
     */
    public void detachRender(VideoRenderer renderer) {
        renderSetting = null;
        renderHandle = null;
        throttle = null;
    }

    /**
     * Passes the previous handle so the renderer can update it. The result becomes the handle that
     * lets resumeThread start the loop.
     */
    public void updateRenderRect(VideoRenderer renderer, Rect rect) {
        renderHandle = renderer.updateHandle(renderHandle, new RectF(rect), null, renderSetting);
    }

    /**
     * Resets the link counters. runLoop reads input once when it starts, so a change takes effect
     * the next time the loop starts.
     */
    public void setInput(LinkManager input) {
        this.input = input;
        needsResync = false;
        inputCountdown = 5;
    }

    /**
     * Suspends the loop, hands over the task and waits under the monitor until the emulator thread
     * has run it. It then restarts the loop if the conditions of resumeThread hold.
     */
    public synchronized void runOnEmulatorThread(Runnable task) {
        suspendThread();
        pendingTask = task;
        notify();
        while (pendingTask != null) {
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
        resumeThread();
    }

    /**
     * RGB_565 uses 2 bytes per pixel, which matches the 240x160x2-byte buffer. The position is
     * reset because copying advances it.
     */
    public Bitmap captureScreen() {
        Bitmap bmp = Bitmap.createBitmap(240, 160, Bitmap.Config.RGB_565);
        ((Buffer) screenBuffer).position(0);
        bmp.copyPixelsFromBuffer(screenBuffer);
        return bmp;
    }

    public void setFrameSkip(int skip) {
        frameSkip = skip;
    }

    /**
     * Draws whatever frame is currently in the shared screen buffer.
     */
    public void drawFrame(VideoRenderer renderer) {
        renderer.setTarget(renderSetting);
        ((Buffer) screenBuffer).position(0);
        renderer.setFrame(screenBuffer);
        renderer.draw(renderHandle);
    }

    public void pause() {
        // Clears resumed and suspends the loop, then reports onStop.
        if (resumed) {
            resumed = false;
            suspendThread();
            if (stateListener != null) {
                stateListener.onStop();
            }
        }
    }

    public void resume() {
        // resumed is set first because resumeThread only starts the loop while resumed is true.
        if (!resumed) {
            resumed = true;
            if (stateListener != null) {
                stateListener.onStart();
            }
            resumeThread();
        }
    }

    /**
     * Does nothing unless the loop is running. Otherwise it sets state 2 and interrupts the thread
     * so that blocking calls in the loop return, then waits until waitUntilRunnable resets state
     * to 0.
     */
    public synchronized void suspendThread() {
        if (state == 1) {
            // If the emulator is running, interrupt it.
            state = 2;
            thread.interrupt();
            while (state == 2) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Requests state 3 and waits until the emulator thread moves it to 1.
     */
    public synchronized void resumeThread() {
        if (resumed && core.currentConsole != null && renderHandle != null && state == 0) {
            // If all other requirements are satisfied, and the thread is
            // currently suspended, resume it.
            state = 3;
            notify();
            while (state == 3) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * A running loop sees state leave 1 and returns, then waitUntilRunnable returns false on state
     * 4; join waits for the thread to end.
     */
    public void shutdown() {
        synchronized (this) {
            state = 4;
            notify();
        }
        try {
            thread.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public interface KeyListener {

        void onKeysChanged(int newKeys, int oldKeys);
    }

    public interface FrameListener {

        void onFrame();
    }

    public interface StateListener {

        void onStart();

        void onStop();
    }

    public interface ThrottleListener {

        void throttle();
    }
}
