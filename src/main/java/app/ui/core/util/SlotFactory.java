/*
 * Implementations turn a JSON object into an instance of T.
 */
package app.ui.core.util;

import org.json.JSONObject;

/** Builds a config object from its JSON, which may be null. */
public interface SlotFactory<T> {

    T create(JSONObject json);
}
