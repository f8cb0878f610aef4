package app.intro.scenes;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the scene's fragment shader on a full-screen quad over its start colour. The shader reads
 * vPos (-1..1 across the screen) and multiplies its colour by the uniform uAlpha, which fades as
 * params ask.
 */
public class SceneRenderer implements GLSurfaceView.Renderer {
    /** Set from the UI thread: a fade to alpha over duration ms, started by reveal or hide. */
    public static class Params {
        public volatile int duration;
        public volatile float alpha;
        public volatile boolean reveal;
        public volatile boolean hide;
    }

    public static final String vertexShader =
            "attribute vec2 aPos;\n" +
            "varying vec2 vPos;\n" +
            "void main() {\n" +
            "  vPos = aPos;\n" +
            "  gl_Position = vec4(aPos, 0.0, 1.0);\n" +
            "}\n";

    public final Params params = new Params();
    public final String shader;
    public final float[] background = new float[3];
    /** Alpha of the layer now; it starts hidden. */
    public float alpha = 0.0f;
    public float fadeFrom;
    public long fadeStart = -1;
    public int program;
    public int alphaLocation;
    public int positionLocation;
    public final FloatBuffer quad;

    public SceneRenderer(Context context, String shader, String colorStart) {
        this.shader = shader;
        int color = Color.parseColor(colorStart);
        background[0] = Color.red(color) / 255f;
        background[1] = Color.green(color) / 255f;
        background[2] = Color.blue(color) / 255f;
        float[] corners = {-1, -1, 1, -1, -1, 1, 1, 1};
        quad = ByteBuffer.allocateDirect(corners.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(corners).position(0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexShader));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, shader));
        GLES20.glLinkProgram(program);
        alphaLocation = GLES20.glGetUniformLocation(program, "uAlpha");
        positionLocation = GLES20.glGetAttribLocation(program, "aPos");
    }

    public static int compile(int type, String source) {
        int id = GLES20.glCreateShader(type);
        GLES20.glShaderSource(id, source);
        GLES20.glCompileShader(id);
        return id;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        fade();
        GLES20.glClearColor(background[0], background[1], background[2], 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        // The shader's colour is already multiplied by uAlpha.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUniform1f(alphaLocation, alpha);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
    }

    /** Moves alpha from where it was to params.alpha over params.duration ms. */
    public void fade() {
        long now = SystemClock.uptimeMillis();
        if (params.reveal || params.hide) {
            params.reveal = params.hide = false;
            fadeFrom = alpha;
            fadeStart = now;
        }
        if (fadeStart < 0) return;
        float done = params.duration > 0 ? Math.min(1f, (now - fadeStart) / (float) params.duration) : 1f;
        alpha = fadeFrom + (params.alpha - fadeFrom) * done;
        if (done >= 1f) fadeStart = -1;
    }
}
