/*
 * Callback that PangleLoader invokes after it records an ad click.
 */
package ads.pangle;

public interface OnAdClickListener
{
  void onAdClicked();
}
