/*
 * Runs one scene of the intro: newInstance packs its settings into arguments, onCreate copies them
 * to fields, and onCreateView builds a GLSurfaceView driven by SceneRenderer, plus two border
 * bars, two text lines and an image. When colorBorder is set, the bars open to half width after 1
 * s, then typeText types text1 and text2, the image rises and the renderer reveals.
 * runExitAnimation reverses this and sets animationDone, which the scene-switch tasks poll before
 * replacing the fragment. Every step is timed with Handlers on the main looper.
 */
package app.intro.scenes;

import android.animation.Animator;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletor.baseopengl2.MainActivity;
import com.fenletor.introeuskal2020.R;

/*
 Contiene la definicion de la clase Fragment, que usamos para desplegar los objetos dentro
 de la UI.
 */
public class SceneFragment extends Fragment{
  public String text1;
  public String text2;
  public String colorStart;
  /**
   * Parsed with Color.parseColor at the end of runExitAnimation and by CommitSceneTask, so it must
   * be a color string that method accepts.
   */
  public String colorFinal;
  /**
   * When empty, onCreateView schedules no entry, so no text is typed, the image stays hidden and
   * the GL view stays transparent.
   */
  public String colorBorder;

  public String shader="";
  public View rootView;


  public GLSurfaceView glView;
  public ImageView imageView;
  public RelativeLayout layoutInferior;
  public RelativeLayout layoutSuperior;
  public TextView textView1;
  public TextView textView2;
  public boolean firstLine=true;
  /**
   * Becomes true 1 s after the bars start collapsing in runExitAnimation; the scene-switch tasks
   * wait for it before committing the next scene.
   */
  public boolean animationDone=false;

