/*
 * Callback run after the user picks a dislike reason and the loader has detached itself.
 */
package ads.pangle;

public interface OnAdCloseListener
{
  void onClose();
}
