/*
 * Runs a full-screen activity that keeps the screen on. Two seconds after creation it reads a raw
 * module resource and decodes it with the first registered decoder that accepts it. It then starts
 * a maximum-priority thread that renders audio blocks while the player is playing. It also fills
 * parallel per-scene lists of texts and colors, one entry per scene, and holds one fragment shader
 * per scene. Pausing stops playback and joins the thread, and stopping ends the process.
 */
package com.fenletor.baseopengl2;

import app.intro.scenes.AudioOutput;
import app.intro.scenes.StepListener;
import app.intro.scenes.player.Song;
import app.audio.player.Synthesizer;
import app.player.format.Decoder;
import app.intro.scenes.player.format.ModuleDecoder;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import support.text.codec.StringCodec;

import com.fenletor.introeuskal2020.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    /**
     * The log tag and the labels below are decoded from packed long constants through StringCodec.
     */
    public static String logTag = StringCodec.decode(138789729344073258L);
    /**
     * Decoders are tried in list order. The static block registers a ModuleDecoder.
     */
    public static final List<Decoder> decoders = new ArrayList<Decoder>();

    public LinearLayout tapLayout;

    // Listas de textos
    public List<String> titles;
    /**
     * Entry i of titles, authors, links, tags and credits all describe the same item.
     */
    public List<String> authors;
    public List<String> links;
    public List<String> tags;
    public List<String> credits;
    // Colores y textos de las escenas: logo, sombrilla, pelota, sol, chanclas
    public List<String> colorsStart;
    public List<String> colorsEnd;
    public List<String> colorsBorder;
    public List<String> texts1;
    public List<String> texts2;
    public int currentIndex = 0;
    public int stepCount = 0;

    /**
     * The AudioOutput runs at 44100 Hz. The player is created with the activity and shared with
     * the render thread.
     */
    public Synthesizer player = new Synthesizer(new AudioOutput(44100), true);
    public Thread playThread = null;

    // Etiquetas de texto
    public String labelStart = StringCodec.decode(138774065598344746L);
    public String labelEnd = StringCodec.decode(138771742021037610L);
    public String labelSource = StringCodec.decode(138770788538297898L);
    public String labelAuthor = StringCodec.decode(138780946135952938L);
    public String labelLicense = StringCodec.decode(138782204561370666L);

    // Shaders de las escenas: una figura de color, por el alfa del renderer
    public static final String shaderHead = "precision mediump float;\nvarying vec2 vPos;\nuniform float uAlpha;\n";
    /**
     * Each shader draws one flat shape by multiplying a color by step() masks. The logo is a
     * diamond with |x|+|y| <= 0.5, and the umbrella is the upper half of a 0.6 disc centred at y
     * 0.3. The ball and sun are discs of radius 0.4 and 0.55, and the flip-flop is a 1.2 by 0.3
     * bar.
     */
    public String shaderLogo = shaderHead + "void main() { float d = abs(vPos.x) + abs(vPos.y); gl_FragColor = vec4(0.3, 0.8, 1.0, 1.0) * step(d, 0.5) * uAlpha; }";
    public String shaderUmbrella = shaderHead + "void main() { float r = length(vPos - vec2(0.0, 0.3)); gl_FragColor = vec4(1.0, 0.9, 0.2, 1.0) * step(r, 0.6) * step(0.3, vPos.y) * uAlpha; }";
    public String shaderBall = shaderHead + "void main() { gl_FragColor = vec4(1.0, 1.0, 1.0, 1.0) * step(length(vPos), 0.4) * uAlpha; }";
    public String shaderSun = shaderHead + "void main() { gl_FragColor = vec4(1.0, 0.95, 0.4, 1.0) * step(length(vPos), 0.55) * uAlpha; }";
    public String shaderFlipFlop = shaderHead + "void main() { vec2 p = abs(vPos); gl_FragColor = vec4(1.0, 0.4, 0.7, 1.0) * step(p.x, 0.6) * step(p.y, 0.15) * uAlpha; }";

    static {
        decoders.add(new ModuleDecoder());
    }

    /**
     * The method is synchronized on the activity, and the player is locked while its fields
     * change. A song is installed only when the player is not already playing.
     */
    public final synchronized void startPlayback(Song song) {
        synchronized (player) {
            if (!player.playing) {
                player.song = song;
                // The song is set before reset(), so reset() runs with the new song in place.
                player.reset();
                player.output.track.play();
                player.playing = true;
                player.paused = false;
            }
        }

        playThread = new Thread(new Runnable() {
            @Override
            public void       run() {
                try {
                    // Thread.interrupted() both tests and clears the interrupt flag. An interrupt
                    // during sleep arrives as InterruptedException instead. Either way,
                    // player.stop() is called.
                    while (player.playing) {
                        if (player.paused)
                            Thread.sleep(50);
                        if (Thread.interrupted()) {
                            player.stop();
                        } else {
                            player.renderBlock();
                        }
                    }
                } catch (InterruptedException stop) {
                    player.stop();
                }
            }
        });
        playThread.setPriority(Thread.MAX_PRIORITY);
        playThread.start();
    }

    /**
     * stop() is called first, then the thread is interrupted and joined, so on a normal return the
     * render thread has ended. An interrupt of the calling thread during join() is swallowed.
     */
    public void stopPlayback() {
        if (player != null)
            player.stop();
        try {
            if (playThread != null && playThread.isAlive()) {
                playThread.interrupt();
                playThread.join();
            }
        }
        catch (InterruptedException e) {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires requestWindowFeature() to be called before setContentView(), which the
        // order below keeps.
        super.onCreate(savedInstanceState);
        // Ocultar barra de título
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Ocultar notificaciones
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Mantener pantalla siempre encendida
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Carga del layout
        setContentView(R.layout.activity_main);
        // Ocultar soft buttons (back, home)
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Whenever the system reports that the fullscreen flag is cleared, the immersive
                // flags are applied again, so bars that reappear are hidden.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
        });

        // Layout de tapa
        tapLayout = (LinearLayout) findViewById(R.id.LayoutTapa);

        // Crear retardo para intro
        Handler handler = new Handler();
        // This runs on the UI thread's handler after 2000 ms. The cover fades out even when
        // loading or decoding fails, because the fade follows the try block.
        handler.postDelayed(new Runnable() {
            public void run() {
                // Arrancar música
				player.listener = new StepListener(MainActivity.this);
                player.stop();
                try {
                    Song song = null;
                    byte[] fileContent = null;
                    InputStream rawInput = getResources().openRawResource(R.raw.chipheart);
                    // available() is taken as the full resource length. A short read discards the
                    // content, so nothing plays instead of a truncated file.
                    int avail = rawInput.available();
                    fileContent = new byte[avail];
                    try {
                        if (rawInput.read(fileContent) != avail) {
                            fileContent = null;
                        }
                        rawInput.close();
                    } catch (Exception e) {
                        fileContent = null;
                        Log.e(logTag, e.getMessage(), e);
                    }
                    if (fileContent != null) {
                        // The first decoder whose matches() accepts the bytes and whose decode()
                        // returns non-null wins. A decoder that matches but returns null lets the
                        // search continue.
                        for (Decoder dec : decoders) {
                            if (dec.matches(fileContent)) {
                                if ((song = dec.decode(fileContent)) != null) {
                                    break;
                                }
                            }
                        }
                        // With no decoded song, playback is not started.
                        if (song != null) {
                            startPlayback(song);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Iniciar animación salida tapa
                tapLayout.animate().alpha(0.0f).setDuration(1000);
            }
        }, 2000);
        // Inicializar listas de textos
        titles = new ArrayList<String>();
        authors = new ArrayList<String>();
        links = new ArrayList<String>();
        tags = new ArrayList<String>();
        credits = new ArrayList<String>();
        colorsStart = new ArrayList<String>();
        colorsEnd = new ArrayList<String>();
        colorsBorder = new ArrayList<String>();
        texts1 = new ArrayList<String>();
        texts2 = new ArrayList<String>();
        // author1 is decoded once and reused: as author of entries 1 and 4, title of entries 2 and
        // 5, and link of entry 3.
        String author1 = StringCodec.decode(138792082986151466L);
        titles.add(StringCodec.decode(138792117345889834L)); authors.add(author1); links.add(StringCodec.decode(138792151705628202L)); tags.add(StringCodec.decode(138792186065366570L)); credits.add(StringCodec.decode(138792340684189226L));
        titles.add(author1); authors.add(StringCodec.decode(138792512482881066L)); links.add(StringCodec.decode(138792546842619434L)); tags.add(StringCodec.decode(138792581202357802L)); credits.add(StringCodec.decode(138792679986605610L));
        titles.add(StringCodec.decode(138792834605428266L)); authors.add(StringCodec.decode(138792868965166634L)); links.add(author1); tags.add(StringCodec.decode(138792903324905002L)); credits.add(StringCodec.decode(138792984929283626L));
        titles.add(StringCodec.decode(138793354296471082L)); authors.add(author1); links.add(StringCodec.decode(138793388656209450L)); tags.add(StringCodec.decode(138793423015947818L)); credits.add(StringCodec.decode(138793517505228330L));
        titles.add(author1); authors.add(StringCodec.decode(138789372861787690L)); links.add(StringCodec.decode(138789407221526058L)); tags.add(StringCodec.decode(138789441581264426L)); credits.add(StringCodec.decode(138789510300741162L));
        // There is one line per scene, in the order logo, umbrella, ball, sun, flip-flops. Each
        // gives start, end and border colors as #rrggbb strings and two caption lines.
        colorsStart.add("#1a237e"); colorsEnd.add("#0d1240"); colorsBorder.add("#3949ab"); texts1.add("The logo presents"); texts2.add("a summer, in five scenes");
        colorsStart.add("#b71c1c"); colorsEnd.add("#5c0e0e"); colorsBorder.add("#e53935"); texts1.add("The umbrella"); texts2.add("shade, on a hot day");
        colorsStart.add("#1b5e20"); colorsEnd.add("#0e2f10"); colorsBorder.add("#43a047"); texts1.add("The ball"); texts2.add("a game, on the beach");
        colorsStart.add("#e65100"); colorsEnd.add("#732800"); colorsBorder.add("#fb8c00"); texts1.add("The sun"); texts2.add("warm, and bright");
        colorsStart.add("#006064"); colorsEnd.add("#003032"); colorsBorder.add("#00acc1"); texts1.add("The flip-flops"); texts2.add("walking, to the sea");
    }
    
    @Override
    public void onPause() {
        // Music stops on pause, and onResume() does not restart it.
        super.onPause();

        // Detener música
        stopPlayback();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        // Liberar memoria y terminar el proceso
        System.gc();
        // onStop() ends the whole process, so returning to the app runs onCreate() again and
        // rebuilds the player and lists.
        System.exit(0);
        Process.killProcess(Process.myPid());
    }
}
