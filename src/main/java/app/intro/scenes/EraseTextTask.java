/*
 * Deletes the scene's text from the end, one character every 30 ms, through a single
 * self-reposting Handler runnable. textView1 shrinks until one character or less remains and is
 * then blanked. After that, textView2 shrinks the same way, but only if the scene has text2.
 */
package app.intro.scenes;

import android.os.Handler;

/**
 * Task para borrar texto de la interfaz
 */
public class EraseTextTask implements Runnable {
    public final SceneFragment scene;
    public EraseTextTask(SceneFragment scene){
        this.scene=scene;
    }

    @Override
    public void run() {
        final Handler handler=new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                String texto=scene.textView1.getText().toString();
                String nuevo="";
                if (texto.length()<=1){
                    scene.textView1.setText("");
                    if (!StringUtils.hasText(scene.text2)){
                        return;
                    }
                    texto=scene.textView2.getText().toString();

                    if (texto.length()<=1){
                        scene.textView2.setText("");
                        return;
                    }
                    nuevo=texto.substring(0, texto.length()-2);
                    scene.textView2.setText(nuevo+"_");
                    handler.postDelayed(this, 30);
                    return;
                }

                // Cutting two characters drops the trailing cursor plus one letter before '_' is
                // added back, so "Hola_" becomes "Hol_".
                nuevo=texto.substring(0, texto.length()-2);
                scene.textView1.setText(nuevo+"_");


                handler.postDelayed(this, 30);
            }
        }, 30);

    }

}
