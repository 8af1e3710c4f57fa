/*
 * Stand-in for an OpenGL ES device, which the test machine lacks. Under Robolectric, GLSurfaceView's
 * thread never gets a surface, so nothing calls the renderers; the start and the tests call their
 * surface callbacks and frames with this GL10, as that thread does on a phone. It hands out texture
 * names, keeps the clear colour, and answers glReadPixels with that colour in RGBA byte order; every
 * other call does nothing.
 */
package jp.pritelin.mirai.stubs;

import android.opengl.GLSurfaceView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class StubGL implements InvocationHandler {
    private int nextTexture = 1;
    private int clearRGBA = 0;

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

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "glGenTextures":
                for (int i = 0; i < (Integer) args[0]; i++) {
                    ((int[]) args[1])[(Integer) args[2] + i] = nextTexture++;
                }
                return null;
            case "glClearColor":
                clearRGBA = 0;
                for (int i = 3; i >= 0; i--) {
                    clearRGBA = (clearRGBA << 8) | Math.round((Float) args[i] * 255);
                }
                return null;
            case "glReadPixels":
                IntBuffer pixels = (IntBuffer) args[6];
                for (int i = (Integer) args[2] * (Integer) args[3]; i > 0; i--) {
                    pixels.put(clearRGBA);
                }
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
