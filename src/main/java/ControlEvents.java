/*
 * Applet that shows a live list of events fetched from a server CGI script, with the newest at the
 * top. init loads a tiled background image and does a first full fetch. A background thread then
 * polls every ten seconds: it asks only for events after the last one seen, or repeats the full
 * fetch until one succeeds. The shared counter gintNumNewEvent carries the next event number
 * from one fetch to the next. lStartTime, reset by mouse movement over the list, sends the browser
 * to index.html after thirty idle minutes, and start, stop and destroy resume, suspend and end the
 * polling thread.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ControlEvents extends Applet implements Runnable {
   
  private   Languages	Idiomas =new Languages();
  /**
   * Language selector, overridden by the LANG parameter; values 3 and 4 pass each line through a
   * Languages conversion, and any other value shows it unchanged.
   */
  private   int        	iIdioma =1;
  private   final String CGINAME = "controlevents.cgi";
  private   final String cgipathUrl = "cgi-bin/";
  private   final int	 DELAY_TIME=10000;    //miliseg
  private	Thread 		 timer;
  private	Image    	 imageBuffer;
  private	Graphics	 gc;
  private	Dimension    imageSize;  
  private	Image 		 bgImage=null;
  private	MyCursor	   MouseCursor;
  /**
   * When false, the polling thread clears timer and leaves its loop; gotoIndex sets it false.
   */
  private   boolean            boArrancar=false;
  /**
   * Set by stop and cleared by start, both under the applet's monitor; the polling thread waits
   * while it is true.
   */
  private     boolean threadSuspended;
  /**
   * Chooses between a full and an incremental fetch on each poll; it becomes true only after a
   * full fetch that read at least one line.
   */
  private boolean  successfulReadAll;
  List ControlEventList = new List(20, false);      
  /**
   * Number of the next event to request: the leading number of the last line read, plus one.
   */
  private int gintNumNewEvent=0;
  private InputStream is;
  /**
   * Time of the last mouse movement over the list, or of construction; run compares it with the
   * clock.
   */
  private static long lStartTime;
  //Construct the applet
  public ControlEvents() {
    super();  //Debe invocarse el constructor base antes que el código propio
    timer = null;
    threadSuspended = false;
    successfulReadAll=false;
    lStartTime=System.currentTimeMillis();
  }
  //Initialize the applet
  public void init() {
    try  {
         MouseCursor=new MyCursor(this.getParent());
         MediaTracker mediatracker = new MediaTracker(this);
         //******************************************************************************************************
         //IMAGENES
         //******************************************************************************************************
         bgImage = getImage(new URL(getDocumentBase(), "Images/rightImage.jpg"));
         mediatracker.addImage(bgImage, 0);
     	 // Blocks until the background image has loaded, so paint knows its width and height.
     	 mediatracker.waitForAll();
       jbInit();
    }  catch(Exception e)  {
      e.printStackTrace();
    }
  }
  private void jbInit() throws Exception {
  	iIdioma=getIntParam("LANG", iIdioma);
    this.setBackground(SystemColor.textHighlight);
    this.setLayout(null);  //Así si puedo posicionar los objetos visuales con setBounds
    boArrancar=false;
   	ControlEventList.setBackground(Color.black);
		ControlEventList.setFont(new Font("Monospaced", Font.BOLD, 12));
    ControlEventList.setForeground(Color.orange);
    ControlEventList.setBounds(new Rectangle(12, 19, 574, 316));
    ControlEventList.addMouseMotionListener(new ControlEvents_mouseMotionAdapter(this));
    // The first full fetch runs on the init thread; if it fails, the polling thread retries it on
    // each pass.
    getAllEvents();
    boArrancar=true;
    this.invalidate();
    this.add(ControlEventList);
  }
  //Get Applet information
  public String getAppletInfo() {
    return "Applet Information";
  }
  //Get parameter info
  public String[][] getParameterInfo() {
    String[][] pinfo =
    {
    };
    return pinfo;
  }
	public void run() {
		boolean pintarall=true;
		while (timer != null) {
			if (boArrancar) {
				try {
        	// Waiting here keeps the applet from polling the server while it is stopped.
        	synchronized(this) {
            		while (threadSuspended) {
                		wait();
							}
        		}
        		long lUptime=System.currentTimeMillis();
        		// Tras 30 minutos sin mover el ratón se vuelve a la página de inicio
        		if((lUptime-lStartTime)>1800000) {
        			gotoIndex();
        			return;
        		}
        		if (successfulReadAll) {
        				getNewEvents();
        		} else {
        				getAllEvents();
        		}
        		// The sleep comes after the fetch, so the first poll runs as soon as the thread
        		// starts.
        		timer.sleep(DELAY_TIME);
        		if(pintarall==true) {
        			pintarall=false;
        			doLayout();
        		}
      			repaint();
				} catch (InterruptedException e) {
			    	// An interrupt during wait or sleep restarts the loop, which ends if timer has
			    	// been cleared.
			    	pintarall=true;		    	
				    continue;
				}
			} else {
				// Reached only when boArrancar is false; clearing timer ends the while loop.
				Thread tmpTimer = timer;
				timer = null;
				tmpTimer.interrupt();
			}
   	}
	}
	public void start() {
		if (timer == null) {
	    	timer = new Thread(this);
		   	timer.start();
		} else {
			synchronized(this) {
    	 		threadSuspended = false;
        		// Wakes the polling thread waiting in run.
        		notify();      
    		}
		}
		super.start();
	}
	public void stop() {
		if (timer != null) {
			synchronized(this) {
		        threadSuspended = true;  
    		}
		}
		super.stop();
	}
	
	public void destroy() {
    if (timer != null) {
			Thread tmpTimer = timer;
			timer = null;
			tmpTimer.interrupt();
		}
		// Closes the stream of a fetch still reading.
		CloseInputStream();
		super.destroy();    
	}
  public void update(Graphics g){
  	//actualizador de pantalla ***********************
  	paint(g);
  }
  public void paint(Graphics g){
  	if (bgImage != null && bgImage.getWidth(null) > 0 && bgImage.getHeight(null) > 0) {
   	  // Tiles the image from the top-left corner; e.g. a 100-pixel-high image on a 316-pixel-high
   	  // area is drawn at rows 0, 100, 200 and 300.
   	  for (int i = 0; i < getSize().height; i=i+bgImage.getHeight(null))
   	    for (int j = 0; j < getSize().width; j=j+bgImage.getWidth(null))
   	      	g.drawImage(bgImage, j, i, this);
 	  } else {
  	  	 g.clearRect(0, 0, getSize().width, getSize().height);
  	}
  }
  private void gotoIndex() {
  		boArrancar=false;
	  	try {
				URL url_aux = new URL(getDocumentBase(), "index.html");
        this.getAppletContext().showDocument(url_aux);
			} catch (IOException ioE) {
			  // Reached only when building the URL fails.
			  super.destroy();
			}
  }
  private int getIntParam(String name, int defaultVal) {
		int    result=0;
		String value = getParameter(name);
		// A non-numeric value throws NumberFormatException to the caller.
		if (value != null)
     	result = Integer.parseInt(value);
			else
				result = defaultVal;
		return result;
	}
  private void getAllEvents() {
  		String stringTmp="";
  		boolean bReadOk =false;
  		MouseCursor.WaitCursor();
  		try {
  			URL url = new URL(getDocumentBase(),cgipathUrl+CGINAME+"?All"); 
  			URLConnection urlConnection = url.openConnection();
  			is = urlConnection.getInputStream();
  			int charRead ;
  			// The list is emptied only after the connection opens, so a failed request keeps the
  			// old lines.
  			ControlEventList.removeAll();
  			while ((charRead = is.read()) != -1) {
  				stringTmp = "";
  				// The outer loop's test has already read the line's first character.
  				stringTmp+=(char)charRead;
  				while ((charRead = is.read()) != '\n' && charRead != -1){
  					stringTmp+=(char)charRead;
  				}
  				// Se quita el carácter anterior al salto de línea
  				stringTmp=stringTmp.substring(0,stringTmp.length()-1);
  				if (iIdioma==3) {
  					// Inserting at index 0 keeps the newest event at the top.
  					ControlEventList.add(Idiomas.DameStringUnicode(stringTmp),0);
  				} else if(iIdioma==4) {
  					ControlEventList.add(Idiomas.DameStringUnicodeFromST7920(stringTmp),0);
  				} else {
  					ControlEventList.add(stringTmp,0);
  				}
  				bReadOk=true;
			  }
			  // El número del último evento leído está al principio de la línea
			  if (bReadOk) {
					// stringTmp holds the last line; e.g. a line starting "57 " sets the counter
					// to 58. If there is no space or the prefix is not a number, the catch marks
					// the read as failed.
					gintNumNewEvent = Integer.parseInt(stringTmp.substring(0,stringTmp.indexOf(" ")));
					gintNumNewEvent++;	
					successfulReadAll=true;
				}
				MouseCursor.DefaultCursor();
				CloseInputStream();
			} catch (Exception e) {
				// Any failure makes the next poll do a full fetch again.
				successfulReadAll=false;
				MouseCursor.DefaultCursor();
				CloseInputStream();
			}
  }    
  private void getNewEvents() {
  		String stringTmp="";
  		boolean bReadOk =false;
  		MouseCursor.WaitCursor();
  		try {
  			// Requests only events from the counter onward, e.g. "controlevents.cgi?58".
  			URL url = new URL(getDocumentBase(),cgipathUrl+CGINAME+"?"+gintNumNewEvent); 
  			URLConnection urlConnection = url.openConnection();
  			is = urlConnection.getInputStream();
  			int charRead ;
  			while ((charRead = is.read()) != -1) {
  				stringTmp = "";
  				stringTmp+=(char)charRead;
  				while ((charRead = is.read()) != '\n' && charRead != -1){
  					stringTmp+=(char)charRead;
  				}
  				stringTmp=stringTmp.substring(0,stringTmp.length()-1);
  				if (iIdioma==3) {
  					ControlEventList.add(Idiomas.DameStringUnicode(stringTmp),0);
  				} else if(iIdioma==4) {
  					ControlEventList.add(Idiomas.DameStringUnicodeFromST7920(stringTmp),0);
  				} else {
  					ControlEventList.add(stringTmp,0);
  				}
  				bReadOk=true;
			  }
			  // With no new lines, the counter stays the same and the next poll asks for the same
			  // number.
			  if (bReadOk) {
					gintNumNewEvent = Integer.parseInt(stringTmp.substring(0,stringTmp.indexOf(" ")));
					gintNumNewEvent++; 	
				}
				MouseCursor.DefaultCursor();
				CloseInputStream();
			} catch (Exception e) {
				// Lines added before the failure are not counted, so the next poll does a full fetch.
				successfulReadAll=false;
				MouseCursor.DefaultCursor();
				CloseInputStream();
			}
  } 
  private void CloseInputStream() {
		try {
			if (is != null) is.close();
		} catch (Exception e) {
		}
	}   
  void mouseMoved(MouseEvent e) {
  	// Any movement over the list restarts the thirty-minute idle count checked in run.
  	lStartTime=System.currentTimeMillis();
  }
}
