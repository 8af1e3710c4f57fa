/*
 * Stand-in for an OpenGL ES device, which the test machine lacks. Under Robolectric, GLSurfaceView's
 * thread never gets a surface, so nothing calls the renderers; the start and the tests call their
 * surface callbacks and frames with this GL10, as that thread does on a phone. Each instance is one
 * EGL context: it hands out texture names and keeps those that it created, each with the colour of
 * its first pixel, and the textures drawn since the last glClear. It follows the matrices' translate,
 * scale and ortho, and the viewport. glReadPixels answers in RGBA byte order: the clear colour, with
 * each quad drawn since glClear filled opaque in its texture's colour, when that texture is one of
 * this instance's. Every other call does nothing.
 */
package jp.pritelin.mirai.stubs;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class StubGL implements InvocationHandler {
    /** The textures drawn since the last glClear, in order. */
    public final List<Integer> drawn = new ArrayList<Integer>();
    /** The textures that this context created and has not deleted, with their colours. */
    public final Map<Integer, Integer> textures = new HashMap<Integer, Integer>();

    private int nextTexture = 1;
    private int clearRGBA = 0;
    private int bound;
    private FloatBuffer vertices;
    private int[] viewport = new int[4];
    /** Each matrix as x scale, y scale, x translation, y translation. */
    private final ArrayDeque<float[]> modelView = identity(), projection = identity();
    private ArrayDeque<float[]> matrix = modelView;
    /** The quads filled since the last glClear: left, bottom, right, top in window pixels, colour. */
    private final List<int[]> quads = new ArrayList<int[]>();

    /** Calls the renderer's surface callbacks, as when the surface appears; gives the GL to draw with. */
    public static GL10 attach(GLSurfaceView.Renderer renderer, int width, int height) {
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new StubGL());
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, width, height);
        return gl;
    }

    public static void frames(GLSurfaceView.Renderer renderer, GL10 gl, int count) {
        for (int i = 0; i < count; i++) {
            renderer.onDrawFrame(gl);
        }
    }

    public static StubGL of(GL10 gl) {
        return (StubGL) Proxy.getInvocationHandler(gl);
    }

    private static ArrayDeque<float[]> identity() {
        ArrayDeque<float[]> stack = new ArrayDeque<float[]>();
        stack.push(new float[] { 1, 1, 0, 0 });
        return stack;
    }

    private void multiply(float sx, float sy, float tx, float ty) {
        float[] m = matrix.peek();
        m[2] += m[0] * tx;
        m[3] += m[1] * ty;
        m[0] *= sx;
        m[1] *= sy;
    }

    /** The window pixel of a vertex's coordinate on one axis (0 for x, 1 for y). */
    private float window(float v, int axis) {
        float[] m = modelView.peek(), p = projection.peek();
        float ndc = (v * m[axis] + m[axis + 2]) * p[axis] + p[axis + 2];
        return viewport[axis] + (ndc + 1) * viewport[axis + 2] / 2;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "glGenTextures":
                for (int i = 0; i < (Integer) args[0]; i++) {
                    ((int[]) args[1])[(Integer) args[2] + i] = nextTexture++;
                }
                return null;
            case "glDeleteTextures":
                for (int i = 0; i < (Integer) args[0]; i++) {
                    textures.remove(((int[]) args[1])[(Integer) args[2] + i]);
                }
                return null;
            case "glBindTexture":
                bound = (Integer) args[1];
                return null;
            case "glTexImage2D":
                // The first pixel is read back through a Bitmap, which knows the byte order of its pixels.
                Bitmap first = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                first.copyPixelsFromBuffer(((ByteBuffer) args[8]).duplicate().position(0).limit(4));
                int argb = first.getPixel(0, 0);
                textures.put(bound, (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16));
                return null;
            case "glMatrixMode":
                matrix = ((Integer) args[0] == GL10.GL_PROJECTION) ? projection : modelView;
                return null;
            case "glLoadIdentity":
                matrix.pop();
                matrix.push(new float[] { 1, 1, 0, 0 });
                return null;
            case "glPushMatrix":
                matrix.push(matrix.peek().clone());
                return null;
            case "glPopMatrix":
                matrix.pop();
                return null;
            case "glTranslatef":
                multiply(1, 1, (Float) args[0], (Float) args[1]);
                return null;
            case "glScalef":
                multiply((Float) args[0], (Float) args[1], 0, 0);
                return null;
            case "glOrthof":
                float l = (Float) args[0], r = (Float) args[1], b = (Float) args[2], t = (Float) args[3];
                multiply(2 / (r - l), 2 / (t - b), -(r + l) / (r - l), -(t + b) / (t - b));
                return null;
            case "glViewport":
                for (int i = 0; i < 4; i++) {
                    viewport[i] = (Integer) args[i];
                }
                return null;
            case "glVertexPointer":
                vertices = (FloatBuffer) args[3];
                return null;
            case "glDrawArrays":
                drawn.add(bound);
                if (textures.containsKey(bound)) {
                    float[] box = { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
                    for (int i = (Integer) args[1]; i < (Integer) args[1] + (Integer) args[2]; i++) {
                        for (int axis = 0; axis < 2; axis++) {
                            float w = window(vertices.get(2 * i + axis), axis);
                            box[axis] = Math.min(box[axis], w);
                            box[axis + 2] = Math.max(box[axis + 2], w);
                        }
                    }
                    quads.add(new int[] { Math.round(box[0]), Math.round(box[1]), Math.round(box[2]), Math.round(box[3]),
                            textures.get(bound) });
                }
                return null;
            case "glClear":
                drawn.clear();
                quads.clear();
                return null;
            case "glClearColor":
                clearRGBA = 0;
                for (int i = 3; i >= 0; i--) {
                    clearRGBA = (clearRGBA << 8) | Math.round((Float) args[i] * 255);
                }
                return null;
            case "glReadPixels":
                int x = (Integer) args[0], y = (Integer) args[1], width = (Integer) args[2], height = (Integer) args[3];
                int[] pixels = new int[width * height];
                Arrays.fill(pixels, clearRGBA);
                for (int[] quad : quads) {
                    for (int row = Math.max(quad[1], y); row < Math.min(quad[3], y + height); row++) {
                        for (int column = Math.max(quad[0], x); column < Math.min(quad[2], x + width); column++) {
                            pixels[(row - y) * width + column - x] = quad[4];
                        }
                    }
                }
                ((IntBuffer) args[6]).put(pixels);
                return null;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "StubGL";
            default:
                return (method.getReturnType() == int.class) ? 0 : null;
        }
    }
}
