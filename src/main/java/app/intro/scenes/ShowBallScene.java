/*
 * Switches from the current scene to scene index 2, the ball image. The current fragment starts
 * its exit animation, and a runnable checks 1 s later and every 300 ms after that until
 * animationDone is set. It then builds the new SceneFragment from the activity's index-2 entries
 * and commits it through CommitSceneTask.
 */
package app.intro.scenes;

import android.os.Handler;

import app.support.debug.DebugLog;
import com.fenletor.baseopengl2.MainActivity;
import com.fenletor.introeuskal2020.R;

public class ShowBallScene implements Runnable {
    public final MainActivity activity;

    public ShowBallScene(MainActivity activity) {
        this.activity=activity;
    }

    @Override
    public void run() {
        SceneFragment fragment= (SceneFragment)activity.getFragmentManager().findFragmentById(R.id.fragcontenedor);
        if (fragment!=null){
            fragment.runExitAnimation();
        }

        final Handler h = new Handler();
        final SceneFragment sceneFragment=fragment;
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // With no fragment in the container there is nothing to wait for, so the switch
                // happens at the first check.
                if (sceneFragment!=null && !sceneFragment.animationDone){
                    h.postDelayed(this, 300);
                }else {
                    activity.currentIndex=2;
                    DebugLog.log(138773825080176170L);
                    SceneFragment scene = SceneFragment.newInstance(activity.shaderBall,activity.colorsStart.get(activity.currentIndex),activity.colorsEnd.get(activity.currentIndex),activity.colorsBorder.get(activity.currentIndex),activity.texts1.get(activity.currentIndex),activity.texts2.get(activity.currentIndex),R.drawable.pelota);
                    activity.runOnUiThread(new CommitSceneTask(activity, scene));
                }
            }
        }, 1000);

    }
}
