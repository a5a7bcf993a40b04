/*
 * An applet that repeatedly downloads a JPEG over HTTP from the host and port it was loaded from,
 * decodes it and shows it on a fixed 640x480 canvas. start() launches a thread that resolves the
 * host, creates a fetchImage worker and sets its URL; the worker loops on getImage, copies each
 * frame into the offscreen resultImage and paints the canvas directly. The fields runStatus,
 * pause, bufferImage and errorLoad are shared by the worker, the click handler and the canvas
 * painting. stop() retires the worker by clearing fetch, which the worker's loop checks on each
 * pass.
 */
import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class camres05 extends Applet implements Runnable, MouseListener
{

/*
Optional pause (mouse click) and resize (setDim) commands
*/
  volatile boolean runStatus;
  int dWidth;
  int dHeight;
  int dLength;
  boolean errorLoad;

  volatile Image bufferImage;
  Image resultImage;
  Graphics resultGraphics;
  Thread newThr;

  volatile fetchImage fetch;
  String host;
  int port;

  boolean debug = false;
  boolean pause;

  Canvas component;
  int widthApplet = 320;
  int heightApplet = 240;
  
  public void setDim(int w, int h){
    // Rounds each size down to a multiple of 8, then clamps it to 104..992; setDim(1000, 50) gives
    // 992 (1000 clamped) by 104 (50 rounds to 48, raised to 104).
    widthApplet = 8*(w/8);
    heightApplet = 8*(h/8);
    if (widthApplet<104)
      widthApplet = 104;
    if (heightApplet<104)
      heightApplet = 104;
    if (widthApplet>992)
      widthApplet = 992;
    if (heightApplet>992)
      heightApplet = 992;
    // The URL is only rebuilt once a worker exists; before that, run() picks up the stored sizes
    // when it calls setUrls.
    if (fetch != null){
      setUrls();
    }
  }
  public void init()
  {
    dWidth = 640;
    dHeight = 480;
    // dLength sizes the worker's raw byte buffer at three bytes per pixel, 921600 bytes.
    dLength = dWidth*dHeight;

    setBackground(Color.white);
    setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
    component = new MyCanvas(new Dimension(dWidth, dHeight));
    add(component);

    component.addMouseListener(this);
    validate();
    repaint();
  }

  public void start()
  {
    resultImage = component.createImage(dWidth, dHeight);
    resultGraphics = resultImage.getGraphics();
    runStatus = true;
    pause = false;
    newThr = new Thread(this);
    newThr.start();
  }

  public void stop()
  {
    runStatus = false;
    newThr.interrupt();
    // A fetcher that is no longer current ends, even if start() has set runStatus again.
    fetchImage fetcher = fetch;
    fetch = null;
    if (fetcher != null)
      fetcher.interrupt();
  }

  public void run()
  {
    host = getCodeBase().getHost();
    port = getCodeBase().getPort();
    if (debug)
      System.out.println(host+" "+port+" "+getCodeBase());
    if ("".equals(host))
    {
      host = "127.0.0.1";// standalone applet
      port = 80;
    }
    if (port == -1)
      port = 80; //default

    // fetch must be set before setUrls, which writes into fetch.url, and the URL must be set
    // before the worker starts so its first getImage has one.
    fetchImage fetcher = new fetchImage(this);
    fetch = fetcher;
    setUrls();
    fetcher.start();
  }

public void setUrls(){
  try
  {
    // Width and height are joined as plain digits, so 320 and 240 give "jpeg?320240"; a malformed
    // URL leaves the previous url in place.
    fetch.url = new URL("http://"+host+":"+port+"/"+
      "jpeg"+"?"+widthApplet+heightApplet);
  }
  catch (Exception e)
  {
  }
}

  class fetchImage extends Thread
  {
    camres05 parent;
    URL url;
    byte input_buffer[] = new byte[8*1024];
    byte imgbytearray[];
    byte imgusebyte[];
    int errorcount;

    public fetchImage(camres05 camres)
    {
      // A body longer than this buffer makes arraycopy in getImage throw, and the general catch
      // there turns that into a failed load.
      imgbytearray = new byte[dLength*3];
      parent = camres;
    }

    public void run()
    {
      // Stops after 51 consecutive failed loads, after a runStatus of false set elsewhere, or once
      // stop() has retired this fetcher. A click only pauses it.
      while (runStatus && parent.fetch == this)
      {
        if (pause){
          try
          {
            sleep(1000);
          }
          catch (InterruptedException e)
          {
          }
          continue;
        }
        // Returns a new frame, the previous frame after a time-out or interrupted decode, or null
        // for a failed load.
        bufferImage = getImage(url, input_buffer, imgbytearray,
          imgusebyte, parent, bufferImage);

        errorLoad = false;
        if (bufferImage == null)
        {
          errorLoad = true;
          errorcount++;
          if (errorcount > 50)
            runStatus = false;
          if (debug)
            System.out.println("errorLoad "+errorcount);
          // With errorLoad set, paint shows the retry message, plus "Please reload." once the
          // count has cleared runStatus.
          Graphics g = component.getGraphics();
          component.paint(g); //message
          if (g != null)
            g.dispose();
          try
          {
            sleep(1000);
          }
          catch (InterruptedException e)
          {
          }
        }
        else
        {
          errorcount = 0;
          Thread.yield();
          // The offscreen image is cleared to white first so a frame smaller than 640x480 leaves
          // no pixels of the one before.
          resultGraphics.setColor(Color.white);
          resultGraphics.fillRect(0, 0, dWidth, dHeight);
          resultGraphics.drawImage(bufferImage, 0, 0, parent);
          Graphics g = component.getGraphics();
          component.paint(g);
          if (g != null)
            g.dispose();
        }
      } //while loop
      // Only the current worker calls stop(), so a retired worker cannot interrupt a thread
      // started later.
      if (parent.fetch == this)
        parent.stop();
    } //run()
  } //class

  public static Image getImage(URL url, byte input_buffer[],
    byte imgbytearray[], byte imgusebyte[], camres05 parent,
    Image current)
  {
    HttpURLConnection httpConn = null;
    InputStream in = null;
    int response = -1;
    try
    {
      URLConnection uc = url.openConnection();
      if (!(uc instanceof HttpURLConnection))
        throw new IOException("Not an HTTP connection.");
      httpConn = (HttpURLConnection) uc;
      httpConn.setAllowUserInteraction(false);
      httpConn.setConnectTimeout(2000);
      httpConn.setReadTimeout(2000);
      httpConn.setInstanceFollowRedirects( true );
      httpConn.setRequestMethod( "GET" );
      httpConn.setUseCaches(false);
      httpConn.setDoInput ( true );
      httpConn.setRequestProperty("accept","image/jpeg,text/html,text/plain");
      httpConn.connect();
      response = httpConn.getResponseCode();
      // Any status other than 200 disconnects and counts as a failure through the null return.
      if (response == HttpURLConnection.HTTP_OK)
      {
        
/*
Read until Content-Length bytes have arrived; if the outstanding count
stops changing for several polls, treat it as a read time-out.
*/
        int cont_len,sumread,bytes_read;
        bytes_read = 0;
        sumread = 0;
        in = httpConn.getInputStream();
        try
        {
          // A missing header makes trim() throw, giving 0, so the load ends as a time-out and
          // keeps the previous frame.
          cont_len = Integer.parseInt(uc.getHeaderField("Content-Length").trim());
        }
        catch (Exception e)
        {
          cont_len = 0;
        }
        if (cont_len <= 0)
          throw new SocketTimeoutException("invalid Content-Length"); 
        int outstanding = 0;
        int prev_outstanding = -1;
        int whoops = 0;
        int maxread = input_buffer.length;
        int avail;
        // Each poll reads only what available() reports, so it never blocks. A stall is a pass
        // where the outstanding count equals the last one. With 5000 bytes expected and 3000
        // received, the count stays at 2000 and the fourth repeat throws, after about 40 ms of
        // sleeps. If all 8192 polls end short, the partial bytes are still decoded.
        for (int c=0; c<8*1024; c++){
          avail = in.available();
          if (avail>0)
          {
            bytes_read = in.read(input_buffer,0,Math.min(maxread,avail));
            if (bytes_read == -1)
              break;
            System.arraycopy(input_buffer,0,imgbytearray,sumread,bytes_read);
            sumread += bytes_read;
          }
          // A server that sends more than Content-Length leaves outstanding negative, which also
          // ends the loop; the extra bytes are kept.
          outstanding = cont_len-sumread;
          if (outstanding>0){
            if (outstanding == prev_outstanding){
              whoops++;
              if (whoops>3)
                throw new SocketTimeoutException("pre-empted read time out"); 
              Thread.yield();
              Thread.sleep(10);
            } else
              whoops = 0;
          } else
            break;
          Thread.yield();
          prev_outstanding = outstanding;
        } //read loop
        if (in != null)
        in.close();
        
        // The exact-length copy matters because createImage decodes the whole array it is given.
        imgusebyte = new byte[sumread];
        System.arraycopy(imgbytearray,0,imgusebyte,0,sumread);
        Image image = Toolkit.getDefaultToolkit().createImage(imgusebyte);

        // wait until the image has been fully decoded
        MediaTracker tracker = new MediaTracker(parent);
        tracker.addImage(image,0);
        try
        {
          tracker.waitForID(0);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
          return current; //not fully decoded: keep showing the previous image
        }
        // A decode error falls through to return null and counts as a failure.
        if (!tracker.isErrorAny())
          return image;
      }
      else
        httpConn.disconnect();
      return null;
    }
    catch (SocketTimeoutException ste)
    {
      try
      {
        if (in != null)
          in.close(); //keep showing the previous image
      }
      catch (IOException e)
      {
      }
      // Returning the current frame counts as success in the worker, so time-outs reset errorcount
      // instead of raising it.
      return current;
    }
    catch (Exception e)
    {
      try
      {
        if (in != null)
          in.close();
      }
      catch (IOException ex)
      {
      }
      return null;
    }
  }

  public void mousePressed(MouseEvent e){}
  public void mouseReleased(MouseEvent e){}
  public void mouseEntered(MouseEvent e){}
  public void mouseExited(MouseEvent e){}
  public void mouseClicked(MouseEvent e){
    // The worker checks pause once a second, so resuming after a click can lag by up to a second.
    pause = !pause;
  }

  class MyCanvas extends Canvas
  {
    Dimension size;

    public MyCanvas(Dimension size)
    {
      this.size = size;
      setForeground(Color.cyan);
      setFont(new Font("Arial", Font.PLAIN, 10));
    }

    public Dimension getPreferredSize()
    {
      return size;
    }

    public void update(Graphics g)
    {
      // Calling paint without clearing the background first avoids a flash between frames.
      paint(g);
    }

    public void paint(Graphics g)
    {
      if (g == null)
        return;

      // "Loading ..." appears only before the first frame and only when no error is set; later
      // frames come from resultImage, not bufferImage.
      if (bufferImage==null)
      {
        if (!errorLoad)
        {
          g.setColor(Color.cyan);
          g.drawString("Loading ...", 25,30);
        }
      }
      else
      {
        g.drawImage(resultImage, 0,0, this);
      }
      if (errorLoad)
      {
        g.setColor(Color.cyan);
        g.drawString("Failed to find resource url - retrying.", 25,50);
        if (!runStatus)
          g.drawString("Please reload.", 25,70);
      }
    }
  }
}
