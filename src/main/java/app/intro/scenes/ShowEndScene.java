/*
 * Closes the intro: 10 s after run it sets currentIndex to 10 and starts the current scene's exit
 * animation. Then, 7 s later, it stops playback and finishes the activity.
 */
package app.intro.scenes;

import android.os.Handler;

import app.support.debug.DebugLog;
import com.fenletor.baseopengl2.MainActivity;
import com.fenletor.introeuskal2020.R;

/**
 * Fin del viaje...
 */
public class ShowEndScene implements Runnable {
    public final MainActivity activity;

    public ShowEndScene(MainActivity activity) {
        this.activity=activity;
    }

    @Override
    public void run() {

        // The Handler posts to the looper of the thread running this task, which is the UI thread
        // when the task arrives through runOnUiThread.
        final Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.currentIndex=10;
                DebugLog.log(138773928159391274L);
                SceneFragment fragment=(SceneFragment)activity.getFragmentManager().findFragmentById(R.id.fragcontenedor);
                if (fragment!=null){
                    // Unlike the scene-switch tasks, nothing polls animationDone here; finishing
                    // relies on the fixed 7 s timer.
                    fragment.runExitAnimation();
                }
                final Handler handler=new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.stopPlayback();
                        activity.finish();

                    }
                }, 7000);
            }
        }, 10000);
    }
}
