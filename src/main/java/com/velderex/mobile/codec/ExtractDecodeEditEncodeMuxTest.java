/*
 * Transcodes one file through OpenGL ES. MediaExtractor feeds compressed video to a decoder that
 * renders into a SurfaceTexture. drawFrame draws that texture with the filter program and
 * setUpGeometry's quad onto an EGL window surface wrapping the encoder's input surface.
 * drainEncoder hands encoded frames to a MediaMuxer and interleaves audio through copyAudio. Setup
 * must run encoder, EGL, program, geometry, then decoder, because the EGL surface needs the
 * encoder's surface and the SurfaceTexture needs texture 0 from setUpProgram. All codec, EGL and
 * muxer state sits in fields that release() resets, so renders on one instance must not overlap.
 */
package com.velderex.mobile.codec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.Surface;

import com.velderex.mobile.videoutil.VideoUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Renders a video into a square H.264 MP4 with one of the video filters: the frames are decoded
 * onto a texture, drawn through the filter's shader (VideoUtils.getFragmentShader and
 * getFilterAssets) cropped or fitted into the square, and encoded again. The audio samples are
 * copied over unchanged.
 */
public class ExtractDecodeEditEncodeMuxTest implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "ExtractDecodeEditEncode";
    /**
     * Side in pixels of the square output, used as both the encoder's width and height.
     */
    private static final int SIZE = 720;
    /**
     * Wait in microseconds for each codec dequeue; drainEncoder polls with zero instead until the
     * decoder has finished.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * Passed with value 1 in setUpEgl's config attributes, so the chosen config can render into
     * the encoder's input surface.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Passes positions through unchanged and maps each corner's coordinate through u_STMatrix, the
     * SurfaceTexture's transform, before the fragment shader samples it; the attribute and uniform
     * names must match those looked up in drawFrame.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 u_STMatrix;\n" +
            "attribute vec4 a_Position;\n" +
            "attribute vec4 a_TexCoordinate;\n" +
            "varying vec2 v_TexCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = a_Position;\n" +
            "    v_TexCoordinate = (u_STMatrix * a_TexCoordinate).xy;\n" +
            "}\n";

    private final Context context;

    private MediaExtractor videoExtractor, audioExtractor;
    private MediaCodec decoder, encoder;
    private MediaMuxer muxer;
    private int muxVideoTrack = -1, muxAudioTrack = -1;
    /**
     * Set only when sound is wanted; drainEncoder adds an audio track to the muxer only in that
     * case.
     */
    private MediaFormat audioFormat;
    /**
     * Each audio sample is read into this buffer whole, so it is sized to the track's maximum
     * input size, or 256 KiB when the format gives none.
     */
    private ByteBuffer audioBuffer;
    /**
     * Reused for every audio sample that copyAudio writes.
     */
    private final MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private Surface encoderSurface, decoderSurface;
    private SurfaceTexture surfaceTexture;
    /**
     * Guards frameAvailable, which onFrameAvailable sets, possibly from another thread, and
     * drawFrame clears on the rendering thread.
     */
    private final Object frameLock = new Object();
    private boolean frameAvailable;

    private int program;
    private int[] textures;
    private FloatBuffer positions, texCoords;
    /**
     * The SurfaceTexture's transform, refreshed for each frame in drawFrame and passed as
     * u_STMatrix.
     */
    private final float[] stMatrix = new float[16];

    public ExtractDecodeEditEncodeMuxTest(Context context) {
        this.context = context;
    }

    /**
     * Renders the video at path with filter positionTheme. The frames are turned upright by
     * orientation, or with isHint left as stored and the orientation written to the file instead.
     * isFit shows the whole frame on black; otherwise a square is cut from it: with facebookCrop
     * as wide as the frame and 50 dp (density, on a screen screenHeight high) from its top, else
     * along its long side at viewportX or viewportY video pixels (-1 centres it). Returns the new
     * file's path, or null when it could not be made, for example when the audio can't go into
     * an MP4 as it is.
     */
    public String testExtractDecodeEditEncodeMuxAudioVideo(String path, int positionTheme, boolean isHint,
            float density, int screenHeight, boolean haveSound, boolean facebookCrop, int videoWidth,
            int videoHeight, int orientation, boolean isFit, int bitRate, float viewportX, float viewportY) {
        // Chosen before the try, so a failed render can delete the partly written file at the end.
        File output = VideoUtils.getOutputMediaFile(VideoUtils.MEDIA_TYPE_VIDEO);
        String result = null;
        try {
            videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(path);
            // selectTrack throws when there is no video track; like every failure inside the try,
            // this is logged and the method returns null.
            MediaFormat inputFormat = videoExtractor.getTrackFormat(selectTrack(videoExtractor, "video/"));
            // The rotation is drawn below, so the decoder must not apply it as well.
            inputFormat.setInteger("rotation-degrees", 0);

            // COLOR_FormatSurface makes the encoder take its input from a Surface; the encoder
            // runs at 30 fps with a key frame every second and the caller's bit rate.
            MediaFormat outputFormat = MediaFormat.createVideoFormat("video/avc", SIZE, SIZE);
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType("video/avc");
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // Must come after configure and before start; setUpEgl renders into this surface.
            encoderSurface = encoder.createInputSurface();
            encoder.start();

            // setUpEgl makes the context current on this thread, and every later GL call,
            // including those in drawFrame, relies on that.
            setUpEgl();
            setUpProgram(positionTheme);
            // Normalises any angle to 0..359: -90 becomes 270 and 450 becomes 90, so
            // setUpGeometry's checks for 90, 180 and 270 match.
            int degrees = ((orientation % 360) + 360) % 360;
            // With isHint the frame is drawn as stored and the muxer's hint carries the rotation.
            // The facebook offset is 50 dp over the screen height: density 3 on a 1920 px screen
            // gives 0.078, so the crop starts 7.8% of the upright height from the top.
            setUpGeometry(isHint ? 0 : degrees, videoWidth, videoHeight, isFit, facebookCrop, density * 50 / screenHeight, viewportX, viewportY);

            // Wraps texture 0, the external texture bound in setUpProgram; it has to exist before
            // the decoder is configured with its Surface.
            surfaceTexture = new SurfaceTexture(textures[0]);
            surfaceTexture.setOnFrameAvailableListener(this);
            decoderSurface = new Surface(surfaceTexture);
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(inputFormat, decoderSurface, null, 0);
            decoder.start();

            // The muxer is started only in drainEncoder, once the encoder reports its format, so
            // the orientation hint must be set before then.
            muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            if (isHint) muxer.setOrientationHint(degrees);
            // A second extractor reads the audio on its own, so its samples can be interleaved by
            // time with the video. Without an audio track, selectTrack throws and the whole render
            // fails.
            if (haveSound) {
                audioExtractor = new MediaExtractor();
                audioExtractor.setDataSource(path);
                int track = selectTrack(audioExtractor, "audio/");
                audioFormat = audioExtractor.getTrackFormat(track);
                audioBuffer = ByteBuffer.allocateDirect(audioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                        ? audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 256 * 1024);
            }

            transcode();
            // stop finalises the MP4; if it throws, result stays null and the file is deleted
            // below.
            muxer.stop();
            result = output.getPath();
        } catch (Exception e) {
            Log.e(TAG, "render failed", e);
        } finally {
            // Runs on success and on failure alike, before the output file is deleted.
            release();
        }
        if (result == null && output != null) output.delete();
        return result;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // Wakes drawFrame, which waits on frameLock for this flag.
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    /** Selects and returns the first track whose mime type starts with prefix. */
    private static int selectTrack(MediaExtractor extractor, String prefix) {
        // An extractor reads only its selected tracks, so each of the two extractors selects just
        // one track.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith(prefix)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        throw new IllegalArgumentException("no " + prefix + " track");
    }

    private void setUpEgl() {
        // Asks for a single config with 8-bit RGB and GLES 2 support. The window surface wraps
        // encoderSurface, so each eglSwapBuffers hands a frame to the encoder.
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(eglDisplay, new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE}, 0, configs, 0, 1, count, 0);
        // With no matching config, this ends the render through the caller's catch.
        if (count[0] == 0) throw new RuntimeException("no EGL config");
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], encoderSurface, new int[]{EGL14.EGL_NONE}, 0);
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Builds the filter's program. Texture 0 (unit 0) takes the decoded frames; the filter's
     * images go to inputImageTexture2.. on units 2.., and uParamValue1 is the full strength 1.
     */
    private void setUpProgram(int filter) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, VideoUtils.getFragmentShader(context, filter)));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A link failure throws with the GL log and aborts the render.
        if (status[0] == 0) throw new RuntimeException(GLES20.glGetProgramInfoLog(program));
        GLES20.glUseProgram(program);

        int[] assets = VideoUtils.getFilterAssets(filter);
        // textures[0] holds the decoded frame and textures[1 + i] holds asset i. With three assets
        // there are four textures, on units 0, 2, 3 and 4; unit 1 is left unused.
        textures = new int[1 + assets.length];
        GLES20.glGenTextures(textures.length, textures, 0);
        // SurfaceTexture output can only be sampled through the external OES target; the unit is
        // still 0 here, the default.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_Texture"), 0);
        for (int i = 0; i < assets.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1 + i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), assets[i]);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            bitmap.recycle();
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "inputImageTexture" + (2 + i)), 2 + i);
        }
        // Unit 0 is made active again so the frame texture that updateTexImage binds stays on the
        // unit u_Texture reads.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        int strength = GLES20.glGetUniformLocation(program, "uParamValue1");
        // -1 means the filter's shader has no such uniform, so it is skipped.
        if (strength != -1) GLES20.glUniform1f(strength, 1f);
    }

    /**
     * Compiles one shader, throwing with its info log on failure, which setUpProgram lets end the
     * render.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) throw new RuntimeException(GLES20.glGetShaderInfoLog(shader));
        return shader;
    }

    /**
     * The square's corners (bottom left, bottom right, top left, top right) and the points of the
     * stored frame they show. The part shown is worked out on the upright frame, then turned back
     * by rotation (clockwise degrees). offsetPerHeight times the frame's height is the facebook
     * crop's distance from the top.
     */
    private void setUpGeometry(int rotation, int width, int height, boolean fit, boolean facebookCrop,
            float offsetPerHeight, float viewportX, float viewportY) {
        // Works in upright dimensions. A stored 1280x720 frame with rotation 90 gives w 720 and h
        // 1280; centred, top is (1280 - 720) / 2 = 280 and bottom is 1000.
        float w = rotation % 180 == 0 ? width : height;
        float h = rotation % 180 == 0 ? height : width;
        float left = 0, top = 0, right = w, bottom = h, sx = 1, sy = 1;
        // Fit shrinks the quad instead of cropping: an upright 1920x1080 frame gives sy 0.5625,
        // filling the width with black bars above and below.
        if (fit) {
            if (w >= h) sy = h / w;
            else sx = w / h;
        } else if (facebookCrop) {
            float side = Math.min(w, h);
            top = Math.max(0, Math.min(offsetPerHeight * h, h - side));
            right = side;
            bottom = top + side;
        } else if (w >= h) {
            // A given viewportX is clamped to w - h, so the square cannot run past the right edge.
            left = viewportX < 0 ? (w - h) / 2 : Math.min(viewportX, w - h);
            right = left + h;
        } else {
            top = viewportY < 0 ? (h - w) / 2 : Math.min(viewportY, h - w);
            bottom = top + w;
        }
        // Clip-space corners in triangle-strip order; sx and sy below 1 leave a border that
        // drawFrame clears to black.
        positions = floatBuffer(-sx, -sy, sx, -sy, -sx, sy, sx, sy);
        // v runs upward while top and bottom count from the frame's top, hence 1 - y/h. With top
        // 280, bottom 1000 and h 1280, v spans 0.21875 to 0.78125.
        float[] uv = {left / w, 1 - bottom / h, right / w, 1 - bottom / h, left / w, 1 - top / h, right / w, 1 - top / h};
        // Turns each upright point back into stored-frame coordinates; with rotation 90 the
        // upright point (0, 0) becomes (1, 0).
        for (int i = 0; i < uv.length; i += 2) {
            float u = uv[i], v = uv[i + 1];
            if (rotation == 90) { uv[i] = 1 - v; uv[i + 1] = u; }
            else if (rotation == 180) { uv[i] = 1 - u; uv[i + 1] = 1 - v; }
            else if (rotation == 270) { uv[i] = v; uv[i + 1] = 1 - u; }
        }
        texCoords = floatBuffer(uv);
    }

    /**
     * glVertexAttribPointer needs a direct, native-order buffer; its position is reset to 0 so
     * reading starts at the first value.
     */
    private static FloatBuffer floatBuffer(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Waits at most 2.5 s in all for the released frame to reach the SurfaceTexture. A wake-up
     * without the flag waits again for the remaining time, and a timeout or interrupt throws,
     * ending the render.
     */
    private void drawFrame() {
        synchronized (frameLock) {
            long end = System.currentTimeMillis() + 2500;
            while (!frameAvailable) {
                long wait = end - System.currentTimeMillis();
                if (wait <= 0) throw new RuntimeException("frame wait timed out");
                try {
                    frameLock.wait(wait);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // Cleared before the frame is latched, so the next frame waits for its own callback.
            frameAvailable = false;
        }
        // Latches the newest frame into texture 0; this needs the EGL context current on this
        // thread.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(stMatrix);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        int position = GLES20.glGetAttribLocation(program, "a_Position");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, positions);
        int texCoord = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_STMatrix"), 1, false, stMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * One loop on this thread. Each pass queues at most one compressed sample, renders at most one
     * decoded frame, then drains the encoder, until the encoder reports end of stream.
     */
    private void transcode() {
        MediaCodec.BufferInfo decoderInfo = new MediaCodec.BufferInfo();
        ByteBuffer[] decoderInputs = decoder.getInputBuffers();
        boolean inputDone = false, decoderDone = false, encoderDone = false;
        while (!encoderDone) {
            if (!inputDone) {
                int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    int size = videoExtractor.readSampleData(decoderInputs[index], 0);
                    // A negative size means the track has no more samples; an empty buffer flagged
                    // end-of-stream tells the decoder.
                    if (size < 0) {
                        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(index, 0, size, videoExtractor.getSampleTime(), 0);
                        videoExtractor.advance();
                    }
                }
            }
            if (!decoderDone) {
                int index = decoder.dequeueOutputBuffer(decoderInfo, TIMEOUT_US);
                if (index >= 0) {
                    // A zero-size output, such as an empty end-of-stream buffer, carries no
                    // picture and is released without rendering.
                    boolean render = decoderInfo.size > 0;
                    decoder.releaseOutputBuffer(index, render);
                    if (render) {
                        drawFrame();
                        // The encoder stamps the frame with this EGL time, in nanoseconds, so the
                        // decoder's microseconds are multiplied by 1000.
                        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, decoderInfo.presentationTimeUs * 1000);
                        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
                    }
                    if ((decoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        decoderDone = true;
                        // With Surface input, this is how the encoder learns its stream has ended.
                        encoder.signalEndOfInputStream();
                    }
                }
            }
            // While decoding goes on, the encoder is only polled, so decoding is not held up;
            // afterwards each dequeue waits until end of stream.
            encoderDone = drainEncoder(decoderDone ? TIMEOUT_US : 0);
        }
    }

    /**
     * Writes the encoded frames that are ready, each followed by the audio up to its time.
     * Returns true at the end of the stream.
     */
    private boolean drainEncoder(long timeoutUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteBuffer[] outputs = encoder.getOutputBuffers();
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, timeoutUs);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputs = encoder.getOutputBuffers();
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Reported once, before any encoded data. Every track must be added before start,
                // so the audio track is added here too.
                muxVideoTrack = muxer.addTrack(encoder.getOutputFormat());
                if (audioFormat != null) muxAudioTrack = muxer.addTrack(audioFormat);
                muxer.start();
            } else if (index >= 0) {
                // Codec config data already travels in the format given to addTrack, so it is not
                // written as a sample.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer data = outputs[index];
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    muxer.writeSampleData(muxVideoTrack, data, info);
                    // Writes audio up to each video frame's time, so the two tracks stay
                    // interleaved in the file.
                    copyAudio(info.presentationTimeUs);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // At end of stream, all remaining audio is written whatever its time.
                    copyAudio(Long.MAX_VALUE);
                    return true;
                }
            }
        }
    }

    /**
     * Writes audio samples from the current one while their time is at most untilUs. getSampleTime
     * returns -1 past the last sample, which ends the loop; sync samples are flagged as key
     * frames.
     */
    private void copyAudio(long untilUs) {
        if (audioExtractor == null) return;
        long time;
        while ((time = audioExtractor.getSampleTime()) >= 0 && time <= untilUs) {
            audioInfo.offset = 0;
            audioInfo.size = audioExtractor.readSampleData(audioBuffer, 0);
            audioInfo.presentationTimeUs = time;
            audioInfo.flags = (audioExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            muxer.writeSampleData(muxAudioTrack, audioBuffer, audioInfo);
            audioExtractor.advance();
        }
    }

    /** Frees everything, so the next render starts afresh. */
    private void release() {
        // Every step checks for null, so release works after a failure at any point of setup; a
        // stop failure is only logged so that release still follows.
        for (MediaCodec codec : new MediaCodec[]{decoder, encoder}) {
            if (codec == null) continue;
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "stop failed", e);
            }
            codec.release();
        }
        decoder = encoder = null;
        if (muxer != null) {
            try {
                muxer.release();
            } catch (IllegalStateException e) {
                Log.e(TAG, "muxer release failed", e);
            }
        }
        muxer = null;
        if (videoExtractor != null) videoExtractor.release();
        if (audioExtractor != null) audioExtractor.release();
        videoExtractor = audioExtractor = null;
        audioFormat = null;
        muxVideoTrack = muxAudioTrack = -1;
        if (decoderSurface != null) decoderSurface.release();
        if (surfaceTexture != null) surfaceTexture.release();
        decoderSurface = null;
        surfaceTexture = null;
        frameAvailable = false;
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound before its surface and the context itself are destroyed.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        // Released only after the EGL surface that wraps it has been destroyed.
        if (encoderSurface != null) encoderSurface.release();
        encoderSurface = null;
    }
}
