/*
 * Helps applets place components at absolute positions and read colors from hex parameters.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;

/**
 * <h1>BApplet</h1>
 * <h2>The base class of the applets: placing components and reading colors.</h2>
 */
public class BApplet extends Applet
{
  private static final long serialVersionUID = 1L;

/**
 * <h1>addObject()</h1>
 * <h2>Adds a component to the applet at the given bounds.</h2>
 */
public void addObject(Component c, int x, int y, int width, int height)
{
  add(c);
  c.setBounds(x, y, width, height);
}

/**
 * <h1>stringToColor()</h1>
 * <h2>Returns the color of a hex RRGGBB string.</h2>
 */
public Color stringToColor(String cscolor)
{
  // Parses base 16, so "E0E8F0" gives red 224, green 232 and blue 240; a non-hex string throws
  // NumberFormatException.
  return new Color(Integer.parseInt(cscolor, 16));
}
}
