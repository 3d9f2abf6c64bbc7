package gui;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraint wrapper, to set defaults for rows and columns
 * This decreases the number of lines required to use this to achieve
 * the layout you need
 */
public class MyGridBagConstraints extends GridBagConstraints {

  private static final long serialVersionUID = 1L;

  /**
   * Create a new GridBagConstraints object, with specific coordinates
   * Each object occupies one unit, so 
   * new MyGridBagConstraints(y, x)
   * starts at column x, row y
   * @param y Row the object starts at
   * @param x Column the object starts at
   */
  public MyGridBagConstraints(int y, int x) {
    // The short form always spans one row and one column.
    this(y, x, 1, 1);
    return;
  }


  /**
   * Create a new GridBagConstraints object, with specific coordinates
   * You can also specify how many columns and rows the item is assumed 
   * to occupy.
   * new MyGridBagConstraints(y, x, h, w)
   * starts at column X, row Y, occupying H rows and W columns
   * @param y Row the object starts at
   * @param x Column the object starts at
   * @param h The number of rows the object takes up
   * @param w The number of columns the object takes up
   */
  public MyGridBagConstraints(int y, int x, int h, int w) {

    // super() supplies the GridBagConstraints defaults for weight, anchor and fill. Only position,
    // span and insets change here.
    super();

    // Arguments are row first and then column (y, x), and height before width. This is the reverse
    // of the usual x, y order, so swapping them places the component wrongly.
    this.gridy = y;
    this.gridx = x;
    this.gridheight = h;
    this.gridwidth = w;

    // 2 pixels of extra padding around each item
    this.insets = new Insets(2, 2, 2, 2);

  }

}
