/*
 * Carries a status code, a message and an optional payload for ResultCallback.onResult. getObject
 * returns the payload cast to the requested class. If the class is null, or the payload is null or
 * of another type, it logs and returns null.
 */
package app.ui.core;

import app.ui.core.util.Logger;

public class Result {

    public int code;
    public String message;
    public Object payload;

    public Result(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public Result(int code, String message, Object payload) {
        this.code = code;
        this.message = message;
        this.payload = payload;
    }

    public <T> T getObject(Class<T> clazz) {
        try {
            if (clazz != null && clazz.isInstance(payload)) {
                //noinspection unchecked
                return (T) payload;
            }
            Logger.error(String.format("ERROR: bad object: class(%s), object(%s)", clazz, payload));
            return null;
        } catch (Throwable ex) {
            return null;
        }
    }

    @Override
    public String toString() {
        return String.format("{code(%s), msg(%s), object(%s)}", code, message, payload);
    }
}
