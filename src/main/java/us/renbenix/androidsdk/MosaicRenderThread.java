/*
 * Runs a dedicated thread that owns an offscreen OpenGL ES 2 context and executes queued
 * PGMosaicAction commands on it one at a time. run() builds the EGL pbuffer context, creates the
 * native renderer from the SDK key, application context and an optional background asset, then
 * notifies the shared action lock. A thread waiting on that lock can then read
 * GetSdkRendererPointer. Producers hand commands to setAction and can wait on each command's
 * monitor until the loop has run it. The loop ends once the flag is cleared, and the context is
 * torn down on the same thread.
 */
package us.renbenix.androidsdk;

import android.content.Context;
import android.opengl.EGL14;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL11;

class MosaicRenderThread extends Thread {

    /**
     * Set true once setup finishes and read before each take(). Clearing it ends the loop only
     * after the next command has been taken and run.
     */
    private boolean m_bKeepRunning;

    private EGL10 m_EglInstance;
    private EGLConfig m_EglConfig;
    private EGLDisplay m_EglDisplay;
    private EGLContext m_EglContext;
    private EGLSurface m_EglPBSurface;
    private EGLConfig[] m_aEglConfigs = new EGLConfig[1];
    private int[] m_aEglNumConfig = new int[1];
    private int[] m_aEglVersion = new int[2];
    private int[] m_aContextAttribList = new int[]
            {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL10.EGL_NONE
            };

    /**
     * Offscreen 32x32 pbuffer: the context needs some surface to be made current, and no window
     * surface is involved.
     */
    private int[] m_aPbufferAttribList = new int[]
            {
                    EGL10.EGL_WIDTH, 32,
                    EGL10.EGL_HEIGHT, 32,
                    EGL10.EGL_NONE
            };

    /**
     * Requests an RGBA 8-8-8-8 config that supports pbuffers and ES 2. eglChooseConfig is asked
     * for one match, and index 0 is used.
     */
    private int[] m_aEglAttrib = new int[]
            {
                    EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_NONE
            };

    private GL11 m_Gl;

    private BlockingQueue m_CommandQueue;

    private long mRendererPointer = 0;
    private String mSDKKey;
    private Context mAppContext;
    private Object mActionLock;

    private static String LOG_TAG = "MosaicRenderThread";

    MosaicRenderThread(String sdkKey, Context applicationContext, Object actionLock) {
        mSDKKey = sdkKey;
        mAppContext = applicationContext;
        mActionLock = actionLock;

        // 16 * 32 = 512 pending commands. put() in setAction blocks once that many are waiting.
        int QUEUE_CAPACITY = 16 * 32;
        m_CommandQueue = new ArrayBlockingQueue(QUEUE_CAPACITY);
    }

    private void checkEglError() {
        m_EglInstance.eglGetError();
    }

    private void checkGlError() {
        m_Gl.glGetError();
    }

    private void enableCurrentGLContext() {
        EGL10 egl = m_EglInstance;
        EGLDisplay display = m_EglDisplay;
        EGLContext context = m_EglContext;
        egl.eglMakeCurrent(display, m_EglPBSurface, m_EglPBSurface, context);
    }

    /**
     * Order matters: display, initialize, config, context, pbuffer, then make current. The GL
     * object is taken from the context only after it is current.
     */
    private void initGLContext() {
        m_EglInstance = (EGL10) EGLContext.getEGL();
        m_EglDisplay = m_EglInstance.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        EGLDisplay display = EGL10.EGL_NO_DISPLAY;
        m_EglInstance.eglInitialize(m_EglDisplay, m_aEglVersion);
        m_EglInstance.eglChooseConfig(m_EglDisplay, m_aEglAttrib, m_aEglConfigs, 1, m_aEglNumConfig);
        m_EglConfig = m_aEglConfigs[0];

        m_EglContext = m_EglInstance.eglCreateContext(
                m_EglDisplay, m_EglConfig, EGL10.EGL_NO_CONTEXT, m_aContextAttribList);
        EGLContext context = EGL10.EGL_NO_CONTEXT;
        m_EglPBSurface = m_EglInstance.eglCreatePbufferSurface(
                m_EglDisplay, m_EglConfig, m_aPbufferAttribList);
        EGLSurface surface = EGL10.EGL_NO_SURFACE;
        enableCurrentGLContext();

        GL m_GL = m_EglContext.getGL();
        m_Gl = (GL11) m_GL;
        checkEglError();
    }

    /**
     * Unbinds the context from this thread before destroying it and the pbuffer, and nulls both
     * fields.
     */
    private void releaseContext() {
        EGL10 egl = m_EglInstance;
        EGLDisplay display = m_EglDisplay;
        EGLSurface surface = EGL10.EGL_NO_SURFACE;
        EGLSurface readsurface = EGL10.EGL_NO_SURFACE;
        egl.eglMakeCurrent(display, surface, readsurface, EGL10.EGL_NO_CONTEXT);
        m_EglInstance.eglDestroyContext(m_EglDisplay, m_EglContext);
        m_EglContext = null;
        m_EglInstance.eglDestroySurface(m_EglDisplay, m_EglPBSurface);
        m_EglPBSurface = null;
    }

    public long GetSdkRendererPointer() {
        return mRendererPointer;
    }

    public void StopRenderThread() {
        m_bKeepRunning = false;
    }

    public void destroyContext() {
        mAppContext = null;
    }

    public void run() {
        // Without the lock nothing could signal readiness, so the thread exits without creating
        // any context or renderer.
        if (null == mActionLock) {
            return;
        }

        synchronized (mActionLock) {
            /*get default background*/
            byte[] backgroundImages = null;
            InputStream inputStream = null;
            try {
                // With no application context the background stays null and is passed to the
                // native renderer that way. An IOException from open() also leaves it null.
                if (null != mAppContext) {
                    inputStream = mAppContext.getResources().getAssets().open("load_background.jpg");
                    int length = inputStream.available();
                    backgroundImages = new byte[length];
                    inputStream.read(backgroundImages);
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            /* INITIALIZE EGL BEGIN */
            initGLContext();
            // The native renderer is created while the new context is current on this thread, and
            // its handle is kept for later commands.
            mRendererPointer = PGNativeMethod.createAndroidSDK(mSDKKey, mAppContext, backgroundImages);
            /* INITIALIZE EGL END */
            m_bKeepRunning = true;
            // Notifying inside the synchronized block means the waiter resumes only after the
            // context and the renderer pointer are in place.
            mActionLock.notify();
        }

        // Binds the pbuffer context again on this thread before any command runs.
        enableCurrentGLContext();
        while (m_bKeepRunning) {
            PGMosaicAction command = null;
            try {
                // take() blocks until a command arrives. An interrupt leaves command null, and the
                // loop retries.
                command = (PGMosaicAction) m_CommandQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (null == command) {
                continue;
            }

            command.run();

            checkGlError();

            // wake up the caller waiting on this command
            synchronized (command) {
                // Called after run() has filled the command's result fields, so a producer waiting
                // on the same object can read them once woken.
                command.notify();
            }
        }
        // Reached only after the flag is cleared, so teardown happens on the thread that owns the
        // context.
        releaseContext();

    }

    /**
     * Synchronized on this thread object, so producers enqueue one at a time. A producer blocked
     * on a full queue keeps the monitor and holds back the others.
     */
    public synchronized void setAction(PGMosaicAction action) {
        try {
            m_CommandQueue.put(action);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
