/*
 * Swaps the scene in the fragment container in timed steps on the UI thread. The overlay is
 * painted with the outgoing scene's colorFinal and shown at full opacity. The new fragment
 * replaces the old one 200 ms later, and the overlay is made transparent 1000 ms after that
 * commit.
 */
package app.intro.scenes;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Handler;

import com.fenletor.baseopengl2.MainActivity;
import com.fenletor.introeuskal2020.R;

/**
 * Sustituye la escena actual por la nueva, tapando el cambio
 * con el color final de la escena anterior
 */
public class CommitSceneTask implements Runnable {
    public final SceneFragment scene;
    public final MainActivity activity;

    public CommitSceneTask(MainActivity activity, SceneFragment scene) {
        this.activity=activity;
        this.scene=scene;
    }

    @Override
    public void run() {
        SceneFragment fragment=(SceneFragment)activity.getFragmentManager().findFragmentById(R.id.fragcontenedor);
        // With no fragment yet, as for the first scene, or with no colorFinal, the overlay keeps
        // its current color and alpha.
        if (fragment!=null && StringUtils.hasText(fragment.colorFinal)){
            activity.tapLayout.setBackgroundColor(Color.parseColor(fragment.colorFinal));
            activity.tapLayout.setAlpha(1.0f);
        }

        // The Handler binds to the calling thread's looper, so run must execute on a looper thread
        // such as the UI thread.
        final Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Activity host=activity;
                final SceneFragment s=scene;
                FragmentTransaction ft = host.getFragmentManager().beginTransaction();
                ft.replace(R.id.fragcontenedor,s );
                ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                ft.commitAllowingStateLoss();

                final Handler h = new Handler();
                h.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                activity.tapLayout.setAlpha(0.0f);
                            }
                        },1000
                );
            }
        },200);
    }
}