  public MainActivity activity;
  public SceneRenderer renderer;
  /**
   * Divisor for the GL buffer size: a 1080x1920 display at 2 gives a 540x960 surface, which is
   * stretched to fill the view.
   */
  public int scaleFactor=2;
  /**
   * Drawable id for the image; 0 means no image is set and the image entry is skipped.
   */
  public int imageResource=0;
  
  
  /**
   * Limpia el texto actual
   * De una animacion de desaparicion del frame a la escena....
   */
  public void runExitAnimation() {

        // textView1 stays null until typeText runs, so a scene that exits before typing skips the
        // erase.
        if (StringUtils.hasText(this.text1) && textView1 != null) {
            activity.runOnUiThread(new EraseTextTask(this));
        }
      activity.runOnUiThread(
              new Runnable() {

                  @Override
                  public void run() {
                      final Handler handler = new Handler();
                      handler.postDelayed(new Runnable() {

                          @Override
                          public void run() {
                              // esperar mientras textView2 tenga mas de 20 caracteres
                              if (StringUtils.hasText(text2) && textView2 != null && textView2.getText().toString().length() > 20) {
                                  // Closing waits while textView2 holds more than 20 characters,
                                  // rechecking every 200 ms; EraseTextTask removes one character
                                  // about every 30 ms.
                                  handler.postDelayed(this, 200);
                              } else {
                                  // Switches the renderer from the entry reveal to a hide toward
                                  // alpha 0 with duration 1500.
                                  renderer.params.duration = 1500;
                                  renderer.params.alpha = 0.0f;
                                  renderer.params.reveal = false;
                                  renderer.params.hide = true;


                                  // The image drops 500 px, shrinking and fading over 1 s.
                                  // setListener(null) removes the entry listener, so the end of
                                  // this animation doesn't start the sway again.
                                  imageView.animate().alpha(0.0f).scaleY(0.7f).scaleX(0.7f).translationX(0.0f).translationY(500.0f).setDuration(1000).setInterpolator(new AccelerateInterpolator()).setListener(null);


                                  // Two seconds after the image starts falling, both bars widen to
                                  // full width over 1 s.
                                  final Handler h1 = new Handler();
                                  h1.postDelayed(new Runnable() {
                                      @Override
                                      public void run() {

                                          layoutInferior.animate().scaleX(1.0f).setDuration(1000);
                                          // The new listener replaces the entry one, which would
                                          // otherwise type text1 and reveal the GL view again when
                                          // this animation ends.
                                          layoutSuperior.animate().scaleX(1.0f).setDuration(1000).setListener(
                                                  new Animator.AnimatorListener() {
                                                      @Override
                                                      public void onAnimationStart(Animator animation) {

                                                      }

                                                      @Override
                                                      public void onAnimationEnd(Animator animation) {

                                                          ((RelativeLayout) rootView.findViewById(R.id.LayoutFrag)).setBackgroundColor(Color.parseColor(colorFinal));
                                                          // With the bars at full width, the background takes
                                                          // colorFinal and the GL surface is set GONE,
                                                          // matching the overlay CommitSceneTask paints
                                                          // afterwards.
                                                          glView.setVisibility(View.GONE);
                                                          if (imageResource != 0) {
                                                              imageView.animate().cancel();
                                                              imageView.setAlpha(0.0f);
                                                          }

                                                          // Pivots anchor the lower bar at its top edge and
                                                          // the upper bar at its bottom edge while both shrink
                                                          // to zero height over 1 s.
                                                          layoutInferior.setPivotY(0.0f);
                                                          layoutInferior.animate().scaleY(0.0f).setDuration(1000);
                                                          layoutSuperior.setPivotY(layoutSuperior.getHeight() - 1);
                                                          layoutSuperior.animate().scaleY(0.0f).setDuration(1000);

                                                          // The flag waits 1000 ms, the length of the
                                                          // collapse, so the next scene is not committed
                                                          // mid-animation.
                                                          final Handler h = new Handler();
                                                          h.postDelayed(
                                                                  new Runnable() {
                                                                      @Override
                                                                      public void run() {
                                                                          animationDone = true;
                                                                      }
                                                                  }, 1000

                                                          );

                                                      }

                                                      @Override
                                                      public void onAnimationCancel(Animator animation) {

                                                      }

                                                      @Override
                                                      public void onAnimationRepeat(Animator animation) {

                                                      }
                                                  }

                                          );

                                      }
                                  }, 2000);

                              }
                          }
                      }, 1000);
                  }


              }
      );

  }

  
  
  
  /**
   * Builds the scene's views from the fields onCreate filled and schedules the entry sequence.
   * colorStart must be a string Color.parseColor accepts.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
 		  Bundle savedInstanceState) {
	 activity=(MainActivity)getActivity();
	 rootView=inflater.inflate(R.layout.fragescena, container, false); 
	 
	 glView = (GLSurfaceView)rootView.findViewById(R.id.LayoutGL); 
	 glView.setEGLContextClientVersion(2);
	 glView.setAlpha(0.0f);





	 WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
	 Display display = wm.getDefaultDisplay();

	 Point size = new Point();
	 display.getSize(size);
	 int width =size.x/scaleFactor;
	 int height = size.y/scaleFactor;

	 // Sets the GL buffer to the screen size divided by scaleFactor, so the shader fills fewer
	 // pixels and the image is scaled up.
	 glView.getHolder().setFixedSize(size.x/scaleFactor, size.y/scaleFactor);
	 
	 
	 ((RelativeLayout)rootView.findViewById(R.id.LayoutFrag) ).setBackgroundColor(Color.parseColor(colorStart));
	 
	 renderer =new SceneRenderer(activity, shader, colorStart);
	 glView.setRenderer(renderer); 
   	 glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY); 
   	 glView.setDebugFlags(GLSurfaceView.DEBUG_LOG_GL_CALLS);
	 
   	 // Conseguimos las vistas...
   	 layoutSuperior = (RelativeLayout)rootView.findViewById(R.id.LayoutSuperior); 
   	 layoutSuperior.setScaleX(0);
   	 layoutSuperior.setPivotX(0.0f);
   	 
   	 layoutInferior = (RelativeLayout)rootView.findViewById(R.id.LayoutInferior); 

   	 // The lower bar's width is known only after layout. Its pivot therefore goes to its right
   	 // edge in a layout listener that stays registered and reapplies on each pass.
   	 ViewTreeObserver vto = layoutInferior.getViewTreeObserver();
   	 if (vto.isAlive()){
   		 vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
   		   
   		   @Override
   		   public void onGlobalLayout() {
   	           layoutInferior.setPivotX(layoutInferior.getWidth()-1);
   		   }
   		  });
   	 }
   	 
   	layoutInferior.setScaleX(0);
   	
   	if (StringUtils.hasText(this.colorBorder)){
   		layoutInferior.setBackgroundColor(Color.parseColor(this.colorBorder));
   		layoutSuperior.setBackgroundColor(Color.parseColor(this.colorBorder));
   		
   		final Handler h = new Handler();
  	   	h.postDelayed(
  			   new Runnable() {
  					@Override
  					public void run() {
  						layoutInferior.animate().scaleX(0.5f).setDuration(1000);
  						// The upper bar's listener starts the text, the image and the GL reveal
  						// once both bars reach half width.
  						layoutSuperior.animate().scaleX(0.5f).setDuration(1000).setListener(
								new Animator.AnimatorListener() {
									
									@Override
									public void onAnimationStart(Animator animation) {
										
									}
									
									@Override
									public void onAnimationRepeat(Animator animation) {
										
									}
									
									@Override
									public void onAnimationEnd(Animator animation) {
										if (StringUtils.hasText(text1)){
											typeText(text1,1);
										}
										if (imageResource!=0){
											// The first scene waits 4 s before the image rises;
											// later ones wait 10 ms.
											int delay=activity.currentIndex==0?4000:10;
											final Handler h = new Handler();
									  	   	h.postDelayed(
									  			   new Runnable() {
									  					@Override
									  					public void run() {
									  						// The image rises the 500 px back to its place,
									  						// growing from 0.8 to full scale and fading in over
									  						// 3 s with a slight overshoot.
									  						imageView.animate().alpha(1.0f).scaleY(1.0f).scaleX(1.0f).translationX(0.0f).translationY(0.0f).setDuration(3000).setInterpolator(new OvershootInterpolator()).setListener(new Animator.AnimatorListener() {
									  								@Override
									  								public void onAnimationStart(Animator animation) {
									  									
									  								}
									  								@Override
									  								public void onAnimationRepeat(Animator animation) {
									  									
									  								}
								
									  								@Override
									  								public void onAnimationEnd(Animator animation) {
																		// Then comes a 20 s sway: CycleInterpolator(2)
																		// oscillates twice around the pose, reaching 0.95
																		// scale, a -5 px offset and 2 degrees at one
																		// extreme, and ends back at the start.
																		imageView.animate().scaleY(0.95f).scaleX(0.95f).translationY(-5.0f).translationX(-5.0f).rotation(2).setDuration(20000).setInterpolator(new CycleInterpolator(2)).setListener(null);
									  								}
									  								@Override
									  								public void onAnimationCancel(Animator animation) {
									  									
									  								}
									  							});
									  						}
												  		},delay	
										   			);
										}
										// The GL view shows at once; 2 s later the renderer
										// reveals toward alpha 1 with duration 1500.
										glView.setAlpha(1.0f);
										final Handler h1 = new Handler();
								  	   	h1.postDelayed(
								  			   new Runnable() {
								  					@Override
								  					public void run() {
								  						renderer.params.duration=1500;
												  		renderer.params.alpha=1.0f;
												  		renderer.params.hide=false;
												  		renderer.params.reveal=true;
								  					}
											   	},2000	
								   			);
									}
									
									@Override
									public void onAnimationCancel(Animator animation) {
										
									}
								}
				  		);
  						
  					}
		      	},1000	
  			);
   		
   		
   	}
   	
    imageView=(ImageView)rootView.findViewById(R.id.imagen);
    
   
   	// A first line containing "presents" widens the image by 1.3 and pads its bottom by 70 dp; at
   	// densityDpi 480 that is 480 / 160 × 70 = 210 px.
   	if (this.text1.contains("presents")){
   		ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
   		layoutParams.width = (int)((float)layoutParams.width*1.3f);
   		imageView.setLayoutParams(layoutParams);
   		imageView.setPadding(0, 0, 0, (int)((activity.getResources().getDisplayMetrics().densityDpi / 160f) * 70));
   	}
	imageView.setAlpha(0.0f);
	imageView.setScaleX(0.8f);
	imageView.setScaleY(0.8f);
	Context context = activity;
	int width2 = 0;
	try {
		width2 = context.getResources().getDisplayMetrics().widthPixels;
	} catch (Exception e) {
		e.printStackTrace();
	}

	int imageViewHeight=width2/4;

	imageView.setTranslationY(500.0f);
	
	if (imageResource!=0){
		imageView.setImageResource(imageResource);
	}
   	 
	
	
   	 
    return rootView;
  }
  
  /**
   * Crea una escena con sus argumentos
   */
  public static SceneFragment newInstance(String shader, String colini,String colfin, String colborde, String t1, String t2,int recImagen) {
	  SceneFragment f = new SceneFragment();

      // Settings travel in the argument Bundle, which the framework keeps with the fragment;
      // onCreate reads them back under these same keys.
      Bundle args = new Bundle();
      args.putString("shader", shader);
      args.putString("colorini", colini);
      args.putString("colorfin", colfin);
      args.putString("colorborde", colborde);
      args.putString("texto1", t1);
      args.putString("texto2", t2);
      args.putInt("recurso_imagen",recImagen);
      f.setArguments(args);

      return f;
  }
  
