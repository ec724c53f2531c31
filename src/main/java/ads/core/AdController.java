/*
 * Defines the base for ad objects: a subclass supplies load and isLoaded, and start stores the
 * listener and then calls load. Subclasses report progress through the notify methods. Each one
 * posts the matching AdListener callback to the UI thread through AppContext.runOnUiThread and
 * logs anything the listener throws. The listener field is the only state these calls share, and
 * it is read when a notify method runs. destroy and onViewReady call the listener directly on the
 * caller's thread instead.
 */
package ads.core;

import android.content.Context;
import android.view.View;

import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;

public abstract class AdController
{
  /**
   * May be null; getContext then falls back to the application context from AppContext.
   */
  public Context context;

  /**
   * Null means every event is dropped silently, because each notify method checks it first.
   */
  public AdListener listener;

  public AdController(Context context)
  {
    this.context = context;
  }

  /**
   * Reports destruction synchronously on the caller's thread, unlike notifyDestroyed, and logs any
   * Throwable from the listener instead of propagating it. The listener is not cleared, so later
   * notify calls still reach it.
   */
  public void destroy()
  {
    try
    {
      if (listener != null) listener.onDestroyed(this);
    }
    catch (Throwable e)
    {
      Logger.error(e);
    }
  }

  public abstract boolean isLoaded();

  public abstract void load();

  /**
   * Forwards on the calling thread without a try/catch, so an exception from the listener reaches
   * the caller.
   */
  public void onViewReady(View view)
  {
    if (listener != null)
    {
      listener.onViewReady(this, view);
    }
  }

  /**
   * The listener must be set before load: a load that reports synchronously would otherwise find a
   * null listener and its event would be lost.
   */
  public void start(AdListener listener)
  {
    setListener(listener);

    load();
  }

  public void setListener(AdListener listener)
  {
    this.listener = listener;
  }

  public Context getContext()
  {
    return context != null ? context : AppContext.getContext();
  }

  public void notifyDestroyed()
  {
    if (listener != null)
    {
      // Capturing the listener now means the posted Runnable calls this listener even if
      // setListener replaces or clears the field before the UI thread runs it; every notify method
      // below uses the same pattern.
      final AdListener hook = this.listener;
      AppContext.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            hook.onDestroyed(AdController.this);
          }
          catch (Throwable e)
          {
            Logger.error(e);
          }
        }
      });
    }
  }

  public void notifyClosed()
  {
    if (listener != null)
    {
      final AdListener hook = this.listener;
      AppContext.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            hook.onClosed(AdController.this);
          }
          catch (Throwable e)
          {
            Logger.error(e);
          }
        }
      });
    }
  }

  public void notifyLoaded()
  {
    if (listener != null)
    {
      final AdListener hook = this.listener;
      AppContext.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            hook.onLoaded(AdController.this);
          }
          catch (Throwable e)
          {
            Logger.error(e);
          }
        }
      });
    }
  }

  public void notifyShown()
  {
    if (listener != null)
    {
      final AdListener hook = this.listener;
      AppContext.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            hook.onShown(AdController.this);
          }
          catch (Throwable e)
          {
            Logger.error(e);
          }
        }
      });
    }
  }

  public void notifyClicked()
  {
    if (listener != null)
    {
      final AdListener hook = this.listener;
      AppContext.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            hook.onClicked(AdController.this);
          }
          catch (Throwable e)
          {
            Logger.error(e);
          }
        }
      });
    }
  }

  public void notifyExpired()
  {
    if (listener != null)
    {
      final AdListener hook = this.listener;
      AppContext.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            hook.onExpired(AdController.this);
          }
          catch (Throwable e)
          {
            Logger.error(e);
          }
        }
      });
    }
  }

  public void notifyFailed()
  {
    if (listener != null)
    {
      final AdListener hook = this.listener;
      AppContext.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            hook.onFailed(AdController.this);
          }
          catch (Throwable e)
          {
            Logger.error(e);
          }
        }
      });
    }
  }

  /**
   * Every callback receives the controller that raised it, so one listener can serve several ads.
   */
  public interface AdListener
  {
    void onDestroyed(AdController ad);

    void onExpired(AdController ad);

    void onFailed(AdController ad);

    void onClosed(AdController ad);

    void onLoaded(AdController ad);

    void onShown(AdController ad);

    void onClicked(AdController ad);

    void onViewReady(AdController ad, View view);
  }
}
