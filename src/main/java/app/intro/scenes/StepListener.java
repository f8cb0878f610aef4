/*
 * Maps the synthesizer's step callbacks to the scene timeline: each advance bumps the activity's
 * stepCount. Counts 1, 5, 10, 15, 20 and 23 post a scene change to the UI thread, and all other
 * counts only log. Step 1 commits the logo scene at index 0 directly, since no earlier scene has
 * to exit; later steps use the ShowUmbrellaScene to ShowEndScene tasks, which wait for the
 * outgoing scene first.
 */
package app.intro.scenes;

import app.audio.player.Synthesizer;
import app.support.debug.DebugLog;
import com.fenletor.baseopengl2.MainActivity;
import com.fenletor.introeuskal2020.R;

/**
 * Cambia de escena segun el numero de pasos recibidos
 */
public class StepListener implements Synthesizer.Listener {
    public final MainActivity activity;

    @Override
    public void advance() {
        // stepCount lives on the activity and is never reset here, so counts past 23 fall through
        // the switch and change nothing.
        activity.stepCount++;
        DebugLog.log(138773962519129642L);
        switch (activity.stepCount){
            case 1:
                activity.currentIndex=0;
                DebugLog.log(138789694984334890L);
                SceneFragment scene = SceneFragment.newInstance(activity.shaderLogo,activity.colorsStart.get(activity.currentIndex),activity.colorsEnd.get(activity.currentIndex),activity.colorsBorder.get(activity.currentIndex),activity.texts1.get(activity.currentIndex),activity.texts2.get(activity.currentIndex),R.drawable.logo);
                activity.runOnUiThread(new CommitSceneTask(activity, scene));
                break;
            case 5:
                activity.runOnUiThread(new ShowUmbrellaScene(activity));
                break;
            case 10:
                activity.runOnUiThread(new ShowBallScene(activity));
                break;
            case 15:
                activity.runOnUiThread(new ShowSunScene(activity));
                break;
            case 20:
                activity.runOnUiThread(new ShowFlipFlopScene(activity));
                break;
            case 23:
                activity.runOnUiThread(new ShowEndScene(activity));
                break;

        }

    }

    public StepListener(MainActivity activity) {
        this.activity = activity;

    }
}
