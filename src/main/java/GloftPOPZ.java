/*
 * MIDlet lifecycle entry point that keeps one shared Game canvas and Display in static fields,
 * creating and starting the canvas thread on the first startApp and reshowing it on later resumes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftPOPZ extends MIDlet
{
  public GloftPOPZ()
  {
    instance = this;
  }

  public final void startApp()
  {
    if (display == null) {
      display = Display.getDisplay(this);
    }
    // Later startApp calls reuse the existing canvas, so its thread starts only once.
    if (canvas == null)
    {
      canvas = new Game();
      display.setCurrent(canvas);
      new Thread(canvas).start();
    }
    else
    {
      display.setCurrent(canvas);
    }
  }

  public final void pauseApp()
  {
    // Requires startApp to have run first, since canvas stays null until then.
    canvas.hideNotify();
  }

  public final void destroyApp(boolean unconditional)
  {
    if (canvas != null) {
      Game.shutdown(true);
    }
    notifyDestroyed();
  }

  static GloftPOPZ instance;

  static Game canvas = null;

  static Display display = null;
}
