/*
 * Holds one lazily created AdSdk, a PangleSdk built on the first getInstance call while holding
 * lock.
 */
package ads.pangle;

import android.content.Context;

public abstract class AdSdk
{
  public static AdSdk instance;

  public static final Object lock = new Object();

  public abstract void init(Context ctx);

  public static AdSdk getInstance()
  {
    synchronized (lock)
    {
      if (instance == null) instance = new PangleSdk();

      return instance;
    }
  }
}
