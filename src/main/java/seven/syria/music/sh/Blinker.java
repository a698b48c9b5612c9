package seven.syria.music.sh;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every delay milliseconds on the main thread while running is set. The owner
 * posts task to start it and removes it from handler to stop it.
 */
final class Blinker
{
    final Handler handler = new Handler(Looper.getMainLooper());
    final int delay = 500;
    boolean running;
    final Runnable task;

    Blinker(final Runnable action)
    {
        task = new Runnable() {
            @Override
            public void run()
            {
                action.run();
                if (running)
                    handler.postDelayed(this, delay);
            }
        };
    }
}
