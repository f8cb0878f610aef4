/*
 * Leads from the opening logo scene to scene index 1, the umbrella image. It runs the exit
 * animation on the current fragment, then polls its animationDone flag every 300 ms, starting
 * after 1 s. It then builds a new SceneFragment from the index-1 shader, colors and texts and
 * commits it via CommitSceneTask.
 */
package app.intro.scenes;

import android.os.Handler;

import app.support.debug.DebugLog;
import com.fenletor.baseopengl2.MainActivity;
import com.fenletor.introeuskal2020.R;

public class ShowUmbrellaScene implements Runnable {
    public final MainActivity activity;

    public ShowUmbrellaScene(MainActivity activity) {
        this.activity=activity;
    }

    @Override
    public void run() {
        SceneFragment fragment=(SceneFragment)activity.getFragmentManager().findFragmentById(R.id.fragcontenedor);
        if (fragment!=null) {
            fragment.runExitAnimation();
        }
        // The same Handler reposts the polling runnable, so all checks run on the thread that
        // executed run, here the UI thread via runOnUiThread.
        final Handler h = new Handler();
        final SceneFragment sceneFragment=fragment;
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sceneFragment!=null && !sceneFragment.animationDone){
                    h.postDelayed(this, 300);
                }else {
                    activity.currentIndex = 1;
                    DebugLog.log(138773790720437802L);
                    SceneFragment scene = SceneFragment.newInstance(activity.shaderUmbrella, activity.colorsStart.get(activity.currentIndex), activity.colorsEnd.get(activity.currentIndex), activity.colorsBorder.get(activity.currentIndex), activity.texts1.get(activity.currentIndex), activity.texts2.get(activity.currentIndex), R.drawable.sombrilla);
                    activity.runOnUiThread(new CommitSceneTask(activity, scene));
                }
            }
        }, 1000);


    }
}