  /**
   * Types text into row 1 or 2, one character per tick behind a '_' cursor, and after row 1
   * schedules text2 for row 2. charIndex is shared, so every call restarts it at 0.
   */
  public void typeText(final String text,final int row){
		
		// The guard checks text1 even for row 2, so a scene without a first line types nothing.
		if (!StringUtils.hasText(this.text1)){
			return;
		}
	 
		charIndex=0;
		textView1=(TextView)rootView.findViewById(R.id.textView);
		textView2=(TextView)rootView.findViewById(R.id.textView2);
		textView1.setTextColor(Color.WHITE);
		textView2.setTextColor(Color.WHITE);
		final Handler handler=new Handler();
		long delay=120;
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				final String finalText=text.substring(0,charIndex);
				int time=50;
				try
				{
					String comma;
					// A comma as the next character stretches the wait to 1 s: for "Hola, mundo"
					// at charIndex 4, the view shows "Hola_" and the comma appears a second later.
					if (charIndex>0 && charIndex<text.length()){
						comma=text.substring(charIndex,charIndex+1);
						if (StringUtils.hasText(comma) && comma.contentEquals(",")){
							time=1000;
						}
					}
				}
				catch (Exception ex){ex.printStackTrace();};
				if (row==1){
					textView1.setText(finalText+"_");
				}else{
					textView2.setText(finalText+"_");
				}
				charIndex++;
				
				
				
				
				
				// length + 1 ticks show the text growing. The last tick writes the full text with
				// the cursor and at once without it, so "abc" shows "_", "a_", "ab_", then "abc".
				if (charIndex<=text.length()){
					handler.postDelayed(this, time);
				}else{
					int delayAnim;//pasamos a la otra linea de ser necesario
					if (row==1){
						textView1.setText(finalText);
					}else{
						textView2.setText(finalText);
					}

					if (firstLine && StringUtils.hasText(text2)){
						firstLine=false;
						if (activity.currentIndex==0){
							delayAnim=3000;
						}else{
							delayAnim=10;
						}
						
						final Handler h = new Handler();
				  	   	h.postDelayed(
				  			   new Runnable() {
				  					@Override
				  					public void run() {
				  						typeText(text2, 2);	 
				  					}
							   	},delayAnim	
				   			);
					}
					
				}
			}
		}, delay);
	}
  public int charIndex=0;
/**
 * Reads the newInstance arguments; a missing key gives an empty string or 0, switching off the
 * border entry, text or image it feeds.
 */
@Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      shader = getArguments().getString("shader", "");
      colorStart = getArguments().getString("colorini", "");
      colorFinal = getArguments().getString("colorfin", "");
      colorBorder = getArguments().getString("colorborde", "");
	  text1= getArguments().getString("texto1", "");
      text2 = getArguments().getString("texto2", "");
      imageResource = getArguments().getInt("recurso_imagen", 0);
  }
  
  @Override
  public void onResume() {
      super.onResume();
    }

    @Override
    public void onStop(){
      super.onStop();
    }
}
