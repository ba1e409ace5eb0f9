/*
 * Button whose text constructor adds a left-aligned arrow icon, a rounded light gray border, a
 * bold Verdana font and a hover colour swap. The other constructors pass straight to JButton
 * without this styling.
 */
package com.tordafen.applet;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

public class LPAppletButton extends JButton {

  public LPAppletButton() {
  }

  public LPAppletButton(String text) {
    // The icon is looked up next to this class, in its package.
    URL url = this.getClass().getResource("arrow.gif");
    this.setIcon(new ImageIcon(url));
    this.setText(text);
    this.setHorizontalAlignment(SwingConstants.LEFT);
    this.setIconTextGap(8);

    // Passing true rounds the corners of the one-pixel border.
    LineBorder round = new LineBorder(Color.LIGHT_GRAY, 1, true);
    setBorder(round);

    setFont(new Font("Verdana", Font.BOLD, 12));

    addMouseListener(new MouseHandler());
  }

  public LPAppletButton(Action a) {
    super(a);
  }

  public LPAppletButton(Icon icon) {
    super(icon);
  }

  public LPAppletButton(String text, Icon icon) {
    super(text, icon);
  }

  // Swaps foreground and background colors when the mouse enters or leaves the button
  class MouseHandler extends MouseAdapter {

    /**
     * Entering and leaving each swap the colours, so they return to normal only when enter and
     * exit events come in pairs.
     */
    public void mouseEntered(MouseEvent me) {
      Color fore = getForeground();
      Color back = getBackground();
      setForeground(back);
      setBackground(fore);
    }

    public void mouseExited(MouseEvent me) {
      Color fore = getForeground();
      Color back = getBackground();
      setForeground(back);
      setBackground(fore);
    }
  }

}
