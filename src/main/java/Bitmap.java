/*
 * Holds one MIDP Image and caches its width and height at load, so the getters and centerIn need
 * not query the Image. load first tries the application's own resources and, if that throws,
 * fetches base URL plus path over a connection. It returns 0 on success and 5 on any failure.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Image;

/**
 * Wraps a MIDP Image, with its size cached at load.
 */
public class Bitmap
{
  public Image image = null;
  public int width;
  public int height;
  
  public int getWidth2()
  {
    return this.width;
  }
  
  public int getHeight2()
  {
    return this.height;
  }
  
  public Point centerIn(Rect area)
  {
    // Integer division centres the bitmap: an area 20 wide at x 10 with a 12-wide bitmap gives x
    // 14, and a bitmap wider than the area gives a negative offset.
    return new Point(
      area.topLeft.x + (area.getWidth() - getWidth2()) / 2, 
      area.topLeft.y + (area.getHeight() - getHeight2()) / 2);
  }

  public void release()
  {
    if (this.image != null) {
      this.image = null;
    }
  }

  private Image loadUrl(String bakedUrl)
    throws IOException
  {
    ContentConnection conn = (ContentConnection)Connector.open(bakedUrl);
    DataInputStream dis = conn.openDataInputStream();
    byte[] pngData = null;
    try
    {
      int length = (int)conn.getLength();
      // A length of -1 means the connection reported none, so the data is copied in 32-byte chunks
      // until read returns no more bytes.
      if (length == -1)
      {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(64);
        byte[] tmp = new byte[32];
        int counter;
        while ((counter = dis.read(tmp)) > 0)
          bos.write(tmp, 0, counter);

        pngData = bos.toByteArray();
        bos.close();
      }
      else
      {
        pngData = new byte[length];
        dis.readFully(pngData);
      }
      return Image.createImage(pngData, 0, pngData.length);
    }
    finally
    {
      if (dis != null) {
        dis.close();
      }
      if (conn != null)
        conn.close();
    }
  }

  // Loads the image from the application resources, falling back to the given base URL.
  public int load(String path, String baseUrl)
  { 
	if (this.image != null) {
      release();
    }
    try
    {
      this.image = Image.createImage(path);
    }
    catch (Exception ex)
    { 
      try
      {
    	this.image = loadUrl(baseUrl + path);
      }
      catch (Exception e)
      {
        return 5;
      }
      if (this.image == null) {
        return 5;
      }
      if ((this.image.getWidth() <= 0) || (this.image.getHeight() <= 0)) {
        return 5;
      }
    }
    this.width = this.image.getWidth();
    this.height = this.image.getHeight();
    return 0;
  }
}
