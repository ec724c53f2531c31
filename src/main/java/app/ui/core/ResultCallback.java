/*
 * Single-method callback interface that receives a Result object.
 */
package app.ui.core;

public interface ResultCallback {

    void onResult(Result result);

}
